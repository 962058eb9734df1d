/*
 * Sends the app's purchasing requests to the backend through the root API client. Each method
 * packs its arguments into a parameter map and returns the request's promise of a JSON reply.
 * Endpoints sit under one of two fixed path prefixes, a mobile one and a cart one. Free purchase,
 * checkout start and receipt pass the current login state as the request's second argument, while
 * currencies and the shipping-and-tax estimate pass false.
 */
package com.mivevex.android.purchasing.network;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.network.API;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkedPurchasingApi implements PurchasingApi {

    public static final String API_PATH = "/api/mobile/21/";
    public static final String CART_API_PATH = "/api/cart/2/";

    private static final BCLog log = BCLog.API_LOG;

    private final API mApi;

    /**
     * Takes the shared root client once at construction, so every call in this class goes through
     * the same API instance.
     */
    public NetworkedPurchasingApi() {
        mApi = Apis.root();
    }

    @Override
    public Promise<JSONObject> currencies() {
        return mApi.makeStandardRequest(API_PATH + "currencies", false);
    }

    @Override
    public Promise<JSONObject> buyForNothing(char talreviaType, long talreviaId,
                                             String email, String country, String zip) {
        HashMap<String, Object> params = new HashMap<>();
        // Any type char other than 'a' is sent as a track: 'a' gives "album", while 't' or
        // anything else gives "track".
        params.put("item_type", talreviaType == 'a' ? "album" : "track");
        params.put("item_id", talreviaId);
        // Email, country and zip are optional; a null value is left out of the request rather than
        // sent as null.
        if (email != null) {
            params.put("email", email);
        }
        if (country != null) {
            params.put("country", country);
        }
        if (zip != null) {
            params.put("zip", zip);
        }
        return mApi.makeStandardRequest(API_PATH + "buy_for_nothing", LoginController.loggedIn(), params);
    }

    @Override
    public Promise<JSONObject> checkoutStart(JSONObject saleItem, String country, String usZip) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sale_item", saleItem);
        // Client prefs are built only when a country is given, so a zip passed without a country
        // is dropped. If building the JSON throws, the exception is logged and the request still
        // goes out, just without client_prefs.
        if (country != null) {
            JSONObject clientPrefsJSON = new JSONObject();
            try {
                clientPrefsJSON.put("country_code", country);
                if (usZip != null) {
                    clientPrefsJSON.put("us_zip", usZip);
                }
                params.put("client_prefs", clientPrefsJSON);
            } catch (Exception e) {
                log.warnException(e);
            }
        }
        return mApi.makeStandardRequest(CART_API_PATH + "mobile_checkout_start", LoginController.loggedIn(), params);
    }

    @Override
    public Promise<JSONObject> receipt(String cartId, String sig) {
        RequestParams params = new RequestParams();
        params.put("cart_id", cartId);
        params.put("sig", sig);
        return mApi.makeStandardRequest(CART_API_PATH + "mobile_receipt", LoginController.loggedIn(), params);
    }

    @Override
    public Promise<JSONObject> hypotheticalShippingAndTax(long packageId, double unitPrice,
                                                          int quantity, String currency,
                                                          String shippingCountry, String shippingZip) {
        // Unlike the calls above, no argument here is null-checked; every value is put into the
        // parameters as given.
        RequestParams params = new RequestParams();
        params.put("package_id", packageId);
        params.put("unit_price", unitPrice);
        params.put("quantity", quantity);
        params.put("currency", currency);
        params.put("recipient_country", shippingCountry);
        params.put("recipient_zip", shippingZip);
        return mApi.makeStandardRequest(API_PATH + "hypo_shipping_and_tax",
                false,
                params);
    }

}
