/*
 * Styles a selectable payment option row. The selection sets the border colors and the radio's
 * checked state. The last-row flag hides the radio and the bottom border.
 */
package checkout.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.RadioButton;

import com.mivevex.android.R;

public class PaymentRadioViewHolder extends CheckoutViewHolder {

	public final View bottomBorder;
	public final View topBorder;

	public RadioButton radioButton;

	public PaymentRadioViewHolder(View v) {
		super(v);
		topBorder = v.findViewById(R.id.top_border);
		bottomBorder = v.findViewById(R.id.bottom_border);
		radioButton = (RadioButton) v.findViewById(R.id.radio_button);
	}

	public void bind(boolean selected, boolean isLastRow) {
		Resources resources = itemView.getResources();
		int textColor;

		// Bright blue marks the selected row and the cell border color marks the others. Both
		// borders and the checked state are set on every bind, so a recycled row drops its old
		// selection.
		if (selected) {
			textColor = resources.getColor(R.color.bright_blue);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
			radioButton.setChecked(true);
		}
		else {
			textColor = resources.getColor(R.color.confirm_order_cell_border_color);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
			radioButton.setChecked(false);
		}
		// On the last row the radio is GONE, which frees its space, while the bottom border is
		// INVISIBLE and keeps its height. Both are set on every bind, so a reused row shows them
		// again when it is not last.
		radioButton.setVisibility(isLastRow ? View.GONE : View.VISIBLE);
		bottomBorder.setVisibility(isLastRow ? View.INVISIBLE : View.VISIBLE);
	}
}
