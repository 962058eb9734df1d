/*
 * Fills one purchased-item row from a SaleItem and the cart currency. bind first resolves the
 * display and package data, preferring the stored objects and falling back to their transient
 * ones. It then binds art, title, artist, type and price. Last, it shows or hides the quantity and
 * option block. The option block labels use bold spans for the field names, followed by the values
 * in normal weight.
 */
package checkout.viewholders;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.shared.checkout.data.DownloadType;
import com.mivevex.shared.checkout.data.PackageInfo;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SaleItemDisplay;
import com.mivevex.shared.checkout.data.SaleItemType;

import app.support2.CurrencyFormatter;

import java.util.Currency;

public class SaleItemViewHolder extends CheckoutViewHolder {

	public final ImageView art;
	public final TextView title;
	public final TextView artist;
	public final TextView type;
	public final TextView price;
	public final ViewGroup optionsContainer;
	public final TextView quantity;
	public final TextView option;

	public SaleItemViewHolder(View v) {
		super(v);
		art = (ImageView) v.findViewById(R.id.art);
		title = (TextView) v.findViewById(R.id.title);
		artist = (TextView) v.findViewById(R.id.artist);
		type = (TextView) v.findViewById(R.id.type);
		price = (TextView) v.findViewById(R.id.price);
		optionsContainer = (ViewGroup) v.findViewById(R.id.options_container);
		quantity = (TextView) v.findViewById(R.id.quantity);
		option = (TextView) v.findViewById(R.id.option);
	}

	public void bind(SaleItem saleItem, Currency currency) {
		Resources resources = itemView.getResources();
		// When getItemDisplay is null, the transient display is used. If both are null, the
		// art-to-price block is skipped and those views keep what an earlier bind set.
		SaleItemDisplay saleItemDisplay = saleItem.getItemDisplay() == null ?
			saleItem.getTransientItemDisplay() : saleItem.getItemDisplay();
		PackageInfo packageInfo = saleItem.getPackageInfo() == null ?
			saleItem.getTransientPackageInfo() : saleItem.getPackageInfo();

		// Bind art, title, artist, type, price
		if (saleItemDisplay != null) {
			// Art comes from the package image only for a package that has package info with an
			// image ID. Every other item uses the display's image.
			if (saleItem.isPackage() && packageInfo != null && packageInfo.getImageId() != null) {
				Image.loadMerchIntoPurchasingImage(art, packageInfo.getImageId());
			}
			else {
				// A null image ID becomes 0, which is passed to Artwork.loadIntoImageView as is.
				long artId = saleItemDisplay.getImageID() == null ? 0 : saleItemDisplay.getImageID();
				Artwork.loadIntoImageView(art, artId);
			}
			title.setText(saleItemDisplay.getItemTitle());
			artist.setText(resources.getString(R.string.purchase_flow_by_artist, saleItemDisplay.getArtistName()));

			// For a package, the type line is the package's type text. When a download type is
			// set, that text is wrapped in a track or album resource: DownloadType.TRACK picks the
			// track variant, and any other non-null type picks the album variant.
			if (saleItem.isPackage()) {
				if (saleItem.getDownloadType() != null) {
					@StringRes int typeName;
					if (saleItem.getDownloadType() == DownloadType.TRACK) {
						typeName = R.string.package_details_type_name_and_digital_track;
					}
					else {
						typeName = R.string.package_details_type_name_and_digital_album;
					}

					type.setText(resources.getString(typeName, packageInfo.getTypeDisplay()));
				}
				else {
					type.setText(packageInfo.getTypeDisplay());
				}
			}
			else {
				// A non-package item shows a fixed label: track for SaleItemType.TRACK, album for
				// every other type.
				type.setText(saleItem.getItemType() == SaleItemType.TRACK ? R.string.digital_track : R.string.digital_album);
			}
			// The price shown is the unit price, not the price times the quantity, formatted with
			// the cart currency's code.
			CharSequence formattedPrice = CurrencyFormatter.formatWithCode(saleItem.getUnitPrice().floatingAmount(), currency.getCurrencyCode());
			price.setText(formattedPrice);
		}

		// The block appears when the item has an option ID or a quantity of two or more. For
		// example, a single item with no option hides the container and clears both texts.
		if (saleItem.getOptionId() != null || saleItem.getQuantity() > 1) {
			// Bind a quantity
			String quantityLabel = resources.getString(R.string.purchase_flow_confirm_order_quantity_label);
			SpannableStringBuilder quantityBuilder = new SpannableStringBuilder(quantityLabel);
			// The bold span covers only the label and is exclusive at its end, so the quantity
			// appended after it stays in normal weight.
			quantityBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, quantityLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			quantityBuilder.append(new SpannableString(" " + saleItem.getQuantity()));
			quantity.setText(quantityBuilder);

			// Bind the option name
			if (saleItem.isPackage() && packageInfo != null && packageInfo.getOptionTitle() != null && packageInfo.getOptionDisplay() != null) {
				// Reached only for a package whose option title and display are both non-null. For
				// example, title Size and display L give "Size: L", with "Size: " in bold.
				String optionLabel = packageInfo.getOptionTitle() + ": ";
				SpannableStringBuilder optionBuilder = new SpannableStringBuilder(optionLabel);
				optionBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, optionLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				optionBuilder.append(new SpannableString(packageInfo.getOptionDisplay()));
				option.setText(optionBuilder);
				option.setVisibility(View.VISIBLE);
			}
			else {
				// Without those fields the option line is emptied and GONE, while the quantity
				// line still shows.
				option.setText("");
				option.setVisibility(View.GONE);
			}

			optionsContainer.setVisibility(View.VISIBLE);
		}
		else {
			optionsContainer.setVisibility(View.GONE);
			quantity.setText("");
			option.setText("");
		}
	}
}
