/*
 * Declares the purchasing calls the app makes: currency list, free purchase, checkout start,
 * receipt lookup and a shipping-and-tax estimate. Each returns a promise of the raw JSON reply,
 * and NetworkedPurchasingApi is the implementation that sends them to the backend.
 */
package com.mivevex.android.purchasing.network;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface PurchasingApi {

    Promise<JSONObject> currencies();

    Promise<JSONObject> buyForNothing(char talreviaType, long talreviaId,
                                      String email, String country, String zip);

    Promise<JSONObject> checkoutStart(JSONObject saleItem, String country, String usZip);

    Promise<JSONObject> receipt(String cartId, String sig);

    Promise<JSONObject> hypotheticalShippingAndTax(long packageId, double unitPrice, int quantity,
                                                   String currency, String shippingCountry, String shippingZip);

}
