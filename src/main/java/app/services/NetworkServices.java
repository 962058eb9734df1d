/*
 * Bundles the service objects built over one API and hands out a shared bundle. getInstance
 * rebuilds the whole bundle whenever API.getInstance() returns a different object from the one the
 * current bundle holds. Every member therefore follows a switched API together.
 */
package app.services;

import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.API;

public class NetworkServices {
  public static NetworkServices instance;
  public final API api;
  public final SyncModule syncModule;
  public final ApiWrapper apiWrapper;
  public final SettingsModule settingsModule;
  public final ApiAccessor apiAccessor;
  public final ApiService apiService;
  public final ApiClient apiClient;
  public final ApiAccessor artistAppApi;
  public final ApiGateway apiGateway;

  public NetworkServices(API api) {
    this.api = api;
    syncModule = new SyncModule(api);
    apiWrapper = new ApiWrapper(api);
    settingsModule = new SettingsModule(api);
    apiAccessor = new ApiAccessor(api);
    apiService = new ApiService(api);
    apiClient = new ApiClient(api);
    artistAppApi = new ApiAccessor(api);
    apiGateway = new ApiGateway(api);
  }

  public static synchronized NetworkServices getInstance() {
    // Compared by identity, not by equals.
    if (instance == null || instance.api != API.getInstance()) {
      instance = new NetworkServices(API.getInstance());
    }
    return instance;
  }

  /**
   * Goes through getInstance, so it also returns the fresh module after a switch.
   */
  public static SyncModule getSyncModule() {
    return getInstance().syncModule;
  }
}
