/*
 * Builds fan settings requests without sending them, under the API path given to the base class.
 * The requests cover saved purchase preferences, email opt states and their update, saving or
 * removing the default shipping address, and removing the stored card. Each method gets a request
 * from createRequest for an endpoint name and a response type. It attaches a POST body where the
 * endpoint needs parameters and turns on OAuth. Callers such as the settings repository send the
 * returned request with call.
 */
package app.settings2;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.settings.data.EmailOptStatesParams;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.tellato.settings.data.UpdateEmailOptStatesParams;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.Map;

import app.download.ErrorResponse;

public class FanSettingsApi extends TellaToAPI {
    /**
     * Shared instance built with the mobile API path; getInstance returns it.
     */
    public static FanSettingsApi instance = new FanSettingsApi("/api/mobile");

    public FanSettingsApi(String path) {
        super(path);
    }

    public static FanSettingsApi getInstance() {
        return instance;
    }

    public GsonRequest<SavedPurchasePrefsResponse> getSavedPurchasePrefs() {
        GsonRequest<SavedPurchasePrefsResponse> request = createRequest("saved_purchase_prefs", SavedPurchasePrefsResponse.class);
        request.setUseOAuth(true);
        return request;
    }

    public GsonRequest<EmailOptsResponse> getEmailOpts() {
        GsonRequest<EmailOptsResponse> ret = createRequest("email_opt_states", EmailOptsResponse.class);
        // The body lists the localizer's locales, so the server can answer for the user's
        // languages.
        EmailOptStatesParams params = new EmailOptStatesParams(Platform.getLocalizer().getLocales());
        ret.usePostGsonParams(params);
        ret.setUseOAuth(true);
        return ret;
    }

    public GsonRequest<ErrorResponse> updateEmailOptStates(Map<String, Boolean> prefs) {
        GsonRequest<ErrorResponse> ret = createRequest("update_email_opt_states", ErrorResponse.class);
        // The caller's map of opt names to flags becomes the POST body unchanged.
        UpdateEmailOptStatesParams params = new UpdateEmailOptStatesParams(prefs);
        ret.usePostGsonParams(params);
        ret.setUseOAuth(true);
        return ret;
    }

    public GsonRequest<EmptyResponse> saveDefaultShippingAddress(long addressId, String sig) {
        GsonRequest<EmptyResponse> ret = createRequest("save_default_shipping_address", EmptyResponse.class);
        // Raw map serialized by Gson into a JSON body holding the address id and its signature;
        // both values must come together.
        Map paramsMap = new HashMap(1);
        paramsMap.put("address_id", addressId);
        paramsMap.put("address_id_sig", sig);
        ret.usePostGsonParams(paramsMap);
        ret.setUseOAuth(true);
        return ret;
    }

    public GsonRequest<EmptyResponse> removeDefaultShippingAddress() {
        // No body is needed: only the endpoint name and OAuth identify the action.
        GsonRequest<EmptyResponse> ret = createRequest("remove_default_shipping_address", EmptyResponse.class);
        ret.setUseOAuth(true);
        return ret;
    }

    public GsonRequest<EmptyResponse> removeStoredCard() {
        GsonRequest<EmptyResponse> ret = createRequest("remove_stored_card", EmptyResponse.class);
        ret.setUseOAuth(true);
        return ret;
    }
}
