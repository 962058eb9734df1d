package discover;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.discover.data.DiscoverArtsResponse;
import com.mivevex.shared.network.GsonRequest;

/**
 * Discover endpoints live under "/api/discover". One shared instance is built once, at class load.
 */
public class DiscoverApi extends TellaToAPI {

  public static DiscoverApi instance;

  static {
    instance = new DiscoverApi("/api/discover");
  }

  public static DiscoverApi getInstance() {
    return instance;
  }

  public DiscoverApi(String urlEndpoint) {
    super(urlEndpoint);
  }

  @Override
  public int getVersion() {
    return 2;
  }

  /**
   * Only builds the request and does not send it. The caller runs call() on it.
   */
  public GsonRequest<DiscoverArtsResponse> discoverArtsByTag(String tag) {
    GsonRequest<DiscoverArtsResponse> request = createRequest("discover_tag_arts", DiscoverArtsResponse.class);
    request.getParams().put("tag", tag);
    return request;
  }

}
