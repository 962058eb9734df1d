/*
 * Sends profile edits and image requests to the root API, under endpoint paths that share one
 * fixed prefix. updateBio builds a nested "facets" JSON object from the editable bio and drops the
 * response body. The two image methods wrap an upload response in JSON and parse the reply into a
 * MakeImageResponse. Suggested profile data is fetched with an empty body. Every call returns a
 * promise, and JSON building errors are rethrown unchecked.
 */
package com.mivevex.android.settings.network;

import com.mivevex.android.network.API;
import com.mivevex.android.network.AsyncGsonRequest;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.LocationItem;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.SuggestedProfileResponse;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.shared.network.GsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkedBioApi
    implements BioApi
{

  /**
   * Prefix joined to each endpoint name, e.g. "update_profile" becomes
   * "/api/mobile/21/update_profile".
   */
  public static final String API_PATH = "/api/mobile/21/";

  private final API mParent;

  public NetworkedBioApi()
  {
    mParent = Apis.root();
  }

  @Override
  public Promise<Void> updateBio(EditableBio editableBio)
  {
    LocationItem location = editableBio.getLocation();

    JSONObject requestParams = new JSONObject();

    try {
      JSONObject facets = new JSONObject();
      facets.put("name", editableBio.getName());
      facets.put("bio", editableBio.getBio());
      facets.put("website_url", editableBio.getWebsite());

      // With a null location the key is left out, not sent empty.
      if (location != null) {
        facets.put("location", location.toString());
      }

      // A positive precanned id wins; otherwise a custom upload's id and hash are sent; otherwise
      // banner_id 0 is sent only when the bio's banner id is 0, and no banner key is sent at all
      // in any other case. Example: a precanned id of 3 plus an upload sends only banner_id 3.
      if (editableBio.getPrecannedBannerIdentifier() > 0) {
        facets.put("banner_id", editableBio.getPrecannedBannerIdentifier());
      } else if (editableBio.getBannerUploadResponse() != null) {
        facets.put("custom_banner_image_id", editableBio.getBannerUploadResponse().getImageId());
        facets.put("custom_banner_image_hash", editableBio.getBannerUploadResponse().getImageHash());
      } else if (editableBio.getBannerId() == 0) {
        facets.put("banner_id", 0);
      }

      // Image fields are sent only when a new profile image was uploaded.
      if (editableBio.getImageUploadResponse() != null) {
        facets.put("image_id", editableBio.getImageUploadResponse().getImageId());
        facets.put("image_hash", editableBio.getImageUploadResponse().getImageHash());
      }

      requestParams.put("facets", facets);
    } catch (JSONException e) {
      // Wrapped so the method needs no checked exception; the request is never sent.
      throw new RuntimeException(e);
    }

    // The transform maps any successful JSON reply to null, so callers learn only that the update
    // finished.
    return mParent.makeStandardRequest(API_PATH + "update_profile", true, requestParams)
        .transform(new Promise.ResultTransformer<JSONObject, Void>() {
          @Override
          public Void transform(JSONObject data)
          {
            return null;
          }
        });
  }

  @Override
  public Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse uploadResponse)
  {
    GsonRequest<MakeImageResponse> profileImageRequest = mParent.createStandardGsonRequest(
        MakeImageResponse.class,
        API_PATH + "make_profile_image",
        true);

    JSONObject params = new JSONObject();
    try {
      // The whole upload response is nested under one key for the server to turn into an image.
      params.put("upload_response", uploadResponse.toJSONObject());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    profileImageRequest.sendJsonParams(params);

    return AsyncGsonRequest.execute(profileImageRequest);
  }

  @Override
  public Promise<MakeImageResponse> makeBannerImage(BitmapUploadResponse uploadResponse)
  {
    GsonRequest<MakeImageResponse> bannerImageRequest = mParent.createStandardGsonRequest(
        MakeImageResponse.class,
        API_PATH + "make_custom_banner_image",
        true);

    JSONObject params = new JSONObject();
    try {
      params.put("upload_response", uploadResponse.toJSONObject());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    bannerImageRequest.sendJsonParams(params);

    return AsyncGsonRequest.execute(bannerImageRequest);
  }

  @Override
  public Promise<SuggestedProfileResponse> getSuggestedProfileData()
  {
    GsonRequest<SuggestedProfileResponse> profileRequest = mParent.createStandardGsonRequest(
        SuggestedProfileResponse.class,
        API_PATH + "suggest_profile_data",
        true);

    // A bare Object has no fields, so the request body carries no parameters.
    profileRequest.sendGsonParams(new Object());
    return AsyncGsonRequest.execute(profileRequest);
  }
}
