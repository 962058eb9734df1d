package app.fan2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.fan.data.FanItems;

import java.util.ArrayList;
import java.util.List;

import api.Controllers;
import app.ui.common.BaseFragment;

/**
 * Another fan's albums and tracks, the first sub-tab of their profile's collection, or with
 * is_wishlist their wishlist tab; a row opens the item's page.
 */
public class AlbumsAndTracksFragment extends BaseFragment {

    public final List<FanCollectionItem> items = new ArrayList<>();
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fan_profile_playlists_fragment, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new ItemAdapter());
        long fanId = getArguments() == null ? -1 : getArguments().getLong("fan_id", -1);
        boolean wishlist = getArguments() != null && getArguments().getBoolean("is_wishlist");
        (wishlist ? Controllers.getAnalyticsController().fetchCollectionItems(fanId, null)
                : Controllers.getAnalyticsController().fetchCollectionPage(fanId, null))
                .addSuccessListener(new Promise.MainThreadSuccessListener<FanItems>() {
                    @Override
                    public void onSuccessOnMainThread(FanItems fanItems) {
                        items.clear();
                        items.addAll(fanItems.getItems());
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
        return recyclerView;
    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fan_collection_item, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FanCollectionItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) holder.itemView.findViewById(R.id.artist)).setText(item.getBandName());
            holder.itemView.setOnClickListener(v -> TellaTo.getInstance()
                    .newTalreviaPreview(item.getTalreviaType(), item.getTalreviaID(), item.getBandID())
                    .setTalreviaTitle(item.getTitle())
                    .setTalreviaArtist(item.getBandName())
                    .launch());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
