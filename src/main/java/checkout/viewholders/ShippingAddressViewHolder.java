/*
 * Shows the shipping address row in one of two states. With no address it offers the add-address
 * button; with an address it shows the formatted address lines and an edit icon. Each state sets
 * the visibility of the add button, the edit icon and the address container, so a reused holder
 * does not keep the other state's layout. After that, needsUpdate sets the border color and the
 * optional error is formatted into the error line.
 */
package checkout.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.ShippingAddress;

import java.util.Locale;

public class ShippingAddressViewHolder extends CheckoutViewHolder {

	public final ImageView editShipping;
	public final TextView errorMessage;
	public final Button addAddress;
	public final ViewGroup shippingAddressContainer;
	public final TextView name;
	public final TextView street1;
	public final TextView street2;
	public final TextView cityRegionZip;
	public final TextView country;

	public final View topBorder;
	public final View bottomBorder;

	public ShippingAddressViewHolder(View v) {
		super(v);
		errorMessage = (TextView) v.findViewById(R.id.error_message);
		addAddress = (Button) v.findViewById(R.id.add_address);
		editShipping = (ImageView) v.findViewById(R.id.edit_shipping);
		shippingAddressContainer = (ViewGroup) v.findViewById(R.id.shipping_address_container);
		name = (TextView) v.findViewById(R.id.name);
		street1 = (TextView) v.findViewById(R.id.street1);
		street2 = (TextView) v.findViewById(R.id.street2);
		cityRegionZip = (TextView) v.findViewById(R.id.city_region_zip);
		country = (TextView) v.findViewById(R.id.country);
		topBorder = v.findViewById(R.id.top_border);
		bottomBorder = v.findViewById(R.id.bottom_border);
	}

	public void bind(ShippingAddress shippingAddress, boolean needsUpdate, String error, View.OnClickListener addAddressAction) {
		if (shippingAddress == null) {
			addAddress.setVisibility(View.VISIBLE);
			// The add action is attached only while the button is visible. The other state removes
			// it by setting the listener to null.
			addAddress.setOnClickListener(addAddressAction);
			editShipping.setVisibility(View.GONE);
			shippingAddressContainer.setVisibility(View.GONE);
			// The address texts are cleared even though the container is hidden, so the old values
			// are gone if the container shows again.
			name.setText("");
			street1.setText("");
			street2.setText("");
			cityRegionZip.setText("");
			country.setText("");
		}
		else {
			addAddress.setVisibility(View.GONE);
			addAddress.setOnClickListener(null);
			editShipping.setVisibility(View.VISIBLE);
			shippingAddressContainer.setVisibility(View.VISIBLE);

			name.setText(shippingAddress.getName());
			street1.setText(shippingAddress.getStreet());
			// The second street line shows only when it is non-null and non-empty. Otherwise it is
			// cleared and GONE, so no blank line remains.
			if (shippingAddress.getStreet2() != null && shippingAddress.getStreet2().length() != 0) {
				street2.setText(shippingAddress.getStreet2());
				street2.setVisibility(View.VISIBLE);
			}
			else {
				street2.setText("");
				street2.setVisibility(View.GONE);
			}
			// City, state and zip are joined with Locale.US as "City, ST 12345"; for example,
			// Austin, TX and 78701 give "Austin, TX 78701". A null part prints as the text null.
			cityRegionZip.setText(String.format(Locale.US, "%s, %s %s",
				shippingAddress.getCity(), shippingAddress.getState(), shippingAddress.getZip()));
			country.setText(shippingAddress.getCountry());
		}

		Resources resources = itemView.getResources();
		
		// needsUpdate changes only the color of both borders to bright blue; the address texts and
		// the buttons are unaffected.
		if (needsUpdate) {
			int textColor = resources.getColor(R.color.bright_blue);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
		}
		else {
			int textColor = resources.getColor(R.color.confirm_order_cell_border_color);
			topBorder.setBackgroundColor(textColor);
			bottomBorder.setBackgroundColor(textColor);
		}

		// A null error empties the message. Otherwise the error goes into the same confirm-order
		// error string that the payment error row uses.
		String errorText = error == null ? "" : itemView.getResources().getString(R.string.purchase_flow_confirm_order_error, error);
		errorMessage.setText(errorText);
	}
}
