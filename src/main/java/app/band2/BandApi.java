/*
 * Builds the requests that fetch one band's details, choosing the fan-specific endpoint when a
 * user is logged in and the anonymous one otherwise. fetchBandDetails returns an unsent, typed
 * GsonRequest that the caller runs with call(). details goes through the session API and returns a
 * Promise of a parsed BandFull.
 */
package app.band2;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;

import api.Apis;
import auth.FanRequestSigner;

import java.util.HashMap;

import org.json.JSONObject;

public class BandApi extends TellaToAPI {

    /**
     * Shared instance whose requests are built under the /api/mobile base path; getInstance
     * returns this same object.
     */
    public static BandApi instance = new BandApi("/api/mobile");

    public BandApi(String urlPath) {
        super(urlPath);
    }

    public static BandApi getInstance() {
        return instance;
    }

    public GsonRequest<BandInfo> fetchBandDetails(long bandId) {
        boolean loggedIn = Login.getInstance().isLoggedIn();
        // The login state is read once, so the endpoint chosen here and the signing below always
        // agree even if login changes meanwhile.
        GsonRequest<BandInfo> request = createRequest((loggedIn ? "band_details_by_fan" : "band_details"), BandInfo.class);
        Params params = request.useGetParams();
        params.put("band_id", bandId);

        if (loggedIn) {
            FanRequestSigner signer = FanRequestSigner.getInstance();
            // Signing runs after band_id has been put, so signParams sees the complete parameter
            // set.
            signer.signRequest(request);
            signer.signParams(params);
        }

        return request;
    }

    /**
     * The band with its discography as BandFull reads it; signed in, the fan's own view of it
     * (band_details_by_fan), sent authenticated.
     */
    public Promise<BandFull> details(long bandId) {
        boolean loggedIn = Login.getInstance().isLoggedIn();
        HashMap<String, Object> params = new HashMap<>();
        params.put("band_id", bandId + "");
        return Apis.getSessionApi()
                .get("/api/mobile/24/" + (loggedIn ? "band_details_by_fan" : "band_details"), loggedIn, params)
                .map(new Promise.Transformer<JSONObject, BandFull>() {
                    @Override
                    public BandFull transform(JSONObject data) {
                        return BandFull.parseJSON(data);
                    }
                });
    }
}
