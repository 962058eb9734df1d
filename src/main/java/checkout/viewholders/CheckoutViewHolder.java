/*
 * Shared RecyclerView.ViewHolder base type that the checkout row holders extend; it adds no
 * behavior of its own.
 */
package checkout.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CheckoutViewHolder extends RecyclerView.ViewHolder {

	public CheckoutViewHolder(View v) {
		super(v);
	}
}
