/*
 * Holds one fan's entry in the feed, built by Gson or copied from a FeedFanInfo, with equality and
 * hashing by fan id only. When the class is first initialized it hands BCGson a factory whose
 * adapter lets Gson read a Long-keyed map of fans as usual and then copies each map key into that
 * fan's id. Collection art ids are kept as a long array, and getCollectionData with an id returns
 * that array without any occurrence of the id.
 */
package com.mivevex.tellato.home.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedFanInfo;
import com.mivevex.shared.util.BCGson;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import util.ObjectUtils;
import util.StringUtils;

@Deprecated
public class DeprecatedFeedFanInfo {
    static {
        // Runs once, when the class is initialized, so the factory is registered as soon as this
        // class is first used.
        BCGson.registerTypeAdapterFactory(new MapAdapterFactory());
    }

    /**
     * Stays null after Gson reading when the JSON has no collection data; the FeedFanInfo
     * constructor sets it in both of its branches.
     */
    private long[] mCollectionData;
    private String mUsername;
    private String mName;
    private Long mImageId;
    private boolean mIsMontageImage;
    private int mBannerAlign;
    private Long mBannerImageId;
    private String mLocation;
    private int mFavGenreId;
    private String mBio;

    @SerializedName("followed")
    private boolean mIsFollowed;

    private int mFollowsInCommon;
    private int mNumItemsInCommon;

    // When read through the map adapter, this value is filled in from the containing Map's key.
    @SerializedName("fan_id")
    private long mId;


    public DeprecatedFeedFanInfo() {
    }

    public DeprecatedFeedFanInfo(FeedFanInfo feedFanInfo) {
        mId = feedFanInfo.getID();
        mUsername = feedFanInfo.getUsername();
        mName = feedFanInfo.getName();
        mImageId = feedFanInfo.getImageID();
        mIsMontageImage = feedFanInfo.isMontageImage();
        mBannerAlign = feedFanInfo.getBannerAlign();
        mBannerImageId = feedFanInfo.getBannerImageID();
        mLocation = feedFanInfo.getLocation();
        mFavGenreId = feedFanInfo.getFavGenreID();
        mBio = feedFanInfo.getBio();
        // The follow flag comes from FeedFanInfo.isFollowing and is stored as followed.
        mIsFollowed = feedFanInfo.isFollowing();
        mFollowsInCommon = feedFanInfo.getFollowsInCommon();
        mNumItemsInCommon = feedFanInfo.getNumItemsInCommon();

        //Convert FeedFanInfo(which uses list to transfer collection data) to DeprecatedFeedFanInfo(which uses an array for collection data)
        if(feedFanInfo.getCollectionArtIDs() != null) {
            // Copies the list element by element, unboxing each Long. Example: a list holding 3
            // and 8 gives the array {3, 8}.
            mCollectionData = new long[feedFanInfo.getCollectionArtIDs().size()];
            for (int i = 0; i < feedFanInfo.getCollectionArtIDs().size(); ++i) {
                mCollectionData[i] = feedFanInfo.getCollectionArtIDs().get(i);
            }
        } else {
            // A null list becomes a zero-length array, so a converted fan's getCollectionData()
            // does not return null.
            mCollectionData = new long[0];
        }
    }

    public int getBannerAlign() {
        return mBannerAlign;
    }

    public Long getBannerImageId() {
        return mBannerImageId;
    }

    public String getBio() {
        return mBio;
    }

    @Override
    public boolean equals(Object obj) {
        // Fans are equal when their ids match; all other fields are ignored.
        return obj instanceof DeprecatedFeedFanInfo && getId() == ((DeprecatedFeedFanInfo) obj).getId();
    }

    public long[] getCollectionData() {
        return mCollectionData;
    }

    /**
     * Falls back to the username when StringUtils.isEmpty reports the name as empty.
     */
    public String getDisplayName() {
        return StringUtils.isEmpty(getName()) ? getUsername() : getName();
    }

    public int getFavGenreId() {
        return mFavGenreId;
    }

    public int getFollowsInCommon() {
        return mFollowsInCommon;
    }

    public long getId() {
        return mId;
    }

