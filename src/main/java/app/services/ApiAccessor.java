/*
 * Holds the API instance it is given; the field never changes.
 */
package app.services;

import com.mivevex.shared.network.API;

public class ApiAccessor {
  public final API api;

  public ApiAccessor(API api) {
    this.api = api;
  }
}
