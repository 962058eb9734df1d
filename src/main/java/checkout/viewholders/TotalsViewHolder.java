/*
 * Fills the order totals row from an Order's Totals. Subtotal, shipping, tax and total are
 * formatted with the cart currency's code. The tip line appears only for a positive contribution,
 * and the total's amount gets a bold span. A converted estimate line is shown when the estimate's
 * currency differs from the total's.
 */
package checkout.viewholders;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.Totals;
import com.mivevex.shared.data.Money;

import app.support2.CurrencyFormatter;

import java.util.Currency;

public class TotalsViewHolder extends CheckoutViewHolder {

	public final TextView subtotal;
	public final TextView tip;
	public final TextView shipping;
	public final TextView tax;
	public final TextView total;
	public final TextView approximateTotal;
	public final View topBorder;

	public final ViewGroup tipContainer;

	public TotalsViewHolder(View v) {
		super(v);
		subtotal = (TextView) v.findViewById(R.id.subtotal);
		tipContainer = (ViewGroup) v.findViewById(R.id.tip_container);
		// The tip text is looked up inside its container, so the container has to be found first.
		tip = (TextView) tipContainer.findViewById(R.id.tip);
		shipping = (TextView) v.findViewById(R.id.shipping);
		tax = (TextView) v.findViewById(R.id.tax);
		total = (TextView) v.findViewById(R.id.total);
		approximateTotal = (TextView) v.findViewById(R.id.approximate_total);
		topBorder = v.findViewById(R.id.top_border);
	}

	public void bind(Order order, boolean hasAddress, boolean addressAfterCart, Currency cartCurrency, Currency defaultCurrency) {
		Resources resources = itemView.getResources();
		Totals totals = order.getTotals();

		String cartCurrencyCode = cartCurrency.getCurrencyCode();

		// Format the subtotal
		CharSequence formattedSubtotal = CurrencyFormatter.formatWithCode(totals.getSubTotal().floatingAmount(), cartCurrencyCode);
		subtotal.setText(formattedSubtotal);

		// Format the tip
		if (totals.getAdditionalContributionTotal().floatingAmount() > 0) {
			// Only a contribution above zero shows the tip line. Zero or a negative amount clears
			// the text and hides the container.
			CharSequence formattedTip = CurrencyFormatter.formatWithCode(totals.getAdditionalContributionTotal().floatingAmount(), cartCurrencyCode);
			tip.setText(formattedTip);
			tipContainer.setVisibility(View.VISIBLE);
		}
		else {
			tip.setText(null);
			tipContainer.setVisibility(View.GONE);
		}

		// Format the shipping
		CharSequence formattedShipping = CurrencyFormatter.formatWithCode(totals.getShipping().floatingAmount(), cartCurrencyCode);
		shipping.setText(formattedShipping);

		// Format the tax
		CharSequence formattedTax = CurrencyFormatter.formatWithCode(totals.getTax().floatingAmount(), cartCurrencyCode);
		tax.setText(formattedTax);

		// Format the total
		CharSequence formattedTotal = CurrencyFormatter.formatWithCode(totals.getTotal().floatingAmount(), cartCurrencyCode);
		SpannableStringBuilder totalBuilder = new SpannableStringBuilder(formattedTotal);
		// The span length is the formatted text's length minus the code's length. For example, a
		// 12-character result with a 3-letter code bolds the first 9 characters and leaves the
		// last 3 plain. A null code makes the whole text bold.
		int totalLength = formattedTotal.length() - (cartCurrencyCode == null ? 0 : cartCurrencyCode.length());
		totalBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		total.setText(totalBuilder);

		// Check if the total estimate currency matches the total's currency
		Money totalEstimate = totals.getTotalEstimate();
		Currency totalQuoteCurrency = totalEstimate.getCurrency();

		// If it doesn't match, format the total estimate currency
		CharSequence formattedEstimate;
		// The currencies of the total and the estimate are compared with equals. When they differ,
		// the converted line shows the estimate formatted with its own currency code, not the
		// cart's.
		if (!totals.getTotal().getCurrency().equals(totalQuoteCurrency)) {
			formattedEstimate = CurrencyFormatter.formatWithCode(totalEstimate.floatingAmount(), totalQuoteCurrency.getCurrencyCode());
			approximateTotal.setText(resources.getString(R.string.purchase_flow_confirm_order_converted_total, formattedEstimate));
			approximateTotal.setVisibility(View.VISIBLE);
		}
		// If it does match, set the total estimate to hide
		else {
			approximateTotal.setVisibility(View.GONE);
		}

		// The top border shows when hasAddress or addressAfterCart is true. Otherwise it is
		// INVISIBLE, so its space stays in the layout.
		topBorder.setVisibility(hasAddress || addressAfterCart ? View.VISIBLE : View.INVISIBLE);
	}
}
