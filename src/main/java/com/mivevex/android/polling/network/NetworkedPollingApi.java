/*
 * Sends the new-counts request for a set of story groups. It picks the endpoint and auth from the
 * login state and sends a JSON body. The body holds the groups, an optional followers timestamp,
 * collection sync state when there is any, and impersonation data. It then returns the promise of
 * the parsed response.
 */
package com.mivevex.android.polling.network;

import android.support.annotation.Nullable;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.network.API;
import com.mivevex.android.network.AsyncGsonRequest;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.polling.data.NewCountsResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.GsonRequest;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkedPollingApi implements PollingApi {

   public static final String API_PATH = "/api/mobile/21/";

   private final API mParent = Apis.root();

   @Override
   public Promise<NewCountsResponse> getNewCounts(Collection<StoryGroup> feedIdentifier, @Nullable Long followersSince) {
      // The login state chooses both the path suffix and the boolean passed to the request
      // builder.
      GsonRequest<NewCountsResponse> req = mParent.createStandardGsonRequest(
          NewCountsResponse.class,
          API_PATH + (LoginController.loggedIn() ? "newness" : "newness_logged_out"),
          LoginController.loggedIn());

      JSONObject params = new JSONObject();
      try {
         params.put("story_groups", StoryGroup.toString(feedIdentifier));
         // followers_since is sent only when the caller supplies one; null leaves the key out.
         if (followersSince != null) {
            params.put("followers_since", followersSince.longValue());
         }

         // last_sync_date is only sent together with a collection token
         long lastSyncDate = Controllers.collectionSync().getLastSyncDate();
         CollectionToken collectionToken = Controllers.collectionSync().getCollectionToken();
         // -1 means no sync date is recorded.
         if (lastSyncDate != -1 && collectionToken != null) {
            // Converts milliseconds to seconds, e.g. 1712345678901 becomes 1712345678.
            params.put("last_sync_date", lastSyncDate / 1000);
            params.put("collection_token", collectionToken.getTokenString());
         }

         mParent.maybeIncludeImpersonation(params);
      } catch (JSONException e) {
         // JSONException is rethrown unchecked, so callers never see a checked exception from
         // building the body.
         throw new RuntimeException(e);
      }

      req.sendJsonParams(params);

      // The promise settles after the request completes asynchronously.
      return AsyncGsonRequest.execute(req);
   }
}
