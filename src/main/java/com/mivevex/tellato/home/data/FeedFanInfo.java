/*
 * Describes a fan referenced by feed data, and makes sure that when Gson reads a JSON object keyed
 * by fan id into a Map<Long, FeedFanInfo>, each value takes its id from its key. Loading the class
 * registers MapAdapterFactory with BCGson. The factory wraps Gson's default map adapter in
 * Adapter, which hands all parsing and writing to that default adapter and then copies each key
 * into its value's id. Equality and hashing use the id alone.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.HashUtils;
import com.mivevex.shared.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeedFanInfo {

  /** After deserializing a map of id => FeedFanInfo, sets each FeedFanInfo's id
   * from its key in the map.
   */
  private static class Adapter extends TypeAdapter<Map<Long, FeedFanInfo>> {

    private final TypeAdapter<Map<Long, FeedFanInfo>> mDelegateAdapter;

    Adapter(TypeAdapter<Map<Long, FeedFanInfo>> delegateAdapter) {
      mDelegateAdapter = delegateAdapter;
    }

    @Override
    public void write(JsonWriter out, Map<Long, FeedFanInfo> value) throws IOException {
      if (null == value) {
        out.nullValue();
        return;
      }

      mDelegateAdapter.write(out, value);
    }

    @Override
    public Map<Long, FeedFanInfo> read(JsonReader in) throws IOException {
      // The default map adapter does all the parsing. The loop afterwards overwrites each value's
      // id with its key, so the key wins over any "fan_id" inside the object.
      Map<Long, FeedFanInfo> result = mDelegateAdapter.read(in);
      if (null == result) {
        return null;
      }

      for (Map.Entry<Long, FeedFanInfo> entry : result.entrySet()) {
        // Set id using map's key.
        FeedFanInfo fanInfo = entry.getValue();
        fanInfo.mId = entry.getKey();
      }

      return result;
    }
  }

  static {
    // Add the adapter, registering only when this class is loaded.
    BCGson.registerTypeAdapterFactory(new MapAdapterFactory());
  }

  @SerializedName("fan_id")
  private long mId;
  private String mUsername;
  private String mName;
  private Long mImageId;
  private int mFavGenreId;
  private Long mBannerImageId;
  private String mLocation;
  private int mFollowsInCommon;
  private int mNumItemsInCommon;
  private long[] mCollectionData;

  FeedFanInfo() {}

  public long getId() {
    return mId;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getName() {
    return mName;
  }

  public String getDisplayName() {
    if (StringUtils.isEmpty(getName())) {
      return getUsername();
    }
    return getName();
  }

  public long getImageId() {
    // A missing image id is reported as -1 rather than null.
    return (mImageId == null) ? -1 : mImageId;
  }

  public int getFavGenreId() {
    return mFavGenreId;
  }

  public Long getBannerImageId() {
    return mBannerImageId;
  }

  public String getLocation() {
    return mLocation;
  }

  public int getFollowsInCommon() {
    return mFollowsInCommon;
  }

  public int getNumItemsInCommon() {
    return mNumItemsInCommon;
  }

  /**
   * When excludeImageId is absent, this returns the stored array itself, so callers share it.
   * Otherwise it returns a new array with every occurrence of that id removed. For [5, 7, 5, 9]
   * excluding 5, the first loop finds a match, the second fills [7, 9, 0] with newArrayIndex 2,
   * and copyOf trims the result to [7, 9].
   */
  public long[] getCollectionData(long excludeImageId) {
    if (null == mCollectionData) {
      return null;
    }

    boolean excluded = false;
    for (int i = 0; i < mCollectionData.length && !excluded; i++) {
      if (mCollectionData[i] == excludeImageId) {
        excluded = true;
      }
    }

    if (excluded) {
      long[] newCollection = new long[mCollectionData.length - 1];
      int newArrayIndex = 0;
      for (int i = 0; i < mCollectionData.length; i++) {
        if (mCollectionData[i] != excludeImageId) {
          newCollection[newArrayIndex] = mCollectionData[i];
          newArrayIndex++;
        }
      }
      return Arrays.copyOf(newCollection, newArrayIndex);
    }

    return mCollectionData;
  }

  public static class MapAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // This adapter only handles a Map<Long, FeedFanInfo>.
      if (type.isAssignableFrom(new LinkedHashMap<Long, FeedFanInfo>() {}.getClass())) {
        // Wrap the default adapter.
        TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        // getDelegateAdapter skips this factory, so the wrapped adapter is Gson's usual map
        // adapter and Adapter never wraps itself.
        return (TypeAdapter<T>) new FeedFanInfo.Adapter(delegate);
      }
      // Returning null tells Gson to try other factories for every type this check rejects.
      return null;
    }
  }

  // --- Object overrides ---
  @Override
  public int hashCode() {
    return HashUtils.hash(FeedFanInfo.class, getId());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FeedFanInfo) {
      FeedFanInfo other = (FeedFanInfo)obj;
      // Compare ids only.
      if (other.getId() == getId()) {
        return true;
      }
    }
    return false;
  }
}
