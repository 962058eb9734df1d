/*
 * Builds signed POST requests for collection endpoints under a shared base path and returns them
 * unsent as GsonRequest objects for the caller to queue. In each method the JSON body is set first
 * and the request is then signed through the FanRequestSigner singleton.
 */
package app.collection.state;

import androidx.annotation.Nullable;

import app.download.ErrorResponse;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.collection.data.CollectionTrackURLsResponse;
import com.mivevex.tellato.collection.data.CollectionUpdateRequestData;
import com.mivevex.tellato.collection.data.CollectionUpdateWhyFaveRequestData;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.List;

import auth.FanRequestSigner;

/**
*
* Constructs signed requests for collection data
*
*/
public class CollectionApi extends TellaToAPI {
    /**
     * Shared instance with the mobile base path; getInstance returns this object, while the public
     * constructor still allows instances with other paths.
     */
    public static final CollectionApi instance = new CollectionApi("/api/mobile");

    public static CollectionApi getInstance() {
        return instance;
    }

    public CollectionApi(String baseUrl) {
        super(baseUrl);
    }

    public GsonRequest<CollectionTrackURLsResponse> getTrackUrls(List<Long> trackIds) {
        // The same map becomes the POST body and is also handed to the signer through addParams
        // before sign; the other two methods skip addParams.
        GsonRequest<CollectionTrackURLsResponse> request = createRequest("collection_track_urls", CollectionTrackURLsResponse.class);

        HashMap<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("track_ids", trackIds);

        request.usePostGsonParams(jsonParams);

        FanRequestSigner signer = FanRequestSigner.getInstance();
        signer.addParams(jsonParams);
        signer.sign(request);

        return request;
    }

    public GsonRequest<ErrorResponse> updateCollection(String token, long itemId, boolean isPurchased, long date) {
        // The reply is parsed as an ErrorResponse rather than as collection data.
        GsonRequest<ErrorResponse> request = createRequest("collection_update", ErrorResponse.class);

        request.usePostGsonParams(new CollectionUpdateRequestData(token, itemId, isPurchased, date));

        FanRequestSigner.getInstance().sign(request);

        return request;
    }

    public GsonRequest<ErrorResponse> syncSupporterDetails(String token, long itemId, String deets, @Nullable Long pfId) {
        GsonRequest<ErrorResponse> request = createRequest("sync_supporter_deets", ErrorResponse.class);

        // current time in seconds, plus one second
        long utcSeconds = System.currentTimeMillis() / 1000 + 1;

        // pfId may be null, as the annotation allows, and is passed into the request data as
        // given.
        request.usePostGsonParams(new CollectionUpdateWhyFaveRequestData(token, itemId, deets, pfId, utcSeconds));

        FanRequestSigner.getInstance().sign(request);

        return request;
    }
}
