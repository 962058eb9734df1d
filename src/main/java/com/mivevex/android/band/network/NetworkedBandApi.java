/*
 * Builds band requests against the root API under one versioned path prefix. Each method fills a
 * parameter map, lets the parent add impersonation parameters, and passes the path, an
 * authentication flag and the map to makeStandardRequest.
 */
package com.mivevex.android.band.network;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.network.API;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkedBandApi implements BandApi {

    public static final String API_PATH = "/api/mobile/21/";

    private final API mParent;

    public NetworkedBandApi() {
        mParent = Apis.root();
    }

    @Override
    public Promise<BandFull> details(long bandId) {
        final HashMap<String, Object> params = new HashMap<>();
        // The id is sent as a string here, while follow and unfollow send it as a long.
        params.put("band_id", bandId + "");
        mParent.maybeIncludeImpersonation(params);

        // Logged-in users hit band_details_by_fan with an authenticated request; others hit
        // band_details without one. loggedIn is read again when parsing, so the flag on the band
        // reflects the login state when the response arrives.
        return mParent
                .makeStandardRequest(
                        API_PATH + (LoginController.loggedIn() ? "band_details_by_fan" : "band_details"),
                        LoginController.loggedIn(),
                        params)
                .map(new Promise.Transformer<JSONObject, BandFull>() {
                    @Override
                    public BandFull transform(JSONObject data) {
                        final BandFull band = BandFull.parseJSON(data);
                        band.setIsFromLoggedInRequest(LoginController.loggedIn());
                        return band;
                    }
                });
    }

    @Override
    public Promise<JSONObject> follow(long bandId) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("follow_band_id", bandId);
        mParent.maybeIncludeImpersonation(params);

        // Always sent authenticated, whatever the login state.
        return mParent.makeStandardRequest(
                API_PATH + "follow_band",
                true,
                params
        );
    }

    @Override
    public Promise<JSONObject> unfollow(long bandId) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("follow_band_id", bandId);
        mParent.maybeIncludeImpersonation(params);

        return mParent.makeStandardRequest(
                API_PATH + "unfollow_band",
                true,
                params
        );
    }

}
