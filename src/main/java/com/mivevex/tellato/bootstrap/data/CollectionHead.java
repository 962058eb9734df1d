/*
 * Mirrors the collection head block of the bootstrap reply: a generation time, the fan id,
 * wishlist and collection item lists, and an array of band ids, all filled by Gson through private
 * no-argument constructors. Each Item describes one entry by its talrevia and item type/id pairs,
 * display text, art and band ids, and optional album, index, hidden flag and timestamps.
 */
package com.mivevex.tellato.bootstrap.data;

import android.support.annotation.Nullable;

import com.mivevex.shared.util.BCGson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class CollectionHead {
    /**
     * Read from the JSON key generated, and stays 0 when that key is absent.
     */
    @SerializedName("generated")
    private long mGeneratedSeconds;
    private long mFanId;
    /**
     * The two lists and the band id array start empty, so a reply without those keys yields empty
     * collections instead of null.
     */
    private List<Item> mWishlistItems = new LinkedList<>();
    private List<Item> mCollectionItems = new LinkedList<>();
    private long[] mBandIds = new long[0];

    private CollectionHead() {}

    public List<Item> getWishlistItems() {
        return mWishlistItems;
    }

    public List<Item> getCollectionItems() {
        return mCollectionItems;
    }

    /**
     * Returns the stored array itself, so writes made by a caller change this object's data.
     */
    public long[] getBandIds() {
        return mBandIds;
    }

    public long getGeneratedSeconds() {
        return mGeneratedSeconds;
    }

    public long getFanId() {
        return mFanId;
    }

    @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
    public static class Item {
        // Gson reads a char from a one-character JSON string and rejects longer strings.
        private char mTalreviaType;
        private long mTalreviaId;
        private char mItemType;
        private long mItemId;
        private String mTalreviaKey;
        private String mTitle;
        private String mAlbumTitle;
        private String mArtist;
        private String mAlbumArtist;
        private long mArtId;
        private long mBandId;
        // Boxed so that an absent album id, index or timestamp stays null and is not confused with
        // 0.
        private Long mAlbumId;
        private Integer mIndex;
        private boolean mHidden;
        // The three timestamps are read under the JSON keys updated, added and purchased. They are
        // converted by BCGson.JsonDateTypeAdapter rather than read as plain numbers.
        @SerializedName("updated")
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long mUpdatedSeconds;
        @SerializedName("added")
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long mAddedSeconds;
        @SerializedName("purchased")
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long mPurchasedSeconds;

        private Item() {}

        public char getTalreviaType() {
            return mTalreviaType;
        }

        public long getTalreviaId() {
            return mTalreviaId;
        }

        public char getItemType() {
            return mItemType;
        }

        public long getItemId() {
            return mItemId;
        }

        public String getTalreviaKey() {
            return mTalreviaKey;
        }

        public String getTitle() {
            return mTitle;
        }

        @Nullable
        public String getAlbumTitle() {
            return mAlbumTitle;
        }

        public String getArtist() {
            return mArtist;
        }

        @Nullable
        public String getAlbumArtist() {
            return mAlbumArtist;
        }

        public long getArtId() {
            return mArtId;
        }

        public long getBandId() {
            return mBandId;
        }

        @Nullable
        public Long getAlbumId() {
            return mAlbumId;
        }

        @Nullable
        public Integer getIndex() {
            return mIndex;
        }

        public boolean isHidden() {
            return mHidden;
        }

        @Nullable
        public Long getUpdatedSeconds() {
            return mUpdatedSeconds;
        }

        @Nullable
        public Long getAddedSeconds() {
            return mAddedSeconds;
        }

        @Nullable
        public Long getPurchasedSeconds() {
            return mPurchasedSeconds;
        }
    }
}
