/*
 * Turns purchase actions into calls on the application's API and converts each JSON reply into a
 * purchasing model. Each public method creates its own promise, starts one API request, resolves
 * the promise with an object built from the reply, and passes any error message and cause straight
 * through with reject. No state is kept between calls apart from the application reference.
 * Country and US zip for checkout and shipping estimates are read from client preferences each
 * time a method runs.
 */
package com.mivevex.android.controller;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.purchasing.DownloadInfo;
import com.mivevex.android.model.purchasing.HypotheticalShippingAndTax;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.Receipt;
import com.mivevex.android.model.purchasing.SaleItem;
import com.mivevex.android.util.Promise;
import com.mivevex.common.datastructures.Tuple2;

import org.json.JSONObject;

public class PurchasingController {
    private final PlayerApplication mApp;

    public PurchasingController(PlayerApplication app) {
        mApp = app;
    }

    /**
     * Free purchase with no contact data: email, country and zip are all sent as null. Throws
     * before any request when the item's purchase info says an email is required, so callers must
     * check that first and use buyWithEmailAddress instead.
     */
    public Promise<DownloadInfo> buyForZilch(final Purchasable p) {
        if (p.getPurchaseInfo().requiresEmail()) throw new RuntimeException("Attempted to buy a purchasable for nothing (not even an email) when no email was provided.");
        final Promise<DownloadInfo> result = new Promise<>();

        PurchasableMetaData data = p.getPurchasableMetadata();

        mApp.api().buyForNothing(data.getType(), data.getId(), null, null, null).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                result.resolve(new DownloadInfo(data));
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    /**
     * Same server call as buyForZilch but with the buyer's email, country and zip; unlike
     * buyForZilch it does no requirement check before sending.
     */
    public Promise<DownloadInfo> buyWithEmailAddress(final Purchasable p, String emailAddress, String country, String zip) {
        final Promise<DownloadInfo> result = new Promise<>();

        final PurchasableMetaData data = p.getPurchasableMetadata();

        mApp.api().buyForNothing(data.getType(), data.getId(), emailAddress, country, zip).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                result.resolve(new DownloadInfo(data));
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    public Promise<Tuple2<String, String>> checkoutStart(SaleItem item) {
        final Promise<Tuple2<String, String>> result = new Promise<>();

        // Location comes from client preferences, not from the item, so it reflects whatever the
        // user saved last.
        mApp.api().checkoutStart(item.toJSON(), mApp.clientPrefs().getCountryCode(), mApp.clientPrefs().getUSZip()).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                // The first value is the checkout URL and the second is the client id with key;
                // optString yields an empty string when a key is absent, so a missing field never
                // becomes null here.
                result.resolve(new Tuple2<>(data.optString("checkout_url"), data.optString("client_id_with_key")));
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    /**
     * Fetches a receipt for a cart, passing the cart id and signature through unchanged.
     */
    public Promise<Receipt> getReceipt(String cartId, String sig) {
        final Promise<Receipt> result = new Promise<>();

        mApp.api().receipt(cartId, sig).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                Receipt r = new Receipt(data);
                result.resolve(r);
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    /**
     * Asks the server for a shipping and tax estimate for one line: the item's id, unit price and
     * quantity, the given currency, and the saved country and US zip.
     */
    public Promise<HypotheticalShippingAndTax> calculateShippingAndTax(SaleItem item, String currency) {
        final String shippingCountry = mApp.clientPrefs().getCountryCode();
        final String shippingZip = mApp.clientPrefs().getUSZip();
        long packageId = item.getItemId();
        double unitPrice = item.getUnitPrice();
        int quantity = item.getQuantity();

        final Promise<HypotheticalShippingAndTax> result = new Promise<>();

        mApp.api().hypotheticalShippingAndTax(packageId, unitPrice, quantity, currency, shippingCountry, shippingZip).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                result.resolve(new HypotheticalShippingAndTax(data));
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }
}
