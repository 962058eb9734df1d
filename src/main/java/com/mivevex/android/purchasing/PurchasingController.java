/*
 * Wraps the generated purchasing API calls as Promises for the UI. Each method starts a request
 * and returns a new Promise at once, resolving it with a model built from the response JSON or
 * rejecting it with the same message and error. Country and ZIP are read from client preferences
 * where a request needs them.
 */
package com.mivevex.android.purchasing;

import androidx.core.util.Pair;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.purchasing.model.DownloadInfo;
import com.mivevex.android.purchasing.model.HypotheticalShippingAndTax;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.Receipt;
import com.mivevex.android.purchasing.model.SaleItem;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;

import org.json.JSONObject;

public class PurchasingController {
    private final PlayerApplication mApp;

    public PurchasingController() {
        mApp = PlayerApplication.getInstance();
    }

    /**
     * Throws before any request when the purchasable requires an email. Otherwise it calls the
     * buy-for-nothing endpoint with null email, country and ZIP.
     */
    public Promise<DownloadInfo> buyForZilch(Purchasable p) {
        if (p.getPurchaseInfo().requiresEmail()) {
            throw new RuntimeException("Attempted to buy a purchasable for nothing (not even an email) when no email was provided.");
        }

        final Promise<DownloadInfo> result = new Promise<>();

        PurchasableMetaData data = p.getPurchasableMetadata();

        Apis.purchasing()
            .buyForNothing(data.getType(), data.getId(), null, null, null)
            .done(new Promise.DoneListener<JSONObject>() {
                @Override
                public void onPromiseDone(JSONObject data) {
                    result.resolve(new DownloadInfo(data));
                }
            })
            .error(new Promise.ErrorListener() {
                @Override
                public void onPromiseError(String message, Throwable err) {
                    result.reject(message, err);
                }
            });

        return result;
    }

    /**
     * Uses the same endpoint as buyForZilch but passes the caller's email, country and ZIP, and
     * does not check requiresEmail first.
     */
    public Promise<DownloadInfo> buyWithEmailAddress(Purchasable p, String emailAddress, String country, String zip) {
        final Promise<DownloadInfo> result = new Promise<>();

        PurchasableMetaData data = p.getPurchasableMetadata();

        Apis.purchasing()
                .buyForNothing(data.getType(), data.getId(), emailAddress, country, zip)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        result.resolve(new DownloadInfo(data));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }

    /**
     * Sends the sale item as JSON together with the saved country code and US ZIP.
     */
    public Promise<Pair<String, String>> checkoutStart(SaleItem saleItem) {
        final Promise<Pair<String, String>> result = new Promise<>();

        Apis.purchasing()
                .checkoutStart(saleItem.toJSON(), Controllers.clientPrefs().getCountryCode(), Controllers.clientPrefs().getUSZip())
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        // optString returns an empty string for a missing key, so callers get ""
                        // rather than null. The pair is checkout URL first, client id second,
                        // which is the order PaypalFragment reads.
                        result.resolve(new Pair<>(data.optString("checkout_url"), data.optString("client_id_with_key")));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }

    /**
     * The cart id and signature come from the download redirect's query. The receipt is built from
     * the whole response object.
     */
    public Promise<Receipt> getReceipt(String cartId, String sig) {
        final Promise<Receipt> result = new Promise<>();

        Apis.purchasing()
                .receipt(cartId, sig)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        Receipt r = new Receipt(data);
                        result.resolve(r);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }

    public Promise<HypotheticalShippingAndTax> calculateShippingAndTax(SaleItem item, String currency) {
        String shippingCountry = Controllers.clientPrefs().getCountryCode();
        String shippingZip = Controllers.clientPrefs().getUSZip();
        long packageId = item.getItemId();
        // A discount takes priority: with unit price 10.0 and a discount final price of 8.0, the
        // request quotes 8.0 per unit for the given quantity.
        double unitPrice = item.getDiscountInfo() != null ? item.getDiscountInfo().getFinalPrice() : item.getUnitPrice();
        int quantity = item.getQuantity();

        final Promise<HypotheticalShippingAndTax> result = new Promise<>();

        Apis.purchasing()
                .hypotheticalShippingAndTax(packageId, unitPrice, quantity, currency, shippingCountry, shippingZip)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        result.resolve(new HypotheticalShippingAndTax(data));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }
}
