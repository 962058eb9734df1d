/*
 * Fetches bootstrap data and primes accounts over the session API client. bootstrapData builds a
 * JSON request body from the collection sync state, the session's Firebase token and the device
 * locales. It then posts that body to a path chosen by login state. prime posts a single form
 * argument and reduces the reply to a void promise.
 */
package com.mivevex.android.root;

import app.collection.state.CollectionSyncController;
import app.services.ApiClient;
import app.session.SessionStore;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.util.Promise;
import api.Apis;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkedBootstrapAPI implements BootstrapAPI {
    public static final String API_PATH = "/api/mobile/21/";

    private final ApiClient mApi;

    @Override
    public Promise<Void> prime(String usernameOrEmail) {
        // Wrapping the request in a fresh promise hides the JSON reply; callers learn only of
        // success, or the failure message and cause.
        final Promise<Void> result = new Promise<>();
        RequestParams args = new RequestParams();
        args.put("username_or_email", usernameOrEmail);
        mApi.request(API_PATH + "prime", false, args).addSuccessListener(new Promise.SuccessListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                result.resolve(null);
            }
        }).addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String err, Throwable t) {
                result.fail(err, t);
            }
        });
        return result;
    }

    @Override
    public Promise<JSONObject> bootstrapData() {
        try {
            JSONObject args = new JSONObject();

            mApi.maybeIncludeImpersonation(args);
            args.put("platform", "a");
            args.put("version", 113028);

            // Both fields are sent only together: a date of -1 or a null token leaves both out.
            long syncTime = CollectionSyncController.getInstance().getSyncDate();
            String token = CollectionSyncController.getInstance().getSyncToken();
            if (syncTime != -1 && token != null)
            {
                // The stored sync date is the server's own value, sent back as the collection sync sends it.
                args.put("last_sync_date", syncTime);
                args.put("collection_token", token);
            }

            // Locales are sent only alongside a non-empty Firebase token, in the order the
            // localizer returns them.
            String firebaseToken = SessionStore.getInstance().getToken();
            if (!TextUtils.isEmpty(firebaseToken)) {
                args.put("firebase_token", firebaseToken);

                JSONArray localesArray = new JSONArray();
                String[] locales = Platform.getLocalizer().getLocales();
                for (String locale : locales) {
                    localesArray.put(locale);
                }

                args.put("locales", localesArray);
            }

            // The login state picks both the path and the second request argument: when logged in,
            // the body goes to API_PATH plus bootstrap_data_for_fan; otherwise it goes to
            // bootstrap_data.
            boolean isLoggedIn = Login.getInstance().isLoggedIn();
            return mApi.postJson(API_PATH + "bootstrap_data" + (isLoggedIn ? "_for_fan" : ""), isLoggedIn, args);
        } catch (JSONException e) {
            return new Promise<JSONObject>().fail("Could not create arguments object.", e);
        }
    }

    public NetworkedBootstrapAPI() {
        mApi = Apis.getSessionApi();
    }
}
