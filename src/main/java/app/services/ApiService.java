/*
 * Wraps one API instance, fixed when it is constructed.
 */
package app.services;

import com.mivevex.shared.network.API;

public class ApiService {
  public final API api;

  public ApiService(API api) {
    this.api = api;
  }
}
