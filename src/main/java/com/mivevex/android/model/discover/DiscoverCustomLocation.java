/*
 * Models a geolocation customization of Discover, stored under location_* keys with the id under
 * geoname_id. The base class reads and writes type, id, order and deleted through these key
 * getters, and this class holds the display name and the normalized name. Selectors use the
 * numeric id rather than a name.
 */
package com.mivevex.android.model.discover;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geolocation implementation of the {@link DiscoverCustomItem} class.
 */
public class DiscoverCustomLocation extends DiscoverCustomItem {

  private static final String JSON_KEY_TYPE = "location_type";
  private static final String JSON_KEY_ID = "geoname_id";
  private static final String JSON_KEY_NAME = "location_name";
  private static final String JSON_KEY_NORM_NAME = "location_norm_name";

  private final String mName;
  private final String mNormName;

  /**
   * super(json) runs first and calls the key getters, which depend only on static constants, so
   * they are usable before mName and mNormName are assigned.
   */
  public DiscoverCustomLocation(JSONObject json) {
    super(json);
    mName = json.optString(getNameJSONKey());
    mNormName = json.optString(getNormNameJSONKey());
  }

  /**
   * The geoId argument becomes the normalized name, and the base constructor sets the type to
   * CUSTOM.
   */
  public DiscoverCustomLocation(long id, String geoId, String name) {
    super(id);
    this.mName = name;
    this.mNormName = geoId;
  }

  @Override
  public String getTypeJSONKey() {
    return JSON_KEY_TYPE;
  }

  @Override
  public String getIdJSONKey() {
    return JSON_KEY_ID;
  }

  @Override
  public String getNameJSONKey() {
    return JSON_KEY_NAME;
  }

  @Override
  public String getNormNameJSONKey() {
    return JSON_KEY_NORM_NAME;
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public String getNormName() {
    return mNormName;
  }

  @Override
  public String getSelectorValue() {
    // Returns the id as decimal text, so id 42 gives "42".
    return  "" + getId();
  }

  public static List<DiscoverCustomItem> fromJSON(JSONArray json) {
    List<DiscoverCustomItem> list = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject item = json.optJSONObject(i);
      list.add(new DiscoverCustomLocation(item));
    }
    return list;
  }
}
