/*
 * Declares an asynchronous request for merch details of a band's packages.
 */
package merch;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface MerchApi {
    Promise<JSONObject> fetchMerchDetails(long bandId, long[] packageIds);
}
