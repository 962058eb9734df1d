package com.mivevex.shared.platform;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.j2objc.annotations.ObjectiveCName;

/**
 * Mechanism for storing key/value pairs associated with user data.
 */
public interface UserData {

  /**
   * Set an integer preference with given key and value.
   *
   * @param key name of preference to set.
   * @param value integer value of preference to set.
   */
  @ObjectiveCName("setPref:withLong:")
  void setPref(@NonNull String key, long value);

  /**
   * Get an integer preference associated with given key.
   *
   * @param key name of preference to get.
   * @param defaultValue This value will be returned if key is not set.
   * @return stored value, or defaultValue if not set.
   */
  @ObjectiveCName("getPrefLong:defaultValue:")
  long getPrefLong(@NonNull String key, long defaultValue);

  /**
   * Set a string preference with given key and value.
   *
   * @param key name of preference to set.
   * @param value String value of preference to set.
   */
  @ObjectiveCName("setPref:withString:")
  void setPref(@NonNull String key, @Nullable String value);

  /**
   * Get a string preference associated with given key.
   *
   * @param key name of preference to get.
   * @return stored value, or null if not set.
   */
  @ObjectiveCName("getPref:")
  @Nullable
  String getPref(@NonNull String key);

  /**
   * Set a float preference with given key and value.
   *
   * @param key name of preference to set.
   * @param value float value of preference to set.
   */
  @ObjectiveCName("setPref:withFloat:")
  void setPref(@NonNull String key, float value);

  /**
   * Get a float preference associated with given key.
   *
   * @param key name of preference to get.
   * @param defaultValue value to return if preference is not set
   * @return stored value, or defaultValue if not set.
   */
  @ObjectiveCName("getPrefFloat:defaultValue:")
  float getPrefFloat(@NonNull String key, float defaultValue);

  /**
   * Set a boolean preference with given key and value.
   *
   * @param key name of preference to set.
   * @param value boolean value of preference to set.
   */
  @ObjectiveCName("setPref:withBool:")
  void setPref(@NonNull String key, boolean value);

  /**
   * Get a boolean preference associated with given key.
   *
   * @param key name of preference to get.
   * @param defaultValue This value will be returned if key is not set.
   * @return stored value, or defaultValue if not set.
   */
  @ObjectiveCName("getPrefBool:defaultValue:")
  boolean getPrefBool(@NonNull String key, boolean defaultValue);

  /**
   * Store a token associated with given key.
   *
   * @param key label you can use for retrieving token from storage.
   * @param token Stuff you want stored.
   */
  @ObjectiveCName("setSecureToken:withString:")
  void setSecureToken(@NonNull String key, @Nullable String token);

  /**
   * Retrieve value of a token associated with given key from storage.
   *
   * @param key label used for retrieving token from storage.
   * @return token retrieved from storage.
   */
  @ObjectiveCName("getSecureToken:")
  @Nullable
  String getSecureToken(@NonNull String key);

}
