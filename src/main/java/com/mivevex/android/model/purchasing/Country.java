/*
 * Models a country and its currency. A Country is built from a server JSON object, from an array
 * of them through fromJSON, or from a bare country and currency code pair. Two countries are
 * equal, and hash alike, when their codes match, so sets and maps key them by code. toString gives
 * the display name, and a static helper formats a receipt shipping address into display lines.
 */
package com.mivevex.android.model.purchasing;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A country and its currency.
 */
public class Country{

    private final String mCode, mCurrencyCode, mCurrencyName, mCommonName;

    public Country(JSONObject raw) {
        mCode = raw.optString("code");
        mCurrencyCode = raw.optString("currency_code");
        mCurrencyName = raw.optString("currency_name");
        mCommonName = raw.optString("common_name");
    }

    /**
     * Without server data the currency name falls back to the currency code. The display name
     * falls back to the country code, except "US", which becomes "United States"; for example,
     * ("DE", "EUR") gives display name "DE" and isEU true.
     */
    public Country(String countryCode, String currencyCode) {
        mCode = countryCode;
        mCurrencyCode = currencyCode;
        mCurrencyName = currencyCode;
        mCommonName = countryCode.equals("US") ? "United States" : countryCode;
    }

    public String getCode() {
        return mCode;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public String getCommonName() {
        return mCommonName;
    }

    @Override
    public boolean equals(Object o){
        if(o instanceof Country){
            return ((Country) o).getCode().equals(getCode());
        }
        // Anything that is not a Country falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public String toString(){
        return mCommonName;
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    public static List<Country> fromJSON(JSONArray countries ) {
        ArrayList<Country> countryList = new ArrayList<Country>();
        for(int i = 0; i < countries.length(); i++ ) {
            // Each entry must be a JSON object, because a non-object entry yields null here and
            // the constructor then fails on it.
            countryList.add(new Country(countries.optJSONObject(i)));
        }

        return countryList;
    }

    /**
     * Whether or not a zip code is required for this country.
     * @return true if a zip code is required for this country. False otherwise.
     */
    public boolean isZipCodeRequired() {
	    return mCode.equalsIgnoreCase("US");
    }

    public boolean isEU() {
        return mCurrencyCode.equalsIgnoreCase("EUR");
    }


    /**
     * Make a multi-line string address based on an address object.
     *
     * @param resources not used.
     * @param shippingAddress the address.
     * @return a multi-line string representing the address.
     */
    public static CharSequence constructAddress(Resources resources,
            Receipt.ShippingAddress shippingAddress) {
        // Name, street, "Springfield", "IL", "62701" and no street2 give four lines: name, street,
        // "Springfield, IL 62701" and the country name. Name, street, city and country are
        // appended unchecked, so a null one prints as "null".
        StringBuilder result = new StringBuilder();

        result.append(shippingAddress.getName()).append("\n");
        result.append(shippingAddress.getStreet()).append("\n");
        if(!TextUtils.isEmpty(shippingAddress.getStreet2())) {
            result.append(shippingAddress.getStreet2()).append("\n");
        }
        result.append(shippingAddress.getCity()).append(", ");
        if(!TextUtils.isEmpty(shippingAddress.getState())) {
            result.append(shippingAddress.getState()).append(" ");
        }
        if(!TextUtils.isEmpty(shippingAddress.getZip())) {
            result.append(shippingAddress.getZip());
        }
        result.append("\n");
        result.append(shippingAddress.getCountryName());

        return result;
    }
}
