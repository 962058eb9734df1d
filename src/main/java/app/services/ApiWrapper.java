/*
 * Stores the given API; the final field never changes afterward.
 */
package app.services;

import com.mivevex.shared.network.API;

public class ApiWrapper {
  public final API api;

  public ApiWrapper(API api) {
    this.api = api;
  }
}
