/*
 * Holder that binds no data; its row shows the inflated layout as is.
 */
package checkout.viewholders;

import android.view.View;

public class PlaceholderViewHolder extends CheckoutViewHolder {
	public PlaceholderViewHolder(View v) {
		super(v);
	}
}
