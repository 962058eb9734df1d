/*
 * Attaches an optional reload click handler to the offline message's prompt text.
 */
package checkout.viewholders;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;

public class OfflineMessageViewHolder extends CheckoutViewHolder {
	public OfflineMessageViewHolder(View v) {
		super(v);
	}

	public void bind(View.OnClickListener listener) {
		TextView prompt = (TextView) itemView.findViewById(R.id.offline_message_reload_prompt);
		// A null listener leaves any handler set earlier on the prompt in place.
		if (listener != null) {
			prompt.setOnClickListener(listener);
		}
	}
}
