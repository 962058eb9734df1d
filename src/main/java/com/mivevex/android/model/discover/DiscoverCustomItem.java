package com.mivevex.android.model.discover;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base abstract class for an item that represents a customization against the Discover experience, such as a genre
 * or a location. Each item carries a type, an id, an order and a deleted flag; subclasses supply the JSON keys and
 * the names.
 */
public abstract class DiscoverCustomItem implements Comparable<DiscoverCustomItem> {

  /**
   * The key getters are called from the JSON constructor before subclass fields exist, so
   * overrides must return constants.
   */
  public abstract String getTypeJSONKey();

  public abstract String getIdJSONKey();

  public abstract String getNameJSONKey();

  public abstract String getNormNameJSONKey();

  // for display
  public abstract String getName();

  // unique name identified, e.g "hip-hop-rap"
  public abstract String getNormName();

  // this returns the value that the front-end uses to make selector calls
  public abstract String getSelectorValue();

  private final DiscoverCustomItem.Type mType;
  private int mOrder;
  private final long mId;
  private boolean mIsDeleted;

  // newly created item (has no id).
  public DiscoverCustomItem() {
    mType = Type.CUSTOM;
    // -1 marks an item the server has not assigned an id yet.
    mId = -1;
  }

  // newly created item (has already been assigned an id).
  public DiscoverCustomItem(long id) {
    mType = Type.CUSTOM;
    mId = id;
  }

  // item based on JSON from our server.
  public DiscoverCustomItem(JSONObject json) {
    // Any value other than "c", including a missing key, becomes PRECANNED; a missing id reads as
    // 0.
    mType = Type.valueOfJSON(json.optString(getTypeJSONKey()));
    mId = json.optLong(getIdJSONKey());
    mOrder = json.optInt("order");
    // A JSON null or a missing "deleted" both mean not deleted.
    mIsDeleted = json.isNull("deleted") ? false :
                 json.optBoolean("deleted");
  }

  public void setDeleted(boolean isDeleted) {
    mIsDeleted = isDeleted;
  }

  public boolean isDeleted() {
    return mIsDeleted;
  }

  public int getOrder() {
    return mOrder;
  }

  public void setOrder(int order) {
    mOrder = order;
  }

  public long getId() {
    return mId;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("order", getOrder());
      json.put(getTypeJSONKey(), getType().getValue());
      json.put(getIdJSONKey(), getId());
      json.put(getNameJSONKey(), getName());
      json.put(getNormNameJSONKey(), getNormName());

      // in the case of preset items, we never "delete", we only use order = -1 to separate them
      // visually from the ones that actually matter.
      if (mType == Type.CUSTOM) {
        json.put("deleted", isDeleted());
      } else {
        // Read back, such an item has order -1 and deleted false, so getItemsForDisplay hides it
        // by order alone.
        if (isDeleted()) {
          json.put("order", -1);
        }
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }

  public DiscoverCustomItem.Type getType() {
    return mType;
  }

  @Override
  public int compareTo(DiscoverCustomItem rhs) {
    // Only order is compared, so items with equal order return 0 even when equals is false;
    // Collections.sort is stable and keeps their input order.
    if (this.getOrder() < rhs.getOrder()) {
      return -1;
    } else if (this.getOrder() > rhs.getOrder()) {
      return 1;
    }

    return 0;
  }

  public enum Type {
    PRECANNED("p"),
    CUSTOM("c");
    private final String mTypeValue;

    Type(String typeValue) {
      mTypeValue = typeValue;
    }

    public String getValue() {
      return mTypeValue;
    }

    @Override
    public String toString() {
      return getValue();
    }

    public static Type valueOfJSON(String json) {
      return "c".equals(json) ? CUSTOM : PRECANNED;
    }
  }

  @Override
  public boolean equals(Object to) {
    if (to != null && to instanceof DiscoverCustomItem) {
      DiscoverCustomItem item = (DiscoverCustomItem) to;
      // Identity is id plus type, so two new CUSTOM items, both with id -1, are equal.
      return item.getId() == this.getId() && item.getType() == this.getType();
    }

    return super.equals(to);
  }

  @Override
  public int hashCode() {
    long id = getId();
    return 31 * (int) (id ^ (id >>> 32)) + getType().hashCode();
  }

  public static JSONArray toJSON(Collection<DiscoverCustomItem> items) {
    JSONArray arr = new JSONArray();
    for (DiscoverCustomItem item : items) {
      arr.put(item.toJSON());
    }
    return arr;
  }

  /**
   * Returns a new list: empty for null input, otherwise only items with order 0 or more, sorted
   * ascending by order. The input collection is only read.
   */
  public static List<DiscoverCustomItem> getItemsForDisplay(Collection<DiscoverCustomItem> fromDb) {
    List<DiscoverCustomItem> items;
    if (fromDb == null) {
      items = new ArrayList<>();
    } else {
      items = new ArrayList<>(fromDb.size());
      for (DiscoverCustomItem item : fromDb) {
        if (item.getOrder() >= 0) {
          items.add(item);
        }
      }
      Collections.sort(items);
    }
    return items;
  }
}
