/*
 * Builds the short texts shown with a merch package: a fulfillment line chosen by which of the
 * album and the merch are pre-orders, and a stock line chosen by edition size, the quantity
 * warning and stock left. Both read only PackageDetails fields, theme values and app resources.
 * Both return null when no line applies. Release timestamps are in seconds and are shown as
 * abbreviated dates whose spaces become non-breaking.
 */
package app.support2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.model.PackageDetails;

public class MerchFulfillmentText {
    /**
     * Date with year and abbreviated month, used for every release date below.
     */
    public static int FORMAT_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
            | DateUtils.FORMAT_ABBREV_MONTH;

    public static CharSequence getFulfillmentBlurb(Context context, PackageDetails item) {
        // The album is a downloadable pre-order that releases before the merch, so the line can
        // name the digital date on its own.
        if (isDigitalPreorder(item)) {
            // Timestamps are seconds; multiplying by 1000 gives the milliseconds DateUtils
            // expects.
            String digitalDate = replaceSpacesWithNbsp(DateUtils.formatDateTime(context,
                    item.getAlbumReleaseDate() * 1000L, FORMAT_FLAGS));
            // When the merch is not a pre-order the line gives the digital date and the
            // fulfillment day count; the count both picks the plural form and fills its
            // placeholder.
            if (!item.isPreorder()) {
                // Pre-order album & available merch
                return context.getResources().getQuantityString(
                        R.plurals.merch_fulfillment_blurb_digital_preorder_physical_available,
                        item.getFulfillmentDays(),
                        digitalDate, item.getFulfillmentDays());
            } else {
                // Pre-order album & merch
                String merchDate = replaceSpacesWithNbsp(DateUtils.formatDateTime(context,
                        item.getReleaseDate() * 1000L, FORMAT_FLAGS));

                return context.getResources().getString(
                        R.string.merch_fulfillment_blurb_digital_preorder_physical_preorder,
                        digitalDate, merchDate);
            }

        } else if (item.isAlbumPreorder()) {
            // Pre-order album & available merch
            String preorderDate = replaceSpacesWithNbsp(DateUtils.formatDateTime(context,
                    item.getAlbumReleaseDate() * 1000L, FORMAT_FLAGS));
            // Same string resource as the merch pre-order branch below; only the date it is given
            // differs.
            return context.getResources().getString(
                    R.string.merch_fulfillment_blurb_digital_available_physical_preorder,
                    preorderDate);

        } else if (item.isPreorder()) {
            // Available album & pre-ordered merch
            String preorderDate = replaceSpacesWithNbsp(DateUtils.formatDateTime(context,
                    item.getReleaseDate() * 1000L, FORMAT_FLAGS));
            return context.getResources().getString(
                    R.string.merch_fulfillment_blurb_digital_available_physical_preorder,
                    preorderDate);

        } else {
            // A shipping exception mode of "w" yields no fulfillment line.
            if (!"w".equals(item.getShippingExceptionMode())) {
                // Available album & available merch
                return context.getResources().getQuantityString(
                        R.plurals.merch_fulfillment_blurb_digital_available_physical_available,
                        item.getFulfillmentDays(),
                        item.getFulfillmentDays());
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null for shipping mode "w" and for cases no branch matches, such as an item with no
     * edition size and no warning, or a limited edition with no warning and nothing available.
     */
    public static CharSequence getStockBlurb(Context context, PackageDetails item) {
        if ("w".equals(item.getShippingExceptionMode())) {
            return null;
        }

        TypedValue colorTypedValue = new TypedValue();
        // With resolveRefs true a reference is followed to its final value, so data holds the
        // value used as the warning color.
        context.getTheme().resolveAttribute(
                R.attr.merchStockWarningTextColor, colorTypedValue, true);
        int warningColor = colorTypedValue.data;
        // An edition size of -1 marks an item that is not a limited edition; any larger value is
        // the size put into the text.
        if (item.getEditionSize() > -1 && !item.shouldShowQuantityWarning() && item.getQuantityAvailable() > 0) {
            // Limited edition with plenty of stock
            return context.getResources().getString(
                    R.string.merch_stock_limited_edition,
                    item.getEditionSize());

        } else if (item.getEditionSize() == -1 && item.shouldShowQuantityWarning()) {
            // Low stock warning
            SpannableStringBuilder spannable;
            if (item.getQuantityAvailable() > 0) {
                spannable = new SpannableStringBuilder(context.getResources().getQuantityString(
                        R.plurals.merch_stock_warning,
                        item.getQuantityAvailable(),
                        item.getQuantityAvailable()));
            } else {
                // Out of stock
                spannable = new SpannableStringBuilder(context.getResources().getString(
                        R.string.merch_out_of_stock_secondary));
            }
            // Here the whole warning text is colored, not just part of it.
            spannable.setSpan(new ForegroundColorSpan(warningColor), 0, spannable.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannable;

        } else if (item.getEditionSize() > -1 && item.shouldShowQuantityWarning()) {
            // Limited edition with low stock (or sold out)

            String blurb;
            if (item.getQuantityAvailable() > 0) {
                blurb = context.getResources().getQuantityString(
                        R.plurals.merch_stock_limited_edition_stock_warning,
                        item.getQuantityAvailable(),
                        item.getEditionSize(),
                        item.getQuantityAvailable());
            } else {
                // Out of stock
                blurb = context.getResources().getString(
                        R.string.merch_stock_limited_edition_sold_out,
                        item.getEditionSize());
            }

            // The resource text marks its colored part with [[ and ]]; the markers are dropped and
            // only the text between them is colored. For "abc [[2 left]] xyz", firstBracket 4 and
            // secondBracket 12 give "abc 2 left xyz", colored from 4 to 10. Both markers must be
            // present with [[ first, or substring throws.
            SpannableStringBuilder spannable = new SpannableStringBuilder();

            int firstBracket = blurb.indexOf("[[");
            int secondBracket = blurb.indexOf("]]");

            spannable.append(blurb.substring(0, firstBracket));
            int start = spannable.length();
            spannable.append(blurb.substring(firstBracket + 2, secondBracket));
            int end = spannable.length();
            spannable.append(blurb.substring(secondBracket + 2));

            spannable.setSpan(new ForegroundColorSpan(warningColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannable;

        } else {
            return null;
        }
    }

    /**
     * True only for a downloadable album pre-order whose album release timestamp is strictly
     * earlier than the merch release timestamp.
     */
    public static boolean isDigitalPreorder(PackageDetails item) {
        return item.hasDownload() &&
                item.isAlbumPreorder() &&
                item.getAlbumReleaseDate() < item.getReleaseDate();
    }

    public static String replaceSpacesWithNbsp(String input) {
        // Non-breaking spaces keep a formatted date on one line when the text wraps; the pattern
        // is a single literal space.
        return input.replaceAll(" ",  "\u00A0");
    }
}
