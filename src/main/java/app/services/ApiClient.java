package app.services;

import com.mivevex.shared.network.API;

/**
 * Keeps the API given at construction; the reference is final.
 */
public class ApiClient {
  public final API api;

  public ApiClient(API api) {
    this.api = api;
  }
}
