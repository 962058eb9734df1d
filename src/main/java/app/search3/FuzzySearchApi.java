/*
 * Builds signed GET requests for the fuzzy-search service as a version 2 API under the
 * "/api/fuzzysearch" service name, shared through one static instance. buildRequest picks the
 * authenticated or anonymous autocomplete endpoint from the current login state. It sets the
 * query, the filter and a locations flag, and adds a hide-free flag only on iOS. It signs the
 * parameters last, so every value set above is present when signing runs.
 */
package app.search3;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.search.data.SiteSearchResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import auth.FanRequestSigner;

public class FuzzySearchApi extends TellaToAPI
{
    public static final FuzzySearchApi instance = new FuzzySearchApi("/api/fuzzysearch");

    public static FuzzySearchApi getInstance()
    {
        return instance;
    }

    public FuzzySearchApi(String serviceName)
    {
        super(serviceName);
    }

    @Override
    public int getVersion()
    {
        return 2;
    }

    public GsonRequest<SiteSearchResponse> buildRequest(String query, String filter)
    {
        GsonRequest<SiteSearchResponse> request =
            createRequest((Login.getInstance().isLoggedIn() ? "app_authed_autocomplete" : "app_autocomplete"),
                SiteSearchResponse.class);
        FanRequestSigner signer = FanRequestSigner.getInstance();

        Params params = request.useGetParams();
        params.put("q", query);
        params.put("filter", filter);
        params.put("param_with_locations", true);
        if(Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS)
        {
            params.put("param_hide_free", true);
        }

        signer.sign(params);
        return request;
    }
}
