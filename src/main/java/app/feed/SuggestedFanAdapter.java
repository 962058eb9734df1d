/*
 * Backs a horizontal list of suggested fans, using a list it edits in place. The constructor drops
 * the entry whose fan id matches the bio controller's id. Binding a row marks that fan as viewed.
 * dismissFan removes a fan from the list and reports it as viewed to the fan suggestion service.
 * Each row receives the maxFans limit and whether it is first.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import api.Apis;
import api.Controllers;
import app.feed3.SuggestedFanViewHolder;
import com.mivevex.android.R;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFan;

import java.util.List;

public class SuggestedFanAdapter extends RecyclerView.Adapter<SuggestedFanViewHolder> {
    public final List<DeprecatedSuggestedFan> fans;
    public final int maxFans;

    public SuggestedFanAdapter(List<DeprecatedSuggestedFan> fans, int maxFans) {
        this.fans = fans;
        this.maxFans = maxFans;

        // Leave the current fan out of the suggestions.
        if (!fans.isEmpty()) {
            int remove = -1;

            // Keeps the last matching index, so when several entries share that id only the last
            // one is removed. The caller's list object itself is changed.
            for (int i = 0; i < fans.size(); i++) {
                DeprecatedSuggestedFan fan = fans.get(i);

                if (fan.getFanId() == Controllers.getBioController().getId()) {
                    remove = i;
                }
            }

            if (remove > -1) {
                fans.remove(remove);
            }
        }
    }

    @Override
    public SuggestedFanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layout = inflater.inflate(R.layout.home_fan_suggestion, parent, false);
        return new SuggestedFanViewHolder(layout, this);
    }

    @Override
    public void onBindViewHolder(SuggestedFanViewHolder holder, int position) {
        DeprecatedSuggestedFan fan = fans.get(position);
        fan.setViewed(true);

        holder.bind(fan, position == 0, maxFans);
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.feed_fan_suggestions_adapter_item;
    }

    public void dismissFan(DeprecatedSuggestedFan fan) {
        // The index is taken before removal so that notifyItemRemoved gets the fan's old position.
        int index = fans.indexOf(fan);
        fans.remove(fan);
        notifyItemRemoved(index);

        // dismiss fan
        Apis.getFanSuggestionService().markViewed(fan.getFanId());
    }

    @Override
    public int getItemCount() {
        return fans.size();
    }
}
