/*
 * Shows a payment error row. It chooses between the paypal message and an optional edit icon, then
 * fills the error line.
 */
package checkout.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;

public class PaymentErrorViewHolder extends CheckoutViewHolder {

	public final ImageView editPayment;
	public final TextView paypalMessage;
	public final TextView errorMessage;

	public PaymentErrorViewHolder(View v) {
		super(v);
		editPayment = (ImageView) v.findViewById(R.id.edit_payment);
		paypalMessage = (TextView) v.findViewById(R.id.paypal_message);
		errorMessage = (TextView) v.findViewById(R.id.error_message);
	}

	public void bind(boolean paypal, boolean showEdit, String error) {
		// The paypal flag overrides showEdit: whenever the paypal message shows, the edit icon
		// stays GONE.
		if (paypal) {
			paypalMessage.setVisibility(View.VISIBLE);
			editPayment.setVisibility(View.GONE);
		}
		else {
			paypalMessage.setVisibility(View.GONE);
			editPayment.setVisibility(showEdit ? View.VISIBLE : View.GONE);
		}

		// A null error clears the text. Otherwise the error fills the confirm-order error string.
		// The view's visibility is not changed either way.
		String errorText = error == null ? "" : itemView.getResources().getString(R.string.purchase_flow_confirm_order_error, error);
		errorMessage.setText(errorText);
	}
}
