/*
 * Holds the offline notice row: it paints the inner holder view white when that view exists, and
 * lets callers attach a reload tap handler.
 */
package messaging.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;

public class OfflineViewHolder extends BaseViewHolder {

    public OfflineViewHolder(View itemView) {
        super(itemView);
        View offlineHolder = itemView.findViewById(R.id.offline_message_holder);
        // If the layout lacks this view, the background stays as inflated.
        if (offlineHolder != null) {
            offlineHolder.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.getContext(),
                    R.color.white)
                );
        }
    }

    public void setReloadListener(View.OnClickListener listener) {
        TextView reloadPrompt = (TextView) itemView.findViewById(R.id.offline_message_reload_prompt);
        // A null listener leaves any earlier listener in place; the prompt view must exist or the
        // call throws.
        if (listener != null) {
            reloadPrompt.setOnClickListener(listener);
        }
    }
}
