/*
 * Holds an item's currency, price mode and purchase flags, taken from explicit values or a JSON
 * object. It classifies the price as fixed, name-your-price or flexible.
 */
package com.mivevex.android.model.purchasing;

import com.mivevex.android.util.CurrencyUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseInfo implements Serializable {

    private String mCurrency;
    private boolean mIsSetPrice;
    private double mPrice;
    private boolean mRequireEmail;
    private final boolean mHasDigitalDownload;

    public PurchaseInfo(String currency, boolean isSetPrice, double price, boolean requireEmail, boolean hasDigitalDownload) {
        mCurrency = currency;
        mIsSetPrice = isSetPrice;
        mPrice = price;
        mRequireEmail = requireEmail;
        mHasDigitalDownload = hasDigitalDownload;
    }

    public PurchaseInfo(JSONObject raw) {
        mCurrency = raw.optString("currency");
        mIsSetPrice = raw.optBoolean("is_set_price", false);
        mPrice = raw.optDouble("price", 0.0d);
        // A missing or JSON-null require_email means false, and a missing has_digital_download
        // means true.
        mRequireEmail = !raw.isNull("require_email") ? raw.optBoolean("require_email") : false;
        mHasDigitalDownload = raw.optBoolean("has_digital_download", true);
    }

    public boolean hasDigitalDownload(){
        return mHasDigitalDownload;
    }

    public double getPrice() {
        return mPrice;
    }

    public boolean isNameYourPrice(){
        // The three predicates split every item. A set price is fixed; otherwise a price of 0 is
        // name-your-price, and any other price, for example 5.0, is flexible.
        return (!mIsSetPrice) && (mPrice == 0.0d);
    }

    public boolean isFixedPrice(){
        return mIsSetPrice;
    }

    public boolean isFlexiblePrice(){
        return (!mIsSetPrice) && (mPrice != 0.0d);
    }

    public String getCurrency() {
        return mCurrency;
    }

    public boolean requiresEmail() {
        return mRequireEmail;
    }

    public static CharSequence getCurrencyString(PurchaseInfo purchaseInfo) {
        final String currency = purchaseInfo.getCurrency();

        // Formatting the amount is left to CurrencyUtils, given the stored currency and price.
        return CurrencyUtils.getCurrencyString(currency, purchaseInfo.getPrice());
    }

}
