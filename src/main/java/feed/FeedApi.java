/*
 * Builds signed GET requests for the feed head and for older pages. Each picks an endpoint with
 * the suffix _logged_out when no user is logged in, signs the GET parameters, and then adds the
 * story_groups cursor.
 */
package feed;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;

import auth.FanRequestSigner;

public class FeedApi extends TellaToAPI {

  /**
   * Shared instance rooted at /api/mobile.
   */
  public static FeedApi instance = new FeedApi("/api/mobile");

  public FeedApi(String siteRoot) {
    super(siteRoot);
  }

  public static FeedApi getInstance() {
    return instance;
  }

  public GsonRequest<FeedResponse> fetchFeedHead(String beforeStoryGroupTimestamp) {
    String result = "feed_head";
    String suffix;
    if (Login.getInstance().isLoggedIn()) {
      suffix = "";
    } else {
      suffix = "_logged_out";
    }

    result = result + suffix;
    GsonRequest<FeedResponse> request = createRequest(result, FeedResponse.class);
    FanRequestSigner signer = FanRequestSigner.getInstance();
    Params params = request.useGetParams();
    signer.sign(params);

    // Without a timestamp, the head request has no story_groups parameter; a logged-out call uses
    // the endpoint feed_head_logged_out.
    if (beforeStoryGroupTimestamp != null) {
      params.put("story_groups", beforeStoryGroupTimestamp);
    }
    return request;
  }

  public GsonRequest<FeedResponse> fetchFeedOlder(
    String afterStoryGroupTimeStamp,
    String afterStoryTimestamp
  ) {
    String result = "feed_older";
    String suffix;
    if (Login.getInstance().isLoggedIn()) {
      suffix = "";
    } else {
      suffix = "_logged_out";
    }

    result = result + suffix;
    GsonRequest<FeedResponse> request = createRequest(result, FeedResponse.class);
    FanRequestSigner signer = FanRequestSigner.getInstance();
    Params params = request.useGetParams();
    signer.sign(params);

    // The cursor is both timestamps joined by a colon, so 100 and 7 give 100:7; a null argument
    // appears as the text null.
    params.put("story_groups", afterStoryGroupTimeStamp + ":" + afterStoryTimestamp);
    return request;
  }
}
