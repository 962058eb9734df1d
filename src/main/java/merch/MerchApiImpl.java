/*
 * Fetches merch details for a band through the session API client. It sends the band id and the
 * package ids joined with commas as request parameters to a fixed mobile endpoint.
 */
package merch;

import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;

import org.json.JSONObject;

import api.Apis;
import app.services.ApiClient;
import app.network.PairList;

public class MerchApiImpl implements MerchApi {
    public final ApiClient client = Apis.getSessionApi();

    @Override
    public Promise<JSONObject> fetchMerchDetails(long bandId, long[] packageIds) {
        PairList params = new PairList();
        params.addPair("band_id", bandId + "");
        params.addPair("package_ids", Utils.join(packageIds, ","));

        return client.get("/api/mobile/24/merch_details", false, params);
    }
}
