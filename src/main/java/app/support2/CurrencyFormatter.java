/*
 * Formats prices and currency names from tables keyed by currency code, holding each code's
 * symbol, decimal places, long and plural names, and small and medium minimum prices.
 * loadCurrencyInfo fills the tables from a JSON object, sets loaded and wakes waiters. The
 * formatting and lookup methods wait in awaitLoaded until that has happened, except
 * getDecimalPlaces, so loading must run on a thread that is not itself waiting. Numbers are always
 * formatted with Locale.US. The purchase text methods combine the formatters with string
 * resources, choosing fixed or flexible wording and applying subscription discounts where the
 * metadata reports them.
 */
package app.support2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import api.Controllers;

import app.text.LocalizedStrings;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class CurrencyFormatter {

    /**
     * Written only inside loadCurrencyInfo under lock.
     */
    public static HashMap<String, String> symbols = new HashMap<String, String>();
    public static HashMap<String, Integer> decimalPlaces = new HashMap<String, Integer>();

    public static HashMap<String, String> longNames = new HashMap<String, String>();
    public static HashMap<String, String> pluralNames = new HashMap<String, String>();

    /**
     * Minimum prices per code; getMinPriceForType uses the small one for type "t" and the medium
     * one for every other type.
     */
    public static HashMap<String, Double> smallMinPrices = new HashMap<String, Double>();
    public static HashMap<String, Double> mediumMinPrices = new HashMap<String, Double>();

    /**
     * Guards the tables and loaded, and is the monitor that awaitLoaded waits on and
     * loadCurrencyInfo notifies.
     */
    public static final Object lock = new Object();
    public static boolean loaded = false;

    /**
     * Decimals only for fractional values. Example: with symbol "$" and 2 places, 5.0 gives "$5"
     * and 5.5 gives "$5.50".
     */
    public static CharSequence formatPlain(double value, String code) {
        return formatAmount(value, code, false, true, false);
    }

    /**
     * Always uses the table's places and appends the code: with symbol "$" and 2 places, 5.0 for
     * code XYZ gives "$5.00 XYZ".
     */
    public static CharSequence formatWithCode(double value, String code) {
        return formatAmount(value, code, true, true, true);
    }

    /**
     * Places come from the table only when requested or when value has a fraction, and are 0
     * otherwise; an unknown code gets no symbol and 0 places.
     */
    public static CharSequence formatAmount(double value, String code, boolean withDecimalPlaces, boolean showSymbol, boolean showCode) {
        awaitLoaded();
        int places = 0;
        // True for values such as 2.5, forcing the table's places so that the fraction is not
        // rounded away.
        boolean truncate = !((int) value == value);
        String symbol;
        synchronized (lock) {
            symbol = (showSymbol && symbols.containsKey(code)) ? symbols.get(code) : "";

            if ((withDecimalPlaces || truncate) && decimalPlaces.containsKey(code)) {
                places = decimalPlaces.get(code);
            }
        }
        String pad = showCode ? " " + code : "";
        // The symbol and code are concatenated into the pattern around the number; Locale.US keeps
        // the decimal separator a dot.
        return String.format(Locale.US, symbol + "%." + places + "f" + pad, value);
    }

    /**
     * Unknown codes fall back to "$" and 2 places. Whole prices print with %d and no decimals. Any
     * other price prints with no decimals if the code has 0 places, otherwise with 2. Example: 7.0
     * gives "$7", 7.5 gives "$7.50", and in a 0-place currency 7.5 rounds half up to 8.
     */
    public static CharSequence formatFlexiblePrice(String currency, double price) {
        awaitLoaded();
        int places = 2;
        String symbol;
        synchronized (lock) {
            symbol = symbols.containsKey(currency) ? symbols.get(currency) : "$";
            if (decimalPlaces.containsKey(currency)) {
                places = decimalPlaces.get(currency);
            }
        }
        // A code with an empty symbol is written after the number instead, for example "12 XYZ".
        String pad = TextUtils.isEmpty(symbol) ? " " + currency : "";
        int priceInt = (int) price;
        if (priceInt == price) {
            return String.format(Locale.US, symbol + "%d" + pad, priceInt);
        } else {
            return String.format(Locale.US, symbol + "%" + (places == 0 ? ".0" : ".2") + "f" + pad, price);
        }
    }

    /**
     * Like formatFlexiblePrice but keeps decimals on whole prices, so 7.0 gives "$7.00".
     */
    public static CharSequence formatFixedPrice(String currency, double price) {
        awaitLoaded();
        int places = 2;
        String symbol;
        synchronized (lock) {
            symbol = symbols.containsKey(currency) ? symbols.get(currency) : "$";
            if (decimalPlaces.containsKey(currency)) {
                places = decimalPlaces.get(currency);
            }
        }
        String pad = TextUtils.isEmpty(symbol) ? " " + currency : "";
        return String.format(Locale.US, symbol + "%" + (places == 0 ? ".0" : ".2") + "f" + pad, price);
    }

    /**
     * Both minimum-price formatters unbox the table entry, so a code missing from the table throws
     * NullPointerException.
     */
    public static CharSequence formatSmallMinPrice(String currency) {
        return formatFixedPrice(currency, smallMinPrices.get(currency));
    }

    public static CharSequence formatMediumMinPrice(String currency) {
        return formatFixedPrice(currency, mediumMinPrices.get(currency));
    }

    public static double getMinPrice(Purchasable purchasable) {
        return getMinPriceForType(purchasable.getPurchaseInfo(), purchasable.getPurchasableMetadata().getType());
    }

    /**
     * A currency missing from the chosen table throws RuntimeException; nothing falls back to the
     * other table.
     */
    public static double getMinPriceForType(PurchaseInfo purchaseInfo, String type) {
        awaitLoaded();

        double minPrice;
        if (type.equals("t")) {
            if (smallMinPrices.containsKey(purchaseInfo.getCurrency())) {
                minPrice = smallMinPrices.get(purchaseInfo.getCurrency());
            } else {
                throw new RuntimeException("Could not find small min price for " + purchaseInfo.getCurrency());
            }
        } else {
            if (mediumMinPrices.containsKey(purchaseInfo.getCurrency())) {
                minPrice = mediumMinPrices.get(purchaseInfo.getCurrency());
            } else {
                throw new RuntimeException("Could not find medium min price for " + purchaseInfo.getCurrency());
            }
        }

        return minPrice;
    }

    public static CharSequence getPlainPurchaseText(Resources res, Purchasable purchasable) {
        return getPurchaseText(res, purchasable);
    }

    /**
     * Starts from the listed price. When the metadata reports a discount, it uses the final price
     * after band and selling-band subscription discounts, given the subscribed band ids. The
     * selling-band discount is keyed by the label id when that is positive, otherwise by the band
     * id.
     */
    public static CharSequence getPurchaseText(Resources res, Purchasable purchasable) {
        awaitLoaded();
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();

        double price = purchaseInfo.getPrice();
        if (purchasable.getPurchasableMetadata().hasDiscount()) {
            PurchasableMetaData data = purchasable.getPurchasableMetadata();

            Discount bandDiscount = data.getBandDiscount();
            Discount labelDiscount = data.getSellingBandDiscount();
            Discount.DiscountedResult priceInfo = Discount.apply(price)
                                         .bandSubscriptionDiscount(data.getBandId(), bandDiscount)
                                         .sellingBandSubscriptionDiscount((data.getLabelId() > 0 ? data.getLabelId() : data.getBandId()), labelDiscount)
                                         .subscribedBandIds(Controllers.getSubscriptionsController().getSubscribedBandIds())
                                         .finish();
            price = priceInfo.getFinalPrice();
        }

        String purchaseText;

        // Dollar currencies other than USD also show their currency code.
        if (symbols.containsKey(purchaseInfo.getCurrency()) && "$".equals(symbols.get(purchaseInfo.getCurrency()))
                && !purchaseInfo.getCurrency().equals("USD")) {
            // Fixed and flexible prices use different resources and formatters; the flexible
            // formatter drops decimals on whole amounts.
            if (purchaseInfo.isFixedPrice()) {
                purchaseText = res.getString(R.string.collection_control_buy_text_fixed_with_currency,
                        formatFixedPrice(purchaseInfo.getCurrency(), price),
                        purchaseInfo.getCurrency());
            } else {
                purchaseText = res.getString(R.string.collection_control_buy_text_flexible_with_currency,
                        formatFlexiblePrice(purchaseInfo.getCurrency(), price),
                        purchaseInfo.getCurrency());
            }
        } else {
            if (purchaseInfo.isFixedPrice()) {
                purchaseText = res.getString(R.string.collection_control_buy_text_fixed,
                        formatFixedPrice(purchaseInfo.getCurrency(), price));
            } else {
                purchaseText = res.getString(R.string.collection_control_buy_text_flexible,
                        formatFlexiblePrice(purchaseInfo.getCurrency(), price));
            }
        }

        return Utils.safeText(purchaseText);
    }

    /**
     * Preorder text takes precedence over multipackage text, and only items that are neither show
     * a price.
     */
    public static CharSequence getBuyText(Resources res, Purchasable purchasable) {
        CharSequence buyText;

        if (purchasable.getPurchasableMetadata().isPreorder()) {
            buyText = res.getString(R.string.collection_control_buy_text_preorder);
        } else if (purchasable.getPurchasableMetadata().hasAdditionalPackages()) {
            buyText = res.getString(R.string.collection_control_buy_text_multipackage);
        } else {
            buyText = getPurchaseText(res, purchasable);
        }

        return buyText;
    }

    /**
     * Shows the undiscounted price, formatted as fixed in both branches; only the string resource
     * differs.
     */
    public static CharSequence getTrackListBuyText(Resources res, Purchasable purchasable) {
        awaitLoaded();
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();

        String buyText;
        if (purchaseInfo.isFixedPrice()) {
            buyText = res.getString(R.string.track_list_buy_text_fixed, formatFixedPrice(purchaseInfo.getCurrency(), purchaseInfo.getPrice()));

        } else {
            buyText = res.getString(R.string.track_list_buy_text_flexible, formatFixedPrice(purchaseInfo.getCurrency(), purchaseInfo.getPrice()));

        }

        return buyText;
    }

    /**
     * Name-your-price is checked first, then flexible pricing, which shows both the original and
     * the final price when priceInfo is discounted. Every other case gets the fixed-price text
     * with only the currency code.
     */
    public static CharSequence getPriceInfo(Context context, Purchasable purchasable, Discount.DiscountedResult priceInfo) {
        Resources res = context.getResources();
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();
        CharSequence priceInfoText;

        if (purchaseInfo.isNameYourPrice()) {
            priceInfoText = res.getString(R.string.purchase_flow_price_info_no_minimum, purchaseInfo.getCurrency());
        } else if (purchaseInfo.isFlexiblePrice()) {
            if (priceInfo != null && priceInfo.isDiscounted()) {
                priceInfoText = LocalizedStrings.getFormattedText(context, R.string.purchase_flow_price_info_flexible_discounted,
                        purchaseInfo.getCurrency(),
                        formatFlexiblePrice(purchaseInfo.getCurrency(), purchaseInfo.getPrice()),
                        formatFlexiblePrice(purchaseInfo.getCurrency(), priceInfo.getFinalPrice()));
            } else {
                priceInfoText = res.getString(R.string.purchase_flow_price_info_flexible,
                        purchaseInfo.getCurrency(),
                        formatFlexiblePrice(purchaseInfo.getCurrency(), purchaseInfo.getPrice()));
            }
        } else {
            priceInfoText = res.getString(R.string.purchase_flow_price_info_fixed, purchaseInfo.getCurrency());
        }

        return priceInfoText;
    }

    /**
     * Empty string for unknown codes.
     */
    public static String getSymbol(String currency) {
        awaitLoaded();
        if (symbols.containsKey(currency)) {
            return symbols.get(currency);
        } else {
            return "";
        }
    }

    /**
     * Does not wait for loading, so before loadCurrencyInfo runs every code yields 2, the same
     * default as for unknown codes.
     */
    public static int getDecimalPlaces(String currency) {
        synchronized (lock) {
            if (decimalPlaces.containsKey(currency)) {
                return decimalPlaces.get(currency);
            } else {
                return 2;
            }
        }
    }

    /**
     * Adds or overwrites an entry for each key of codesObject and never removes codes, so repeated
     * loads merge. Missing fields take org.json's opt defaults: empty strings, 0 places and NaN
     * minimum prices.
     */
    public static void loadCurrencyInfo(JSONObject codesObject) {
        synchronized (lock) {
            Iterator<String> iter = codesObject.keys();

            while (iter.hasNext()) {
                String code = iter.next();

                JSONObject currencyObject = codesObject.optJSONObject(code);

                String plural = currencyObject.optString("plural");
                String _long = currencyObject.optString("long");
                String symbol = currencyObject.optString("prefix_utf8");
                int places = currencyObject.optInt("places");
                double smallMinPrice = currencyObject.optDouble("small_min_price");
                double mediumMinPrice = currencyObject.optDouble("medium_min_price");

                symbols.put(code, symbol);
                decimalPlaces.put(code, places);

                longNames.put(code, _long);
                pluralNames.put(code, plural);

                smallMinPrices.put(code, smallMinPrice);
                mediumMinPrices.put(code, mediumMinPrice);
            }

            // Setting loaded and notifying under the lock wakes every thread blocked in
            // awaitLoaded.
            loaded = true;
            lock.notifyAll();
        }
    }

    /**
     * Blocks until the first loadCurrencyInfo, waiting in one-second slices and checking loaded
     * again after each one. An interrupt is logged and the wait continues, so this never returns
     * before loading.
     */
    public static void awaitLoaded() {
        synchronized (lock) {
            while (!loaded) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException ex) {
                    BCLog.DATA_LOG.errorException(ex, "Waiting for currency info when interruption happened.");
                }
            }
        }
    }

    /**
     * The currency's name for the amount: the singular ("long") name for 1, give or take half a
     * cent, else the plural.
     */
    public static CharSequence getCurrencyName(Context c, String currency, double money) {
        awaitLoaded();
        // Example: 1.004 is within half a cent of 1 and takes the long name, while 1.01 takes the
        // plural; an unknown code gives null.
        return (money - .005 < 1 && money + .005 > 1 ? longNames : pluralNames).get(currency);
    }
}
