/*
 * Formats prices and buy texts from per-currency data supplied as JSON. loadCurrencyInfo fills six
 * static maps keyed by currency code and then wakes every thread blocked in waitForCurrencyInfo.
 * Many methods call that wait, directly or through the formatters, and so block until the first
 * load has happened. The two amount formatters read the prefix and decimal places from the maps,
 * falling back to "$" and 2 places for unknown codes. The buy-text methods pick a string resource
 * by price type and pass formatted amounts into it.
 */
package com.mivevex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import co.jasonwyatt.srml.SRML;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.purchasing.model.SaleItem;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class CurrencyUtils {
    private static HashMap<String, String> sPrefixes = new HashMap<>();
    private static HashMap<String, Integer> sPlaces = new HashMap<>();
    private static HashMap<String, String> sSingularNames = new HashMap<>();
    private static HashMap<String, String> sPluralNames = new HashMap<>();
    private static HashMap<String, Double> sSmallMinPrices = new HashMap<>();
    private static HashMap<String, Double> sMediumMinPrices = new HashMap<>();

    /**
     * Guards the maps and the loaded flag, and is the monitor that waitForCurrencyInfo waits on.
     */
    private final static Object lock = new Object();

    /**
     * Set once the first load finishes and never cleared; waiters loop on it rather than relying
     * on a single wakeup.
     */
    private static boolean currencyInfoLoaded = false;

    public static void loadCurrencyInfo(JSONObject currencyInfo) {
        synchronized (lock) {
            Iterator<String> symbols = currencyInfo.keys();

            while (symbols.hasNext()) {
                String symbol = symbols.next();
                JSONObject obj = currencyInfo.optJSONObject(symbol);

                String plural = obj.optString("plural");
                String singular = obj.optString("long");
                String prefix = obj.optString("prefix_utf8");
                // Missing fields come through org.json's defaults: an empty string for the texts,
                // 0 places, and NaN for the two minimum prices.
                int places = obj.optInt("places");
                double smallMinPrice = obj.optDouble("small_min_price");
                double mediumMinPrice = obj.optDouble("medium_min_price");

                // A currency already present is overwritten; currencies absent from a later load
                // keep their earlier entries.
                sPrefixes.put(symbol, prefix);
                sPlaces.put(symbol, places);
                sSingularNames.put(symbol, singular);
                sPluralNames.put(symbol, plural);
                sSmallMinPrices.put(symbol, smallMinPrice);
                sMediumMinPrices.put(symbol, mediumMinPrice);
            }

            currencyInfoLoaded = true;
            // Wakes every thread parked in waitForCurrencyInfo; they get the lock back only after
            // this block exits.
            lock.notifyAll();
        }
    }

    /**
     * Is a no-op if the info is already loaded, otherwise waits until the info is loaded and returns.
     */
    private static void waitForCurrencyInfo() {
        synchronized (lock) {
            while (!currencyInfoLoaded) {
                try {
                    // Waits in one-second slices and rechecks the flag. An interrupt is logged and
                    // the loop goes on, so this returns only after loadCurrencyInfo has run,
                    // however long that takes and on whatever thread.
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    BCLog.dataLog.e(e, "Waiting for currency info when interruption happened.");
                }
            }
        }
    }

    public static double getMinPrice(PurchaseInfo pi, char type) {
        waitForCurrencyInfo();

        double money;
        // 't' selects the small minimum price; every other type character selects the medium one.
        if (type == 't') {
            if (!sSmallMinPrices.containsKey(pi.getCurrency())) {
                // An unknown currency throws rather than returning a default minimum.
                throw new RuntimeException("Could not find small min price for " + pi.getCurrency());
            }

            money = sSmallMinPrices.get(pi.getCurrency());
        } else {
            if (!sMediumMinPrices.containsKey(pi.getCurrency())) {
                throw new RuntimeException("Could not find medium min price for " + pi.getCurrency());
            }

            money = sMediumMinPrices.get(pi.getCurrency());
        }

        return money;
    }

    public static double getMinPrice(Purchasable p) {
        return getMinPrice(p.getPurchaseInfo(), p.getPurchasableMetadata().getType());
    }

    public static CharSequence getSmallMinPriceString(String currency) {
        return getCurrencyString(currency, sSmallMinPrices.get(currency));
    }

    public static CharSequence getMediumMinPriceString(String currency) {
        return getCurrencyString(currency, sMediumMinPrices.get(currency));
    }

    public static CharSequence getCurrencyString(String currency, double money) {
        waitForCurrencyInfo();

        String prefix = "$";
        String suffix = "";
        int places = 2;

        synchronized (lock) {
            if (sPrefixes.containsKey(currency)) {
                prefix = sPrefixes.get(currency);
            }

            if (sPlaces.containsKey(currency)) {
                places = sPlaces.get(currency);
            }
        }

        // An empty prefix, as from a currency loaded without prefix_utf8, moves the code after the
        // amount: 4.5 in XYZ with 2 places gives "4.50 XYZ".
        if (TextUtils.isEmpty(prefix)) {
            suffix = " " + currency;
        }

        // Any nonzero place count formats two decimals and 0 formats none, so with prefix "$" the
        // amount 3.456 gives "$3.46" at 2 places and "$3" at 0.
        return String.format(Locale.US, prefix + "%" + (places != 0 ? ".2" : ".0") + "f" + suffix, money);
    }

    public static CharSequence getShortCurrencyString(String currency, double money) {
        waitForCurrencyInfo();
        String prefix = "$";
        String suffix = "";
        int places = 2;

        synchronized (lock) {
            if (sPrefixes.containsKey(currency)) {
                prefix = sPrefixes.get(currency);
            }

            if (sPlaces.containsKey(currency)) {
                places = sPlaces.get(currency);
            }
        }

        if (TextUtils.isEmpty(prefix)) {
            suffix = " " + currency;
        }

        // Whole amounts drop their decimals, so 5.0 gives "$5" and 5.5 gives "$5.50". Locale.US
        // keeps '.' as in getCurrencyString.
        if ((int) money == money) {
            return String.format(Locale.US, prefix + "%d" + suffix, (int) money);
        }

        return String.format(Locale.US, prefix + "%" + (places != 0 ? ".2" : ".0") + "f" + suffix, money);
    }

    public static CharSequence getPriceInfoString(Context c, Purchasable p, SaleItem item) {
        Resources r = c.getResources();
        PurchaseInfo pi = p.getPurchaseInfo();

        // Name-your-price is checked first, so it wins over the flexible and fixed cases.
        if (pi.isNameYourPrice()) {
            return r.getString(R.string.purchase_flow_price_info_no_minimum, pi.getCurrency());
        } else if (pi.isFlexiblePrice()) {
            // The discounted wording needs both discount info and isDiscounted(), and is given
            // both the original price and the final price.
            if (item.getDiscountInfo() != null && item.getDiscountInfo().isDiscounted()) {
                return SRML.getString(c, R.string.purchase_flow_price_info_flexible_discounted,
                        pi.getCurrency(),
                        getShortCurrencyString(pi.getCurrency(), pi.getPrice()),
                        getShortCurrencyString(pi.getCurrency(), item.getDiscountInfo().getFinalPrice()));
            }

            return r.getString(R.string.purchase_flow_price_info_flexible,
                    pi.getCurrency(),
                    getShortCurrencyString(pi.getCurrency(), pi.getPrice()));
        }
        // Anything neither name-your-price nor flexible gets the fixed wording, which receives
        // only the currency code, not an amount.
        return r.getString(R.string.purchase_flow_price_info_fixed, pi.getCurrency());
    }

    public static CharSequence getCurrencyName(Context c, String currency, double money) {
        waitForCurrencyInfo();

        // Treats amounts within half a cent of 1 as singular: 1.004 gives the singular name, while
        // 1.01 and 0.99 give the plural; an unknown currency gives null.
        if (money - .005 < 1 && money + .005 > 1) {
            return sSingularNames.get(currency);
        } else {
            return sPluralNames.get(currency);
        }
    }

    public static CharSequence getCollectionControlBuyText(Resources r, Purchasable deets) {
        // Preorder is checked before multiple packages, so a preorder with extra packages still
        // gets the preorder text.
        if (deets.getPurchasableMetadata().isPreorder()) {
            return r.getString(R.string.collection_control_buy_text_preorder);
        } else if (deets.getPurchasableMetadata().hasAdditionalPackages()) {
            return r.getString(R.string.collection_control_buy_text_multipackage);
        }

        return getLongBuyText(r, deets);
    }

    public static CharSequence getPackageDetailsBuyText(Resources r, Purchasable deets) {
        return getLongBuyText(r, deets);
    }

    public static CharSequence getLongBuyText(Resources r, Purchasable deets) {
        waitForCurrencyInfo();

        PurchaseInfo info = deets.getPurchaseInfo();

        // Dollar-prefixed currencies other than USD get the currency code added to the text.
        String text = null;
        // Only a known currency whose prefix is exactly "$" takes this branch; an unknown currency
        // falls to the plain wording below.
        if (sPrefixes.containsKey(info.getCurrency())
                && sPrefixes.get(info.getCurrency()).equals("$")
                && !info.getCurrency().equals("USD")) {
                // Currency may be ambiguous (ie: CAD/AUD) so we include it.
            if (info.isFixedPrice()) {
                text = r.getString(R.string.collection_control_buy_text_fixed_with_currency,
                        getCurrencyString(info.getCurrency(), info.getPrice()), info.getCurrency());
            }
            if (info.isNameYourPrice()) {
                text = r.getString(R.string.collection_control_buy_text_nyp);
            }
            if (info.isFlexiblePrice()) {
                // Flexible prices go through the short formatter, so whole amounts print without
                // decimals.
                text = r.getString(R.string.collection_control_buy_text_flexible_with_currency,
                        getShortCurrencyString(info.getCurrency(), info.getPrice()), info.getCurrency());
            }
        } else {
            if (info.isFixedPrice()) {
                text = r.getString(R.string.collection_control_buy_text_fixed,
                        getCurrencyString(info.getCurrency(), info.getPrice()));
            }
            if (info.isNameYourPrice()) {
                text = r.getString(R.string.collection_control_buy_text_nyp);
            }
            if (info.isFlexiblePrice()) {
                text = r.getString(R.string.collection_control_buy_text_flexible,
                        getShortCurrencyString(info.getCurrency(), info.getPrice()));
            }
        }

        // Each branch uses independent ifs, so if more than one price type holds, the last
        // matching check sets the text; if none holds, text stays null and the result is
        // "Unknown.".
        return text == null ? "Unknown." : Utils.templatize(text);
    }

    public static CharSequence getTrackListBuyText(Resources r, Purchasable deets) {
        waitForCurrencyInfo();
        PurchaseInfo info = deets.getPurchaseInfo();

        // Unlike getLongBuyText this is an else-if chain, so the first matching price type wins,
        // and flexible prices use the full getCurrencyString form.
        if (info.isFixedPrice()) {
            return r.getString(R.string.track_list_buy_text_fixed,
                    getCurrencyString(info.getCurrency(), info.getPrice()));
        } else if (info.isNameYourPrice()) {
            return r.getString(R.string.track_list_buy_text_nyp);
        } else if (info.isFlexiblePrice()) {
            return r.getString(R.string.track_list_buy_text_flexible,
                    getCurrencyString(info.getCurrency(), info.getPrice()));
        }

        return "Unknown.";
    }

    public static String getCurrencySymbol(Purchasable p) {
        return getCurrencySymbol(p.getPurchaseInfo().getCurrency());
    }

    public static String getCurrencySymbol(String currency) {
        waitForCurrencyInfo();
        // Unknown currencies give an empty string here, not the "$" default the formatters use.
        return sPrefixes.containsKey(currency) ? sPrefixes.get(currency) : "";
    }

    public static int getDecimalPlaces(String currency) {
        // Does not wait for the load; before it, or for an unknown currency, the answer is 2.
        synchronized (lock) {
            return sPlaces.containsKey(currency) ? sPlaces.get(currency) : 2;
        }
    }
}
