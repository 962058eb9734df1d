/*
 * Sends a built statistics body to the mobile "recordstats" endpoint, letting the root API add
 * impersonation parameters and passing the current login state with the request.
 */
package com.mivevex.android.stats.network;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;

import java.util.Map;

import org.json.JSONObject;

public class NetworkedStatsApi implements StatsApi {
    public static final String MOBILE_API = "/api/mobile/21/";

    @Override
    public Promise<JSONObject> recordStats(StatsRequestBody data) {
        // This is the body's own map, not a copy, so whatever maybeIncludeImpersonation adds lands
        // in the StatsRequestBody itself.
        final Map<String, Object> params = data.getParams();
        Apis.root().maybeIncludeImpersonation(params);

        return Apis.root().makeStandardRequest(MOBILE_API + "recordstats", LoginController.loggedIn(), params);
    }
}
