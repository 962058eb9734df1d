/*
 * Adapter that shows exactly one offline-notice row with a reload prompt. The click listener is
 * held only through a WeakReference and handed to each new holder. A background override is
 * applied at bind time, and only when it differs from the default.
 */
package ui.status;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;

public class OfflineMessageAdapter extends RecyclerView.Adapter<OfflineMessageAdapter.OfflineMessageViewHolder> {

    public static class OfflineMessageViewHolder extends RecyclerView.ViewHolder {

        public OfflineMessageViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            TextView reloadPrompt = (TextView) itemView.findViewById(R.id.offline_message_reload_prompt);
            if (clickListener != null) {
                reloadPrompt.setOnClickListener(clickListener);
            }
        }

        public void setBackgroundRes(int backgroundRes) {
            View view = itemView.findViewById(R.id.offline_message);
            if (view != null) {
                // The id is resolved with getColor, so any value passed here is used as a color
                // resource.
                view.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), backgroundRes));
            }
        }

    }

    /**
     * Because the hold is weak, get() returns null once the listener has been collected, and new
     * holders then attach no click handler.
     */
    public WeakReference<View.OnClickListener> clickListener;
    /**
     * The default value also acts as the marker for leaving the layout's background untouched.
     */
    public int backgroundRes = R.drawable.tiled_background;

    public OfflineMessageAdapter(Context context, View.OnClickListener clickListener) {
        this.clickListener = new WeakReference<>(clickListener);
    }

    public OfflineMessageAdapter(Context context, int backgroundRes,
                                 View.OnClickListener clickListener) {
        this.backgroundRes = backgroundRes;
        this.clickListener = new WeakReference<>(clickListener);
    }

    @Override
    public OfflineMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The prompt listener is fixed at creation, so a recycled holder keeps whatever listener
        // was live then.
        return new OfflineMessageViewHolder(inflater.inflate(R.layout.offline_message_holder, parent, false), clickListener.get());
    }

    @Override
    public void onBindViewHolder(OfflineMessageViewHolder holder, int position) {
        boolean shouldOverrideBackgroundRes = backgroundRes != R.drawable.tiled_background;
        if (shouldOverrideBackgroundRes) {
            holder.setBackgroundRes(backgroundRes);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares one view type, the holder layout's id.
        return R.id.offline_message_holder;
    }
}
