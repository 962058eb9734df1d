package com.mivevex.shared.network;

/**
 * Implementations change the given params in place. Nothing is returned.
 */
public interface ParamsModifier {
  /**
   * Allows changing the parameters of a request.
   */
  void onModifyParams(HttpRequest.Params params);
}