    public long getImageId() {
        // A null image id is reported as -1 rather than null.
        return mImageId == null ? -1 : mImageId;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    public int getNumItemsInCommon() {
        return mNumItemsInCommon;
    }

    public String getUsername() {
        return mUsername;
    }

    @Override
    public int hashCode() {
        // Hash uses the class and id only, matching equals.
        return ObjectUtils.hashAll(DeprecatedFeedFanInfo.class, getId());
    }

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public boolean isMontageImage() {
        return mIsMontageImage;
    }

    public void setId(long value) {
        mId = value;
    }

    /**
     * Gson asks this factory for each type it needs an adapter for; it answers only for fan maps.
     */
    public static class MapAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only applies to types that a LinkedHashMap<Long, DeprecatedFeedFanInfo> can be assigned to.
            LinkedHashMap<Long, DeprecatedFeedFanInfo> fanInfoMap = new LinkedHashMap<Long, DeprecatedFeedFanInfo>() {
            };

            // The test is made against the anonymous subclass's class, whose generic superclass
            // carries the Long and DeprecatedFeedFanInfo type arguments, so the check sees the
            // full map type rather than a raw LinkedHashMap.
            if (type.isAssignableFrom(fanInfoMap.getClass())) {
                // getDelegateAdapter returns the adapter Gson would pick with this factory
                // skipped, so the wrapper reuses normal map reading without calling itself.
                TypeAdapter delegateAdapter = gson.getDelegateAdapter(this, type);
                return (TypeAdapter<T>) new Adapter(delegateAdapter);

            }
            // Returning null makes Gson move on to its other factories for this type.
            return null;
        }
    }

    public static class Adapter extends TypeAdapter<Map<Long, DeprecatedFeedFanInfo>> {
        private final TypeAdapter<Map<Long, DeprecatedFeedFanInfo>> mDelegateAdapter;

        public Adapter(TypeAdapter<Map<Long, DeprecatedFeedFanInfo>> delegateAdapter) {
            mDelegateAdapter = delegateAdapter;
        }

        @Override
        public Map<Long, DeprecatedFeedFanInfo> read(JsonReader reader) throws IOException {
            // The delegate does the JSON parsing; a JSON null yields null, which is passed through
            // unchanged.
            Map<Long, DeprecatedFeedFanInfo> result = mDelegateAdapter.read(reader);
            if (result == null) {
                return null;
            }

            // fill in each fan's id from the Map's keys.
            for (Map.Entry<Long, DeprecatedFeedFanInfo> entry : result.entrySet()) {
                // Sets the private field directly, overwriting any fan_id read from the value.
                // Example: key 42 with fan_id 7 in the body leaves the fan's id at 42.
                entry.getValue().mId = entry.getKey();
            }

            return result;
        }

        @Override
        public void write(JsonWriter out, Map<Long, DeprecatedFeedFanInfo> value) throws IOException {
            // Writing adds nothing: the map goes out as the delegate writes it, with each fan's
            // own fan_id field.
            if (value == null) {
                out.nullValue();
            } else {
                mDelegateAdapter.write(out, value);
            }
        }
    }

    /**
     * Returns the collection ids without any entry equal to removeItemID, leaving mCollectionData
     * itself untouched.
     */
    public long[] getCollectionData(long removeItemID) {

        if(mCollectionData == null){
            return null;
        }

        int removedItemCount = 0;

        // The first pass counts matches so the result array can be sized exactly.
        for(int i = 0; i < mCollectionData.length; ++i){
            if(mCollectionData[i] == removeItemID){
                removedItemCount++;
            }
        }
        if(removedItemCount > 0) {
            // Example: {5, 7, 5, 9} without 5 counts 2 matches, makes a length-2 array and fills
            // it with {7, 9}.
            long[] newCollectionData = new long[mCollectionData.length - removedItemCount];
            for(int collectionDataPos = 0, newCollectionDataPos = 0; collectionDataPos < mCollectionData.length; ++collectionDataPos){
                if(mCollectionData[collectionDataPos] == removeItemID){
                    continue;
                }
                newCollectionData[newCollectionDataPos] = mCollectionData[collectionDataPos];
                newCollectionDataPos++;
            }
            return newCollectionData;
        }
        // With no match the stored array itself is returned, not a copy, so writes by the caller
        // reach this fan.
        return mCollectionData;
    }
}
