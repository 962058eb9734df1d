/*
 * Sends profile edits and image registrations as JSON POSTs through the session ApiClient obtained
 * at construction. updateProfile flattens an EditableBio into a facets object and drops the reply.
 * The two image calls wrap an upload response and parse the reply into MakeImageResponse. In each
 * method a JSONException raised while building the body is rethrown as a RuntimeException.
 */
package profile.api;

import api.Apis;

import app.services.ApiClient;
import app.network.GsonRequests;

import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.GsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileApiImpl implements ProfileApi {
    public final ApiClient requests;

    public ProfileApiImpl() {
        this.requests = Apis.getSessionApi();
    }

    @Override
    public Promise<Void> updateProfile(EditableBio bio) {
        LocationItem location = bio.getLocation();

        JSONObject requestData = new JSONObject();
        try {
            JSONObject facets = new JSONObject();
            // A null name, bio or website is sent as an empty string, so these three keys are
            // always present.
            facets.put("name", bio.getName() != null ? bio.getName() : "");
            facets.put("bio", bio.getBio() != null ? bio.getBio() : "");
            facets.put("website_url", bio.getWebsite() != null ? bio.getWebsite() : "");

            if (location != null) {
                facets.put("location", location.toString());
            }
            // The banner is chosen by precedence: a positive precanned id wins, then a custom
            // upload's id and hash, then an explicit banner_id of 0 when getBannerId() is 0; in
            // any other case no banner key is sent. For example, precanned id 3 together with an
            // upload sends only banner_id 3.
            if (bio.getPrecannedBannerIdentifier() > 0) {
                facets.put("banner_id", bio.getPrecannedBannerIdentifier());
            } else if (bio.getBannerUploadResponse() != null) {
                facets.put("custom_banner_image_id", bio.getBannerUploadResponse().getImageId());
                facets.put("custom_banner_image_hash", bio.getBannerUploadResponse().getImageHash());
            } else if (bio.getBannerId() == 0) {
                facets.put("banner_id", 0);
            }

            // Image keys are added only when a new profile image upload exists.
            if (bio.getImageUploadResponse() != null) {
                facets.put("image_id", bio.getImageUploadResponse().getImageId());
                facets.put("image_hash", bio.getImageUploadResponse().getImageHash());
            }

            requestData.put("facets", facets);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The reply JSON is discarded, so callers learn only whether the request succeeded or
        // failed.
        return requests.postJson("/api/mobile/24/update_profile", true, requestData).map(new Promise.Transformer<JSONObject, Void>() {
            @Override
            public Void transform(JSONObject data) {
                return null;
            }
        });
    }

    @Override
    public Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse response) {
        // The Gson request parses the reply into MakeImageResponse, and the request body nests the
        // upload response under upload_response.
        GsonRequest<MakeImageResponse> request = requests.createGsonRequest(MakeImageResponse.class,"/api/mobile/24/make_profile_image", true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("upload_response", response.toJSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        request.usePostJsonParams(requestData);

        return GsonRequests.execute(request);
    }

    @Override
    public Promise<MakeImageResponse> makeCustomBannerImage(BitmapUploadResponse response) {
        // Follows the same steps as makeProfileImage, aimed at the custom banner endpoint.
        GsonRequest<MakeImageResponse> request = requests.createGsonRequest(MakeImageResponse.class, "/api/mobile/24/make_custom_banner_image", true);

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("upload_response", response.toJSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        request.usePostJsonParams(requestData);

        return GsonRequests.execute(request);
    }
}
