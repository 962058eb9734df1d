/*
 * Singleton TellaToAPI client for the "/api/mobile" root, built once in a static initializer.
 */
package discover;

import com.mivevex.tellato.TellaToAPI;

public class MobileApi extends TellaToAPI {

  public static MobileApi instance;

  static {
    instance = new MobileApi("/api/mobile");
  }

  public static MobileApi getInstance() {
    return instance;
  }

  public MobileApi(String urlEndpoint) {
    super(urlEndpoint);
  }
}
