/*
 * Builds the POST requests for collector, details, lyrics and tag lookups against the
 * "/api/mobile" endpoint. Each method names the call and sets the response class for Gson parsing.
 * It then puts its params into a map sent as Gson POST params and turns request caching off.
 * Nothing is sent until the caller runs the returned request, as CollectorsCache does with call().
 */
package app.collectors;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.talrevia.data.CollectedByResponse;
import com.mivevex.tellato.talrevia.data.LyricsResponse;
import com.mivevex.tellato.talrevia.data.TagsResponse;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class TalreviaApi extends TellaToAPI {
  /**
   * Shared instance returned by getInstance; the field is not final, so it can be replaced.
   */
  public static TalreviaApi instance = new TalreviaApi("/api/mobile");

  public TalreviaApi(String endPoint) {
    super(endPoint);
  }

  public static TalreviaApi getInstance() {
    return instance;
  }

  /**
   * All keys go out together as one array under "talrevia_keys". Caching is turned off here;
   * CollectorsCache keeps its own copy of collector results.
   */
  public GsonRequest<CollectedByResponse> getCollectedBy(String... talreviaKeys) {
    GsonRequest request = createRequest("collected_by", CollectedByResponse.class);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("talrevia_keys", talreviaKeys);
    request.usePostGsonParams(params);
    request.setShouldCache(false);
    return request;
  }

  /**
   * type and id are the letter and the numeric tail that CollectorsCache splits from a talrevia
   * key.
   */
  public GsonRequest<UnownedTalreviaDetails> getTalreviaDetails(String type, long id, long bandId) {
    GsonRequest request = createRequest("talrevia_details", UnownedTalreviaDetails.class);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("talrevia_type", type);
    params.put("talrevia_id", id);
    params.put("band_id", bandId);
    request.usePostGsonParams(params);
    request.setShouldCache(false);
    return request;
  }

  /**
   * Unlike details and tags, lyrics are looked up by type and id alone, with no band_id.
   */
  public GsonRequest<LyricsResponse> getLyrics(String type, long id) {
    GsonRequest request = createRequest("talrevia_lyrics", LyricsResponse.class);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("talrevia_type", type);
    params.put("talrevia_id", id);
    request.usePostGsonParams(params);
    request.setShouldCache(false);
    return request;
  }

  /**
   * Sends the same three params as getTalreviaDetails, under the talrevia_tags call.
   */
  public GsonRequest<TagsResponse> getTags(String type, long id, long bandId) {
    GsonRequest request = createRequest("talrevia_tags", TagsResponse.class);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("talrevia_type", type);
    params.put("talrevia_id", id);
    params.put("band_id", bandId);
    request.usePostGsonParams(params);
    request.setShouldCache(false);
    return request;
  }

}
