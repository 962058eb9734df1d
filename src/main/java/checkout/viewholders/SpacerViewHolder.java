/*
 * Holder with no fields and no bind method; its row shows only its layout.
 */
package checkout.viewholders;

import android.view.View;

public class SpacerViewHolder extends CheckoutViewHolder {
	public SpacerViewHolder(View v) {
		super(v);
	}
}
