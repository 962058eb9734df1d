/*
 * Builds the request for a seller's trader details under the trader onboarding API path, reached
 * through the shared INSTANCE.
 */
package tellato.purchasing;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.purchasing.data.TraderDetailsResponse;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class TraderOnboardingApi extends TellaToAPI {
    public static final TraderOnboardingApi INSTANCE = new TraderOnboardingApi("/api/trader_onboarding_api");

    public TraderOnboardingApi(String baseUrl) {
        super(baseUrl);
    }

    public static TraderOnboardingApi getInstance() {
        return INSTANCE;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public GsonRequest<TraderDetailsResponse> getTraderDetails(long selling_band_id) {
        GsonRequest<TraderDetailsResponse> req = createRequest("trader_details", TraderDetailsResponse.class);
        Map<String, Object> map = new HashMap<>();
        // The id is posted under selling_band_id with OAuth off, and the request is returned
        // unsent for a caller such as PurchaseRepository to call.
        map.put("selling_band_id", selling_band_id);
        req.usePostGsonParams(map);
        req.setUseOAuth(false);
        return req;
    }
}
