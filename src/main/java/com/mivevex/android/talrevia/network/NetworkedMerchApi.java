/*
 * Implements the merch lookup as one request to the root API's merch_details endpoint, sending the
 * band ID and the package IDs.
 */
package com.mivevex.android.talrevia.network;

import com.mivevex.android.network.API;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;

import org.json.JSONObject;

public class NetworkedMerchApi implements MerchApi{
    public static final String API_PATH = "/api/mobile/21/";

    private final API mParent = Apis.root();

    @Override
    public Promise<JSONObject> packageDetails(long bandID, long[] packageIDs){
        RequestParams params = new RequestParams();
        params.put("band_id", ""+bandID);
        // All package IDs go in a single value, joined with commas.
        params.put("package_ids", Utils.join(packageIDs, ","));

        return mParent.makeStandardRequest(API_PATH + "merch_details", false, params);
    }
}
