/*
 * Sets up the order confirmation row. bind picks the button background and label from the payment
 * method and the preview flag, and sets whether the disclosure shows. It then attaches the click
 * listener and passes the email to setDisclosure for the disclosure text. The disclosure text is
 * filled on every bind, even when the view is hidden.
 */
package checkout.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.PaymentMethod;

public class ConfirmButtonViewHolder extends CheckoutViewHolder {

	public final Button confirmButton;
	public final TextView disclosureText;

	public ConfirmButtonViewHolder(View v) {
		super(v);
		confirmButton = (Button) v.findViewById(R.id.confirm_order_complete_button);
		disclosureText = (TextView) v.findViewById(R.id.disclosure);
	}

	/**
	 * Each enum case sets the background, the label and the disclosure visibility together. A
	 * value with no case here changes none of them, so the button keeps what an earlier bind set
	 * on this reused holder.
	 */
	public void bind(PaymentMethod paymentMethod, boolean previewMode, View.OnClickListener listener, String email) {
		switch (paymentMethod) {
			case PAYPAL:
				confirmButton.setBackgroundResource(R.drawable.bright_blue_button_bg_2);
				confirmButton.setText(itemView.getResources().getString(R.string.purchase_flow_confirm_order_button_paypal));
				disclosureText.setVisibility(View.GONE);
				break;
			case CREDIT_CARD:
				confirmButton.setBackgroundResource(R.drawable.green_button_bg);
				confirmButton.setText(itemView.getResources().getString(R.string.purchase_flow_confirm_order_button_card));
				disclosureText.setVisibility(View.VISIBLE);
				break;
			case SAVED_CARD:
				// In preview mode a saved card shows the blue next-step label; otherwise it gets
				// the same green confirm label as a new card.
				if (previewMode) {
					confirmButton.setBackgroundResource(R.drawable.bright_blue_button_bg_2);
					confirmButton.setText(itemView.getResources().getString(R.string.purchase_flow_next_button_saved_card));
				}
				else {
					confirmButton.setBackgroundResource(R.drawable.green_button_bg);
					confirmButton.setText(itemView.getResources().getString(R.string.purchase_flow_confirm_order_button_card));
				}
				disclosureText.setVisibility(View.GONE);
				break;
		}
		this.confirmButton.setOnClickListener(listener);
		setDisclosure(email);
	}

	/**
	 * A null email gets a fixed English sentence. Any other email is inserted into the formatted
	 * disclosure string resource.
	 */
	public void setDisclosure(String email) {
		if (email == null) {
			disclosureText.setText("For support purposes, this purchase will be associated with your email address.");
			return;
		}
		disclosureText.setText(itemView.getResources().getString(R.string.purchase_flow_confirm_order_disclosure, email));
	}
}
