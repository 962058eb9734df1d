/*
 * Builds the two user-facing text blocks for a merch item: a fulfillment message saying when the
 * digital and physical parts arrive, and a stock message about edition size and remaining
 * quantity. buildFulfillmentMessage chooses one string resource from the preorder flags and from
 * isSeparateDigitalReleaseDate, and fills it with dates formatted through DATE_FORMAT_FLAGS and
 * swapSpacesForNonBreakingSpaces. buildStockMessage resolves a theme color once and applies it as
 * a ForegroundColorSpan to the warning text, either to the whole message or only to a bracketed
 * part. Both methods return null when no case matches.
 */
package com.mivevex.android.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.model.PackageDetails;

public class MerchUtils {
    /**
     * Abbreviated month plus day and year; every date in buildFulfillmentMessage is formatted with
     * these flags.
     */
    public static int DATE_FORMAT_FLAGS = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

    /**
     * Replaces each plain U+0020 space with U+00A0; the regex " " matches only that literal
     * character, so tabs and other whitespace are left as they are.
     */
    private static String swapSpacesForNonBreakingSpaces(String original) {
        // specifically to prevent "August\s11,\s2016" from being laid out as "August 11," as the first line and "2016" as the second line
        return original.replaceAll(" ", "\u00A0");
    }

    public static CharSequence buildFulfillmentMessage(Context context, PackageDetails cartDetails) {
        CharSequence fulfillment = null;
        // True only with a download, an album preorder, and an album date strictly earlier than
        // the item date; equal dates fall to the else branch.
        boolean isSeparateDigitalReleaseDate = isSeparateDigitalReleaseDate(cartDetails);

        // Release dates are seconds, so each is multiplied by 1000L to give the milliseconds
        // DateUtils expects, with the product computed as a long.
        if (isSeparateDigitalReleaseDate) {
            // digital album -  preorder:
            String digital_release_date = DateUtils.formatDateTime(context, cartDetails.getAlbumReleaseDate()*1000L, DATE_FORMAT_FLAGS);
            digital_release_date = swapSpacesForNonBreakingSpaces(digital_release_date);

            // The item ships now, so the plural form is picked by the fulfillment day count, which
            // is also passed as the format argument after the digital date.
            if (!cartDetails.isPreorder()) {
                fulfillment = context.getResources().getQuantityString(
                        R.plurals.merch_fulfillment_blurb_digital_preorder_physical_available,
                        cartDetails.getFulfillmentDays(),   // "N" value
                        digital_release_date,
                        cartDetails.getFulfillmentDays());

            } else {
                // merch - preorder:
                String merch_release_date = DateUtils.formatDateTime(context, cartDetails.getReleaseDate()*1000L, DATE_FORMAT_FLAGS);
                merch_release_date = swapSpacesForNonBreakingSpaces(merch_release_date);

                // Both parts are preorders; the first argument is the earlier album date and the
                // second is the item date.
                fulfillment = context.getResources().getString(
                        R.string.merch_fulfillment_blurb_digital_preorder_physical_preorder,
                        digital_release_date,
                        merch_release_date);

            }
        } else {
            // digital preorder
            if (cartDetails.isAlbumPreorder()) {
                // The album preorder is checked before the item preorder, so when both are set but
                // the dates are not separate, the album date is the one shown.
                String release_date = DateUtils.formatDateTime(context, cartDetails.getAlbumReleaseDate() * 1000L, DATE_FORMAT_FLAGS);
                release_date = swapSpacesForNonBreakingSpaces(release_date); // prevents year from potentially wrapping to subsequent line

                fulfillment = context.getResources().getString(
                        R.string.merch_fulfillment_blurb_digital_available_physical_preorder,
                        release_date);

            } else if (cartDetails.isPreorder()) {
                // merch - preorder:
                String release_date = DateUtils.formatDateTime(context, cartDetails.getReleaseDate() * 1000L, DATE_FORMAT_FLAGS);
                release_date = swapSpacesForNonBreakingSpaces(release_date);    // prevents year from potentially wrapping to subsequent line

                // Same resource as the album-preorder branch, but filled with the item's own
                // release date.
                fulfillment = context.getResources().getString(
                        R.string.merch_fulfillment_blurb_digital_available_physical_preorder,
                        release_date);

            } else {
                // thus, not digital preorder, neither physical preorder

                // all available now cases
                if (! "w".equals(cartDetails.getShippingExceptionMode())) {
                    // Reached only when nothing is a preorder; if the shipping exception mode is
                    // "w", fulfillment stays null.
                    fulfillment = context.getResources().getQuantityString(
                            R.plurals.merch_fulfillment_blurb_digital_available_physical_available,
                            cartDetails.getFulfillmentDays(),
                            cartDetails.getFulfillmentDays());
                }
            }
        }

        // Null only in the all-available case with shipping exception mode "w".
        return fulfillment;
    }

