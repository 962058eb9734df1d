/*
 * Sends follow, unfollow and band-detail requests through the session ApiClient obtained once in
 * the constructor. Each method builds a fresh parameter map, lets the client add its default
 * parameters, and sends it to a mobile endpoint. The band-detail request picks its endpoint and
 * its second request argument from the login state and maps the JSON reply into a BandFull.
 */
package app.follow;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;

import api.Apis;

import app.auth.LoginController;
import app.services.ApiClient;

import java.util.HashMap;

import org.json.JSONObject;

public class FollowApiImpl implements FollowApi {

    public final ApiClient api;

    public FollowApiImpl() {
        this.api = Apis.getSessionApi();
    }

    @Override
    public Promise<JSONObject> follow(long bandId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("follow_band_id", bandId);
        api.addDefaultParams(params);
        return api.request("/api/mobile/24/follow_band", true, params);
    }

    @Override
    public Promise<JSONObject> unfollow(long bandId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("follow_band_id", bandId);
        api.addDefaultParams(params);
        return api.request("/api/mobile/24/unfollow_band", true, params);
    }

    @Override
    public Promise<BandFull> getBandDetails(long bandId) {
        HashMap<String, Object> params = new HashMap<>();
        // The band id goes as a string here, while follow and unfollow put the long value itself.
        params.put("band_id", bandId+"");
        api.addDefaultParams(params);
        // Login state is read again inside the transformer, so the flag set on BandFull reflects
        // the state at the moment the reply is mapped.
        return api.request("/api/mobile/24/" + (LoginController.isLoggedIn() ? "band_details_by_fan" : "band_details"), LoginController.isLoggedIn(), params)
                .map(new Promise.Transformer<JSONObject, BandFull>() {
                    @Override
                    public BandFull transform(JSONObject json) {
                        BandFull bandFull = BandFull.parseJSON(json);
                        bandFull.setIsFromLoggedInRequest(LoginController.isLoggedIn());
                        return bandFull;
                    }
                });
    }

}
