/*
 * An unchecked error whose message is the rejected banner's JSON text.
 */
package com.mivevex.android.support.exception;

import org.json.JSONObject;

public class BannerParseException extends RuntimeException {
   public BannerParseException(JSONObject bannerJson) {
      super(bannerJson.toString());
   }
}
