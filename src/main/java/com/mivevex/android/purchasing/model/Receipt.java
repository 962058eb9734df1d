/*
 * Models a purchase receipt: payer email and its signature, amounts in one currency, an optional
 * shipping address, optional shipping and returns policies, fan-account signup data, and the
 * download type and id of the first item. It is built either from a JSON object whose "receipt"
 * member holds these values, or from four arguments with fixed placeholder amounts. The nested
 * BandPolicies and ShippingAddress classes read their own sub-objects.
 */
package com.mivevex.android.purchasing.model;

import android.text.TextUtils;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Receipt {

	private final long mDownloadId;

	private final String mDownloadType;
	private final Integer mFulfillmentDays;
	private final String mPaypalEmail;
	private final String mPaypalEmailSig;
	private final BandPolicies mBandPolicies;
	private final ShippingAddress mShippingAddress;
	private final boolean mHasFanAccount;
	private final String mSignupUrl;
	private final String mSignupToken;
	private final String mSignupTokenSig;
	private final double mTotal;
	private final double mSubtotal;
	private final double mTax;
	private final double mShipping;
	private final String mCurrency;

	/**
	 * Fills only the payer email, its signature and the download data. The amounts are fixed at a
	 * total and subtotal of 1, with tax and shipping 0 in "USD". The address, policies, signup
	 * data and fulfillment days are null.
	 */
	public Receipt(String paypalEmail, String paypalEmailSig, String downloadType, long downloadId) {
		mPaypalEmail = paypalEmail;
		mPaypalEmailSig = paypalEmailSig;
		mDownloadType = downloadType;
		mDownloadId = downloadId;
		mBandPolicies = null;
		mShippingAddress = null;
		mHasFanAccount = false;
		mSignupUrl = null;
		mTotal = 1;
		mSubtotal = 1;
		mTax = 0;
		mShipping = 0;
		mCurrency = "USD";
		mSignupToken = null;
		mSignupTokenSig = null;
		mFulfillmentDays = null;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public long getDownloadId() {
		return mDownloadId;
	}

	public String getDownloadType() {
		return mDownloadType;
	}

	public Integer getFulfillmentDays() {
		return mFulfillmentDays;
	}

	public String getPaypalEmail() {
		return mPaypalEmail;
	}

	public String getPaypalEmailSignature() {
		return mPaypalEmailSig;
	}

	/**
	 * Returns the policies only when at least one of the two texts is non-empty. For example, a
	 * shipping text paired with an empty returns text still returns the object, while two empty or
	 * null texts return null.
	 */
	public BandPolicies getPolicies() {
		if (mBandPolicies != null && (!TextUtils.isEmpty(mBandPolicies.getReturnsPolicy()) ||
				!TextUtils.isEmpty(mBandPolicies.getShippingPolicy()))) {
			return mBandPolicies;
		}
		return null;
	}

	public double getShipping() {
		return mShipping;
	}

	public ShippingAddress getShippingAddress() {
		return mShippingAddress;
	}

	public String getSignupToken() {
		return mSignupToken;
	}

	public String getSignupTokenSig() {
		return mSignupTokenSig;
	}

	public String getSignupUrl() {
		return mSignupUrl;
	}

	public double getSubtotal() {
		return mSubtotal;
	}

	public double getTax() {
		return mTax;
	}

	public double getTotal() {
		return mTotal;
	}

	/**
	 * Needs both a non-zero id and a non-null type, so a receipt built with download id 0 reports
	 * no download.
	 */
	public boolean hasDownload() {
		return mDownloadId != 0 && mDownloadType != null;
	}

	public boolean hasFanAccount() {
		return mHasFanAccount;
	}

	/**
	 * Missing amounts come back from optDouble as NaN, and a missing currency or signup URL comes
	 * back as an empty string. A missing fulfillment_days becomes 0, so this path never leaves
	 * fulfillment days null.
	 */
	public Receipt(JSONObject json) {
		final JSONObject receiptJson = json.optJSONObject("receipt");
		mPaypalEmail = receiptJson.optString("paypal_email");
		mPaypalEmailSig = JsonUtils.optStringOrNull(receiptJson,"paypal_email_sig");
		mTotal = receiptJson.optDouble("total");
		mSubtotal = receiptJson.optDouble("subtotal");
		mTax = receiptJson.optDouble("tax");
		mShipping = receiptJson.optDouble("shipping");
		mCurrency = receiptJson.optString("currency");
		mSignupUrl = receiptJson.optString("signup_url");
		mHasFanAccount = receiptJson.optBoolean("has_fan_account");
		mFulfillmentDays = receiptJson.optInt("fulfillment_days");
		// isNull is true for an absent key and for JSON null alike, so either case leaves the
		// address, and below it the policies, null.
		mShippingAddress = receiptJson.isNull("shipping_address") ? null :
				new ShippingAddress(receiptJson.optJSONObject("shipping_address"));
		mBandPolicies = receiptJson.isNull("shipping_and_returns") ? null :
				new BandPolicies(receiptJson.optJSONObject("shipping_and_returns"));
		mSignupToken = JsonUtils.optStringOrNull(receiptJson,"signup_token");
		mSignupTokenSig = JsonUtils.optStringOrNull(receiptJson, "tsig");

		// Only the first entry of items supplies the download type and id. The else branch throws
		// because the final download fields must be assigned on every path that completes
		// normally; its message carries the receipt JSON.
		if (receiptJson.has("items")) {
			JSONArray itemsJson = receiptJson.optJSONArray("items");
			final JSONObject item = itemsJson.optJSONObject(0);
			mDownloadType = JsonUtils.optStringOrNull(item,"download_type");
			mDownloadId = item.optLong("download_id", 0);
		}
		else {
			throw new RuntimeException("Receipt JSON did not contain items: " + receiptJson.toString());
		}
	}

	/**
	 * Holds the policy texts read from the keys shipping_info and return_policy.
	 */
	public static class BandPolicies {
		private final String mShippingPolicy;
		private final String mReturnsPolicy;

		public BandPolicies(JSONObject json) {
			mShippingPolicy = JsonUtils.optStringOrNull(json, "shipping_info");
			mReturnsPolicy = JsonUtils.optStringOrNull(json, "return_policy");
		}

		public String getReturnsPolicy() {
			return mReturnsPolicy;
		}

		public String getShippingPolicy() {
			return mShippingPolicy;
		}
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

		public ShippingAddress(JSONObject address) {
			mName = JsonUtils.optStringOrNull(address,"name");
			mStreet = JsonUtils.optStringOrNull(address,"street");
			mStreet2 = JsonUtils.optStringOrNull(address,"street2");
			mCity = JsonUtils.optStringOrNull(address,"city");
			mState = JsonUtils.optStringOrNull(address,"state");
			mZip = JsonUtils.optStringOrNull(address,"zip");
			mCountryCode = JsonUtils.optStringOrNull(address,"country_code");
			mCountryName = JsonUtils.optStringOrNull(address,"country_name");
		}

		public String getCity() {
			return mCity;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		public String getCountryName() {
			return mCountryName;
		}

		public String getName() {
			return mName;
		}

		public String getState() {
			return mState;
		}

		public String getStreet() {
			return mStreet;
		}

		public String getStreet2() {
			return mStreet2;
		}

		public String getZip() {
			return mZip;
		}
	}
}
