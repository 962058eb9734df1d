/*
 * Holds the price terms of an item: currency, price, whether the price is fixed, whether an email
 * is required and whether a digital download is included. It converts these to and from JSON with
 * the same five keys, so buildJSON output can be read back by the JSON constructor.
 */
package com.mivevex.android.purchasing.model;

import java.io.Serializable;

import app.support2.CurrencyFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo implements Serializable {

	private String mCurrency;
	private boolean mIsSetPrice;
	private double mPrice;
	private boolean mRequireEmail;
	private final boolean mHasDigitalDownload;

	public PurchaseInfo(String currency, boolean isSetPrice, double price, boolean requireEmail,
						boolean hasDigitalDownload) {
		mCurrency = currency;
		mIsSetPrice = isSetPrice;
		mPrice = price;
		mRequireEmail = requireEmail;
		mHasDigitalDownload = hasDigitalDownload;
	}

	public static CharSequence getCurrencyString(PurchaseInfo purchaseInfo) {
		String curr = purchaseInfo.getCurrency();
		return CurrencyFormatter.formatFixedPrice(curr, purchaseInfo.getPrice());
	}

	public void buildJSON(JSONObject parent) throws JSONException {
		parent.put("currency", mCurrency);
		parent.put("is_set_price", mIsSetPrice);
		parent.put("price", mPrice);
		parent.put("require_email", mRequireEmail);
		parent.put("has_digital_download", mHasDigitalDownload);
	}

	public String getCurrency() {
		return mCurrency;
	}

	public double getPrice() {
		return mPrice;
	}

	public double getPriceWithDiscount() {
		return mPrice;
	}

	public boolean hasDigitalDownload() {
		return mHasDigitalDownload;
	}

	public boolean isFixedPrice() {
		return mIsSetPrice;
	}

	/**
	 * The price kind follows from two fields. If is_set_price is true, the price is fixed whatever
	 * its value. Otherwise a price of 5.0 counts as flexible and a price of 0 as name-your-price,
	 * so exactly one of the three checks holds.
	 */
	public boolean isFlexiblePrice() {
		return !mIsSetPrice && mPrice != 0;
	}

	public boolean isNameYourPrice() {
		return !mIsSetPrice && mPrice == 0;
	}

	public boolean requiresEmail() {
		return mRequireEmail;
	}

	/**
	 * Missing keys fall back to an empty currency, a price that is not set, price 0 and a digital
	 * download present. The email requirement is false both when its key is missing and when its
	 * value is JSON null.
	 */
	public PurchaseInfo(JSONObject json) {
		mCurrency = json.optString("currency");
		mIsSetPrice = json.optBoolean("is_set_price", false);
		mPrice = json.optDouble("price", 0);
		mRequireEmail = !json.isNull("require_email") && json.optBoolean("require_email");
		mHasDigitalDownload = json.optBoolean("has_digital_download", true);
	}
}
