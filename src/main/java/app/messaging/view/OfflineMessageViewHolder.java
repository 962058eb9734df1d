/*
 * Shows an offline notice with a reload prompt. The constructor gives the notice holder a white
 * background when the layout has one, and setReloadListener attaches the caller's reload action to
 * the prompt.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;

public class OfflineMessageViewHolder extends MessageViewHolder {
    public OfflineMessageViewHolder(View itemView) {
        super(itemView);

        View holder = itemView.findViewById(R.id.offline_message_holder);
        if (null != holder) {
            holder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        }
    }

    @Override
    public void bind(MessageRow row) {
        // do nothing
    }

    public void setReloadListener(View.OnClickListener reloadDetailsListener) {
        TextView reloadMessage = (TextView) itemView.findViewById(R.id.offline_message_reload_prompt);
        // A null listener leaves any earlier listener on the prompt in place.
        if (null != reloadDetailsListener) {
            reloadMessage.setOnClickListener(reloadDetailsListener);
        }
    }
}