    /**
     * Cases by edition size and quantity warning: edition > -1 with no warning and stock > 0 gives
     * the plain limited-edition text; edition == -1 with a warning colors the whole text; edition
     * > -1 with a warning colors only the bracketed part. Any other combination, such as an
     * edition with no warning and zero stock, returns null.
     */
    public static CharSequence buildStockMessage(Context context, PackageDetails cartDetails) {
        CharSequence stockMessage = null;

        if (!"w".equals(cartDetails.getShippingExceptionMode())) {

            TypedValue alphaVal = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.merchStockWarningTextColor, alphaVal, true);
            // The resolved data value is used as the ARGB color for every span this method sets.
            int stockWarningColor = alphaVal.data;

            if (cartDetails.getEditionSize() > -1
                    && ! cartDetails.shouldShowQuantityWarning()
                    && cartDetails.getQuantityAvailable() > 0) {

                stockMessage = context.getResources().getString(R.string.merch_stock_limited_edition, cartDetails.getEditionSize());
            } else if (cartDetails.getEditionSize() == -1
                    && cartDetails.shouldShowQuantityWarning()) {

                SpannableStringBuilder warning;
                // With stock left, the plural is chosen by the quantity, for example 3 gives the
                // "other" form in English; with zero or less, the out-of-stock text is used.
                if (cartDetails.getQuantityAvailable() > 0) {
                    warning = new SpannableStringBuilder(context.getResources().getQuantityString(
                            R.plurals.merch_stock_warning, cartDetails.getQuantityAvailable(),
                            cartDetails.getQuantityAvailable()
                    ));
                } else {
                    warning = new SpannableStringBuilder(context.getResources().getString(R.string.merch_out_of_stock_secondary));
                }

                // The span covers the entire warning.
                warning.setSpan(new ForegroundColorSpan(stockWarningColor), 0, warning.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                stockMessage = warning;
            } else if (cartDetails.getEditionSize() > -1
                    && cartDetails.shouldShowQuantityWarning()) {
                // show edition size and low stock warning; the part between [[ and ]] is colored
                String editionQuantWarning;

                if (cartDetails.getQuantityAvailable() > 0) {
                    // Format arguments are the edition size first, then the quantity, while the
                    // plural count is the quantity.
                    editionQuantWarning = context.getResources().getQuantityString(R.plurals.merch_stock_limited_edition_stock_warning, cartDetails.getQuantityAvailable(), cartDetails.getEditionSize(), cartDetails.getQuantityAvailable());
                } else {
                    editionQuantWarning = context.getResources().getString(R.string.merch_stock_limited_edition_sold_out, cartDetails.getEditionSize());
                }

                SpannableStringBuilder builder = new SpannableStringBuilder();

                // The resource text must contain "[[" before "]]"; if either is missing, indexOf
                // gives -1 and the subSequence calls below throw.
                int firstWord = editionQuantWarning.indexOf("[[");
                int lastWord = editionQuantWarning.indexOf("]]");

                CharSequence ignoredWords = editionQuantWarning.subSequence(0, firstWord);
                builder.append(ignoredWords);

                // Offsets come from the builder, because the markers are dropped. For "A [[B]] C":
                // firstWord=2 and lastWord=5, the builder becomes "A B C", and the span covers
                // 2..3.
                int firstColored = builder.length();
                CharSequence coloredWords = editionQuantWarning.subSequence(firstWord + 2, lastWord);
                builder.append(coloredWords);
                int lastColored = builder.length();

                CharSequence ignoredEndWords = editionQuantWarning.subSequence(lastWord + 2, editionQuantWarning.length());
                builder.append(ignoredEndWords);

                // Exclusive at both ends, so text later inserted at either edge of the colored
                // words is not colored.
                builder.setSpan(new ForegroundColorSpan(stockWarningColor), firstColored, lastColored, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                stockMessage = builder;
            }
        }

        return stockMessage;
    }

    /**
     * A strict less-than, so an album released on the same second as the item does not count as
     * separate.
     */
    private static boolean isSeparateDigitalReleaseDate(PackageDetails cartDetails) {
        return (cartDetails.hasDownload()
                && cartDetails.isAlbumPreorder()
                && cartDetails.getAlbumReleaseDate() < cartDetails.getReleaseDate());
    }
}
