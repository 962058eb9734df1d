/*
 * Parses a purchase receipt JSON object into totals, currency, account details, an optional
 * shipping address, optional seller shipping and return policies, and the download type and id of
 * the first purchased item. The nested ShippingAddress and BandPolicies objects are built only
 * when their keys hold a non-null value. getPolicies also hides policies that carry no text. All
 * fields are final, so a receipt is fixed once built.
 */
package com.mivevex.android.model.purchasing;

import android.text.TextUtils;

import com.mivevex.android.util.JSONUtils;

import org.json.JSONObject;

/**
 * Receipt for a purchase.
 */
public class Receipt {
    private final String mSignupUrl;
    private final boolean mHasFanAccount;
    private final ShippingAddress mShippingAddress;
    private final double mTotal;
    private final double mSubtotal;
    private final double mTax;
    private final double mShipping;
    private final String mCurrency;
    private final String mPaypalEmail;
    private final BandPolicies mBandPolicies;

    private final char mDownloadType;
    private final long mDownloadId;

    public Receipt(JSONObject data) {
        // optString gives an empty string for a missing key, and optDouble without a default gives
        // NaN, not 0, for a missing amount.
        mPaypalEmail = data.optString("paypal_email");
        mTotal = data.optDouble("total");
        mSubtotal = data.optDouble("subtotal");
        mTax = data.optDouble("tax");
        mShipping = data.optDouble("shipping");
        mCurrency = data.optString("currency");
        mSignupUrl = data.optString("signup_url");
        mHasFanAccount = data.optBoolean("has_fan_account");
        // Null when the key is absent or JSON null, so callers must check it before formatting it.
        mShippingAddress = data.isNull("shipping_address") ? null : new ShippingAddress(
                data.optJSONObject("shipping_address"));
        mBandPolicies = data.isNull("shipping_and_returns") ? null :
                new BandPolicies(data.optJSONObject("shipping_and_returns"));

        // Only the first element of items is read. items must be present with an object at index
        // 0, or this line throws.
        final JSONObject item = data.optJSONArray("items").optJSONObject(0);
        mDownloadType = JSONUtils.getChar(item, "download_type");
        // A missing download_id becomes 0, which hasDownload treats as no download.
        mDownloadId = item.optLong("download_id", 0);
    }

    public String getPaypalEmail() {
        return mPaypalEmail;
    }

    public double getTotal() {
        return mTotal;
    }

    public double getSubtotal() {
        return mSubtotal;
    }

    public double getTax() {
        return mTax;
    }

    public double getShipping() {
        return mShipping;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getSignupUrl() {
        return mSignupUrl;
    }

    public boolean hasFanAccount() {
        return mHasFanAccount;
    }

    public ShippingAddress getShippingAddress() {
        return mShippingAddress;
    }

    public BandPolicies getPolicies() {
        // Returns null when there are no policies or both texts are empty. For example,
        // shipping_info text with an empty return_policy still returns the object.
        return mBandPolicies == null
                || (TextUtils.isEmpty(mBandPolicies.getReturnsPolicy())
                && TextUtils.isEmpty(mBandPolicies.getShippingPolicy())) ? null : mBandPolicies;
    }

    public char getDownloadType() {
        return mDownloadType;
    }
    public long getDownloadId() {
        return mDownloadId;
    }

    public boolean hasDownload() {
        // Both the id and the type char must be non-zero for a download to count.
        return mDownloadId != 0 && mDownloadType != 0;
    }

    public static class ShippingAddress {

        private final String mName;
        private final String mStreet;
        private final String mStreet2;
        private final String mCity;
        private final String mState;
        private final String mZip;
        private final String mCountryCode;
        private final String mCountryName;

        /**
         * Each field comes through JSONUtils.getString. Country.constructAddress later joins the
         * name, street, optional street2, city, optional state and zip, and country name into
         * lines.
         */
        public ShippingAddress(JSONObject raw) {
            mName = JSONUtils.getString(raw, "name");
            mStreet = JSONUtils.getString(raw, "street");
            mStreet2 = JSONUtils.getString(raw, "street2");
            mCity = JSONUtils.getString(raw, "city");
            mState = JSONUtils.getString(raw, "state");
            mZip = JSONUtils.getString(raw, "zip");
            mCountryCode = JSONUtils.getString(raw, "country_code");
            mCountryName = JSONUtils.getString(raw, "country_name");
        }

        public String getName() {
            return mName;
        }

        public String getStreet() {
            return mStreet;
        }

        public String getStreet2() {
            return mStreet2;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getZip() {
            return mZip;
        }

        public String getCountryName() {
            return mCountryName;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

    }

    public static class BandPolicies {
        private final String mShippingPolicy;
        private final String mReturnsPolicy;

        public BandPolicies(JSONObject raw) {
            // Reads shipping_info and return_policy, the two texts that getPolicies checks for
            // emptiness.
            mShippingPolicy = JSONUtils.getString(raw, "shipping_info");
            mReturnsPolicy = JSONUtils.getString(raw, "return_policy");
        }

        public String getShippingPolicy() {
            return mShippingPolicy;
        }

        public String getReturnsPolicy() {
            return mReturnsPolicy;
        }
    }
}
