/*
 * Builds signed POST requests for stats upload through one shared instance rooted at /api/mobile;
 * recordStats only constructs the request, and the caller must run it for anything to be sent.
 */
package app.stats;

import auth.FanRequestSigner;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.stat.data.StatsRequestData;
import com.mivevex.shared.network.GsonRequest;
import app.download.ErrorResponse;

public class StatsApi extends TellaToAPI {

    public static StatsApi instance = new StatsApi("/api/mobile");

    public StatsApi(String path) {
        super(path);
    }

    public static StatsApi getInstance() {
        return instance;
    }

    public GsonRequest<ErrorResponse> recordStats(StatsRequestData data) {
        GsonRequest<ErrorResponse> request = createRequest("recordstats", ErrorResponse.class);
        request.usePostGsonParams(data.getParams());
        // Signs the request for the current fan before it is returned.
        FanRequestSigner.getInstance().sign(request);

        return request;
    }
}
