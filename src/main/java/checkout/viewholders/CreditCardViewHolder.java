/*
 * Binds one card row of the payment list. bind switches between a default look when no card is
 * given and a detailed look for a given card, then applies the selection styling. Both branches
 * set the same views (radio, second image, card image and size, label, expired tag), so a recycled
 * holder never keeps the other branch's state. cardBrandIcon maps a brand slug to a drawable;
 * because it is static, it can be called without a holder.
 */
package checkout.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.CreditCard;

import java.util.Locale;

public class CreditCardViewHolder extends CheckoutViewHolder {

	public final RadioButton radioButton;
	public final ImageView cardImage;
	public final ImageView secondCardImage;
	public final TextView cardLabel;
	public final TextView cardLabelExpired;
	public final View bottomBorder;
	public final View topBorder;

	public CreditCardViewHolder(View v) {
		super(v);
		radioButton = (RadioButton) v.findViewById(R.id.radio_button);
		cardImage = (ImageView) v.findViewById(R.id.card1);
		secondCardImage = (ImageView) v.findViewById(R.id.card2);
		cardLabel = (TextView) v.findViewById(R.id.card_label);
		cardLabelExpired = (TextView) v.findViewById(R.id.card_label_expired);
		topBorder = v.findViewById(R.id.top_border);
		bottomBorder = v.findViewById(R.id.bottom_border);
	}

	/**
	 * Matching is exact and case-sensitive on the slug, and any unlisted slug falls to the
	 * unknown-brand icon. A null slug throws a NullPointerException, because a switch on a String
	 * dereferences it.
	 */
	public static @DrawableRes
	int cardBrandIcon(@NonNull String cardBrand) {
		switch (cardBrand) {
			case "visa":
				return R.drawable.card_brand_visa;
			case "amex":
				return R.drawable.card_brand_amex;
			case "discover":
				return R.drawable.card_brand_discover;
			case "diners-club":
				return R.drawable.card_brand_diners;
			case "jcb":
				return R.drawable.card_brand_jcb;
			case "mastercard":
				return R.drawable.card_brand_mastercard;
			default:
				return R.drawable.card_brand_unknown;
		}
	}

	public void bind(CreditCard card, boolean selected) {
		Resources resources = itemView.getResources();
		int textColor;

		ViewGroup.LayoutParams layoutParams = cardImage.getLayoutParams();
		// A null card means the default option: the radio and a second card image show, the
		// card_brand_visa drawable is drawn at the smaller default size, and the label is empty.
		if (card == null) {
			radioButton.setVisibility(View.VISIBLE);
			secondCardImage.setVisibility(View.VISIBLE);
			cardImage.setImageResource(R.drawable.card_brand_visa);
			// The shared layout params object is changed in place and then set back, so the view
			// requests a layout pass with the new width and height.
			layoutParams.height = resources.getDimensionPixelSize(R.dimen.confirm_order_default_creditcard_height);
			layoutParams.width = resources.getDimensionPixelSize(R.dimen.confirm_order_default_creditcard_width);
			cardImage.setLayoutParams(layoutParams);
			cardLabel.setText("");
			cardLabelExpired.setVisibility(View.GONE);
		}
		else {
			radioButton.setVisibility(View.GONE);
			secondCardImage.setVisibility(View.GONE);
			cardImage.setImageResource(cardBrandIcon(card.getBrandSlug()));
			layoutParams.height = resources.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_height);
			layoutParams.width = resources.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_width);
			cardImage.setLayoutParams(layoutParams);
			// Locale.US fixes the formatting locale, so the label does not depend on the device's
			// default locale.
			cardLabel.setText(String.format(Locale.US, resources.getString(R.string.purchase_flow_confirm_order_card_label), card.getLast4()));
			// The expired tag shows only when isExpired is true; otherwise it is GONE, which also
			// clears it from a reused row.
			cardLabelExpired.setVisibility(card.isExpired() ? View.VISIBLE : View.GONE);
		}

		// Selected rows draw both borders in bright blue and show the bottom one. Unselected rows
		// use the cell border color and make the bottom border INVISIBLE, which keeps its space in
		// the layout, unlike GONE.
		if (selected) {
			textColor = resources.getColor(R.color.bright_blue);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
			bottomBorder.setVisibility(View.VISIBLE);
			radioButton.setChecked(true);
		}
		else {
			textColor = resources.getColor(R.color.confirm_order_cell_border_color);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
			bottomBorder.setVisibility(View.INVISIBLE);
			radioButton.setChecked(false);
		}
	}
}
