package com.mivevex.android.root;

import com.mivevex.android.network.API;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkedBootstrapAPI implements BootstrapAPI {
    public static final String API_PATH = "/api/mobile/21/";

    private final API mApi;

    @Override
    public Promise<Void> prime(String usernameOrEmail) {
        final Promise<Void> result = new Promise<>();
        RequestParams args = new RequestParams();
        args.put("username_or_email", usernameOrEmail);
        // The response body is discarded; only success or failure reaches the caller.
        mApi.makeStandardRequest(API_PATH + "prime", false, args).addSuccessListener(new Promise.SuccessListener<JSONObject>() {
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

            // -1 means no recorded sync. Sync arguments are sent only when both a time and a token
            // exist.
            long syncTime = Controllers.collectionSync().getLastSyncDate();
            CollectionToken token = Controllers.collectionSync().getCollectionToken();
            if (syncTime != -1 && token != null)
            {
                // Milliseconds become whole seconds by integer division, e.g. 90500 becomes 90.
                args.put("last_sync_date", syncTime / 1000);
                args.put("collection_token", token.getTokenString());
            }

            String firebaseToken = Controllers.push().getToken();
            // Locales are sent only together with a push token.
            if (!TextUtils.isEmpty(firebaseToken)) {
                args.put("firebase_token", firebaseToken);

                JSONArray localesArray = new JSONArray();
                String[] locales = Platform.getLocalization().getPreferredLocales();
                for (String locale : locales) {
                    localesArray.put(locale);
                }

                args.put("locales", localesArray);
            }

            boolean isLoggedIn = Login.getInstance().isLoggedIn();
            // Logged-in users get the _for_fan endpoint, and the login flag is passed through to
            // the request.
            return mApi.makeStandardRequest(API_PATH + "bootstrap_data" + (isLoggedIn ? "_for_fan" : ""), isLoggedIn, args);
        } catch (JSONException e) {
            // An error while building arguments comes back as a rejected promise and is not
            // thrown.
            return new Promise<JSONObject>().fail("Could not create arguments object.", e);
        }
    }

    public NetworkedBootstrapAPI() {
        mApi = Apis.root();
    }
}
