/*
 * Builds GET requests for a fan's bio, a fan's followers and suggested fans, all against
 * "/api/mobile" through one shared static instance. Each method checks the login state once while
 * building and picks the directive from that. When logged in, it also attaches FanRequestSigner to
 * the request and adds the signer's values to the same query parameters. The requests are returned
 * unsent, for the caller to run.
 */
package app.fan;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.fan.data.FanBio;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;

import auth.FanRequestSigner;

public class FanApi extends TellaToAPI {
    public static FanApi getInstance() {
        return instance;
    }
    public FanApi(String apiPath) {
        super(apiPath);
    }

    public GsonRequest<FanBio> getFanBio(long fanId) {
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        // The login state is read only here, so a request built while logged out stays unsigned
        // even if the user logs in before it is sent.
        String apiDirective = isLoggedIn ? "fan_bio_by_fan": "fan_bio";

        GsonRequest<FanBio> request = createRequest(apiDirective, FanBio.class);
        Params requestParams = request.useGetParams();
        requestParams.put("fan_id", fanId);

        if (isLoggedIn) {
            FanRequestSigner signer = FanRequestSigner.getInstance();
            signer.attachTo(request);
            signer.addParams(requestParams);
        }
        return request;
    }

    public GsonRequest<FanFollowers> getFanFollowers(long fanId) {
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        String apiDirective = isLoggedIn ? "fan_followed_by_by_fan": "fan_followed_by";
        GsonRequest<FanFollowers> request = createRequest(apiDirective, FanFollowers.class);
        Params requestParams = request.useGetParams();
        requestParams.put("fan_id", fanId);

        if (isLoggedIn) {
            FanRequestSigner signer = FanRequestSigner.getInstance();
            signer.attachTo(request);
            signer.addParams(requestParams);
        }

        return request;
    }

    /**
     * Sends no fan_id; only the login-dependent directive and, when signed, the signer's
     * parameters.
     */
    public GsonRequest<SuggestedFansResponse> getSuggestedFans() {
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        String apiDirective = isLoggedIn ? "suggested_fans": "suggested_fans_logged_out";

        GsonRequest<SuggestedFansResponse> request = createRequest(apiDirective, SuggestedFansResponse.class);
        Params requestParams = request.useGetParams();

        if (isLoggedIn) {
            FanRequestSigner signer = FanRequestSigner.getInstance();
            signer.attachTo(request);
            signer.addParams(requestParams);
        }
        return request;
    }


    /**
     * Created during class initialization, so getInstance never returns null.
     */
    public static final FanApi instance = new FanApi("/api/mobile");
}
