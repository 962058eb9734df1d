/*
 * Models a genre customization of the Discover experience, stored under genre_* JSON keys. The
 * base class reads and writes type, id, order and the deleted flag through the key getters here,
 * and this class adds the display name and the normalized name. Its selector value is the
 * normalized name, and fromJSON builds one item per array element, in array order.
 */
package com.mivevex.android.model.discover;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of {@link DiscoverCustomItem} for the Genre type of Discover custom item.
 */
public class DiscoverCustomGenre extends DiscoverCustomItem {

  private static final String JSON_KEY_TYPE = "genre_type";
  private static final String JSON_KEY_ID = "genre_id";
  private static final String JSON_KEY_NAME = "genre_name";
  private static final String JSON_KEY_NORM_NAME = "genre_norm_name";

  private final String mNormName;
  private final String mName;

  /**
   * With no id, the base no-argument constructor gives id -1 and type CUSTOM.
   */
  public DiscoverCustomGenre(String normName, String name) {
    mNormName = normName;
    mName = name;
  }

  public DiscoverCustomGenre(long id, String normName, String name) {
    super(id);
    this.mNormName = normName;
    this.mName = name;
  }

  /**
   * super(json) calls the overridden key getters before this object's fields are set, which works
   * because they return static constants. Keys that are missing leave both names as empty strings.
   */
  public DiscoverCustomGenre(JSONObject json) {
    super(json);
    mNormName = json.optString(getNormNameJSONKey());
    mName = json.optString(getNameJSONKey());
  }

  public String getName() {
    // toJSON writes this lowercased value, so "Hip Hop" is stored as "hip hop" on the next round
    // trip; a null name throws NullPointerException here.
    return mName.toLowerCase();
  }

  public String getNormName() {
    return mNormName;
  }

  @Override
  public String getSelectorValue() {
    return getNormName();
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

  public static List<DiscoverCustomItem> fromJSON(JSONArray json) {
    List<DiscoverCustomItem> list = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject item = json.optJSONObject(i);
      list.add(new DiscoverCustomGenre(item));
    }
    return list;
  }
}
