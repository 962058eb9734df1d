/*
 * Holds a country's code, display name and currency, built either from a JSON object (or array of
 * them) or from a code and currency pair. Equality and hashing use the code alone. isEU keys off
 * the currency and isZipCodeRequired off the code. Two static helpers format the two receipt
 * shipping-address types into the same multi-line text.
 */
package com.mivevex.android.purchasing.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.mivevex.tellato.purchasing.data.MobileReceipt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A country with its code, common name and currency.
 */
public class Country {

    private final String mCode;
    private final String mCommonName;
    private final String mCurrencyCode;
    private final String mCurrencyName;

    /**
     * Lines are name, street, optional street2, then "city, [state ][zip]" and the country name.
     * With every field set, the city line reads "<city>, <state> <zip>"; the country always follows
     * on the next line.
     */
    public static CharSequence constructAddress(Resources res, Receipt.ShippingAddress sa) {
        StringBuilder sb = new StringBuilder();
        sb.append(sa.getName());
        sb.append("\n");
        sb.append(sa.getStreet());
        sb.append("\n");
        // TextUtils.isEmpty is true for null or "", so a missing street2 adds no blank line.
        if (!TextUtils.isEmpty(sa.getStreet2())) {
            sb.append(sa.getStreet2());
            sb.append("\n");
        }
        sb.append(sa.getCity());
        sb.append(", ");
        // For example, city "Springfield", empty state and zip "12345" give "Springfield, 12345";
        // state "OR" with no zip gives "Springfield, OR " with a trailing space.
        if (!TextUtils.isEmpty(sa.getState())) {
            sb.append(sa.getState());
            sb.append(" ");
        }
        if (!TextUtils.isEmpty(sa.getZip())) {
            sb.append(sa.getZip());
        }
        sb.append("\n");
        sb.append(sa.getCountryName());
        return sb;
    }

    /**
     * Same layout as the overload above, for a MobileReceipt shipping address.
     */
    public static CharSequence constructAddress(Resources res, MobileReceipt.ShippingAddress sa) {
        StringBuilder sb = new StringBuilder();
        sb.append(sa.getName());
        sb.append("\n");
        sb.append(sa.getStreet());
        sb.append("\n");
        if (!TextUtils.isEmpty(sa.getStreet2())) {
            sb.append(sa.getStreet2());
            sb.append("\n");
        }
        sb.append(sa.getCity());
        sb.append(", ");
        if (!TextUtils.isEmpty(sa.getState())) {
            sb.append(sa.getState());
            sb.append(" ");
        }
        if (!TextUtils.isEmpty(sa.getZip())) {
            sb.append(sa.getZip());
        }
        sb.append("\n");
        sb.append(sa.getCountryName());
        return sb;
    }

    /**
     * The currency serves as both code and name. The common name is "United States" only for "US"
     * and otherwise the code itself, so ("FR", "EUR") shows as "FR".
     */
    public Country(String code, String currency) {
        mCode = code;
        mCurrencyCode = currency;
        mCurrencyName = currency;
        mCommonName = code.equals("US") ? "United States" : code;
    }

    /**
     * optString yields "" for absent keys, so none of these fields is null.
     */
    public Country(JSONObject countryJSON) {
        mCode = countryJSON.optString("code");
        mCurrencyCode = countryJSON.optString("currency_code");
        mCurrencyName = countryJSON.optString("currency_name");
        mCommonName = countryJSON.optString("common_name");
    }

	/**
	 * Builds one Country per array element, in array order.
	 */
	public static List<Country> fromJSON(JSONArray countriesJSON) {
        ArrayList<Country> countries = new ArrayList<Country>();
        for (int i = 0; i < countriesJSON.length(); i++) {
            countries.add(new Country(countriesJSON.optJSONObject(i)));
        }
        return countries;
    }

    @Override
    public boolean equals(Object o) {
        // Countries with the same code are equal even if their currencies differ, matching
        // hashCode. A non-Country falls to Object.equals, which is identity.
        if (o instanceof Country) {
            Country other = (Country) o;
            return other.getCode().equals(getCode());
        } else {
            return super.equals(o);
        }
    }

    public String getCode() {
        return mCode;
    }

    public String getCommonName() {
        return mCommonName;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    public boolean isEU() {
        // a euro currency marks the country as EU
        return mCurrencyCode.equalsIgnoreCase("EUR");
    }

    /**
     * True only for the code "US", in any case.
     */
    public boolean isZipCodeRequired() {
        return mCode.equalsIgnoreCase("US");
    }

    @Override
    public String toString() {
        // Lets the common name serve as the display text wherever the object is converted to a
        // string.
        return mCommonName;
    }
}
