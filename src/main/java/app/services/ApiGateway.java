/*
 * Keeps the API passed to its constructor in a final field.
 */
package app.services;

import com.mivevex.shared.network.API;

public class ApiGateway {
  public final API api;

  public ApiGateway(API api) {
    this.api = api;
  }
}
