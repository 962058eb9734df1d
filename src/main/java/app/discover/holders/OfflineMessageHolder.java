/*
 * Holds the offline message row. bind attaches a non-null listener to the reload prompt, and a
 * null listener leaves any earlier one in place.
 */
package app.discover.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

public class OfflineMessageHolder extends RecyclerView.ViewHolder {

    public OfflineMessageHolder(View itemView) {
        super(itemView);
    }

    public void bind(View.OnClickListener listener) {
        TextView reloadPrompt = itemView.findViewById(R.id.offline_message_reload_prompt);
        if (listener != null) {
            reloadPrompt.setOnClickListener(listener);
        }
    }
}
