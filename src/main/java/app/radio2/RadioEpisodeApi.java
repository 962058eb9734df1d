/*
 * Builds requests for the radio endpoint given to the constructor: one for a single episode's
 * details by id and one for a page of episodes by limit and offset. Each request sends its
 * parameters as a Gson-encoded POST map. The shared default instance targets /api/bcweekly.
 */
package app.radio2;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.radio.data.RadioEpisodeList;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class RadioEpisodeApi extends TellaToAPI  {

  public static final RadioEpisodeApi DEFAULT = new RadioEpisodeApi("/api/bcweekly");
  
  public RadioEpisodeApi(String endpoint) {
    super(endpoint);
  }
  
  public static RadioEpisodeApi getDefault() {
    return DEFAULT;
  }
  
  /**
   * The id is sent under the key "id"; RadioController runs the returned request with call().
   */
  public GsonRequest<RadioEpisodeDetails> getEpisodeDetails(long episodeId) {
    GsonRequest<RadioEpisodeDetails> request = createRequest("get", RadioEpisodeDetails.class);
    
    Map<String, Object> params = new HashMap<>();
    params.put("id", episodeId);
    request.usePostGsonParams(params);
    
    return request;
  }
  
  /**
   * Both values are sent as integers under "limit" and "offset".
   */
  public GsonRequest<RadioEpisodeList> getEpisodeList(int limit, int offset) {
    GsonRequest<RadioEpisodeList> request = createRequest("list", RadioEpisodeList.class);

    Map<String, Object> params = new HashMap<>();
    params.put("limit", limit);
    params.put("offset", offset);
    request.usePostGsonParams(params);

    return request;
  }

  @Override
  public int getVersion() {
    return 4;
  }
}
