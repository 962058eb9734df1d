/*
 * Holds the purchase, band, item and featured-track data shared by talrevia stories, filled from
 * either a FeedStory or a StoryDTO. Construction stores only ids. postProcess must then be called
 * with band, fan, collector and track maps to fill the transient detail fields: featured track,
 * band, label and supporters. Until it runs, those getters return null and isStreamable is false.
 * postProcess throws FeedDataMissingException when a required record is absent, and the two
 * constructors derive image ids, featured-track ids and the talrevia key differently.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.exception.FeedDataMissingException;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.StringUtils;

/**
 * Package-private base; concrete story types extend it and add fields of their own.
 */
abstract class BaseTalreviaStory extends BaseStory implements TalreviaStory, PurchasableStory, PlayableStory {

    /*
     * Fields
     */

    private boolean mIsPurchasable;
    private boolean mIsPreorder;
    private boolean mRequireEmail;
    private boolean mHasDigitalDownload;
    private String mCurrency;
    private boolean mIsSetPrice;
    private double mPrice;
    private String mTalreviaType;
    private long mTalreviaId;

    private String mArtist;

    private long mBandId;
    private String mBandName;

    private long mSellingBandId;
    private Long mLabelId; // can be null
    private long mItemArtId;
    /**
     * Transient, so Gson skips it; only the constructors set it.
     */
    private transient long[] mImageIds;
    /**
     * Null when the source gave no merch ids.
     */
    private long[] mMerchIds;

    private String mItemType;
    private long mItemId;
    private String mItemUrl;
    private String mItemTitle;

    private long mFeaturedTrack;
    /**
     * Second featured-track id. From a FeedStory it equals mFeaturedTrack, while from a StoryDTO
     * it may differ. Lookups fall back to it when mFeaturedTrack is 0 or has no match.
     */
    private long mFeaturedTrackId;
    @SerializedName("featured_track_custom")
    private boolean mFeaturedTrackCustom;
    private String mWhy;

    private List<Tag> mTags;

    /**
     * Key into the collectors map, which postProcess uses to find supporters.
     */
    private String mTalreviaKey;
    private String mAlbumTitle;

    /*
     * Detail fields
     */

    private transient UnownedTalreviaTrack mFeaturedTrackInfo;
    private transient DeprecatedFeedBandInfo mLabelInfo;
    private transient DeprecatedFeedBandInfo mBandInfo;
    private transient TalreviaCollectors mSupporters;

    /*
     * Instantiation
     */

    public BaseTalreviaStory(FeedStory source) {
        super(source);
        mIsPurchasable = source.isPurchasable();
        mIsPreorder = source.isPreorder();
        mRequireEmail = source.isRequireEmail();
        mHasDigitalDownload = source.hasDigitalDownload();
        mCurrency = source.getCurrency();
        mIsSetPrice = source.isSetPrice();

        mPrice = source.getPrice();

        mTalreviaType = source.getTalreviaType();
        mTalreviaId = source.getTalreviaID();

        // If this isn't present, use mBandName
        mArtist = source.getArtist();

        mBandId = source.getBandID();
        mBandName = source.getBandName();
        mSellingBandId = source.getSellingBandID();
        mLabelId = source.getLabelID();

        mItemArtId = source.getItemArtID();
        // A FeedStory supplies no image ids, so this starts empty; the DTO constructor uses the
        // item art id instead.
        mImageIds = new long[0];

        if (source.getMerchIDs() != null) {
            // Unboxes the list into a primitive array of the same length.
            List<Long> ids = source.getMerchIDs();
            long[] storyIds = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                storyIds[i] = ids.get(i);
            }
            mMerchIds = storyIds;
        } else {
            mMerchIds = null;
        }

        mItemType = source.getItemType();
        mItemId = source.getItemID();
        mItemUrl = source.getItemURL();
        mItemTitle = source.getItemTitle();

        // A missing featured track is stored as 0
        mFeaturedTrack = source.getFeaturedTrackID() == null ? 0 : source.getFeaturedTrackID();
        // On this path both featured-track fields hold the same value.
        mFeaturedTrackId = mFeaturedTrack;

        mFeaturedTrackCustom = source.isFeaturedTrackCustom();
        mWhy = source.getWhy();
        mTags = source.getTags();
        mTalreviaKey = source.getTalreviaKey();
        mAlbumTitle = source.getAlbumTitle();
    }

    /*
     * Special
     */

    public BaseTalreviaStory(StoryDTO dto) {
        super(dto);
        mIsPurchasable = dto.isPurchasable;
        mIsPreorder = dto.isPreorder;
        mRequireEmail = dto.requireEmail;
        mHasDigitalDownload = dto.hasDigitalDownload;
        mCurrency = dto.currency;
        mIsSetPrice = dto.isSetPrice;
        mPrice = dto.price;
        mTalreviaType = dto.talreviaType;
        mTalreviaId = dto.talreviaId;
        mArtist = dto.artist;
        mBandId = dto.bandId;
        mBandName = dto.bandName;
        mSellingBandId = dto.sellingBandId;
        mLabelId = dto.labelId;
        mItemArtId = dto.itemArtId;
        // The only image is the item art, so the array has exactly one element here.
        mImageIds = new long[]{mItemArtId};
        mMerchIds = dto.merchIds;
        mItemType = dto.itemType;
        mItemId = dto.itemId;
        mItemUrl = dto.itemUrl;
        mItemTitle = dto.itemTitle;
        mFeaturedTrack = dto.featuredTrack;
        mFeaturedTrackId = dto.featuredTrackId;
        mFeaturedTrackCustom = dto.featuredTrackCustom;
        mWhy = dto.why;
        mTags = dto.tags;
        if (StringUtils.isEmpty(dto.talreviaKey)) {
            // An empty or missing key is rebuilt as type followed by id; for example, type a and
            // id 123 give a123. Locale.ENGLISH keeps the digits ASCII.
            mTalreviaKey = String.format(Locale.ENGLISH, "%s%d", mTalreviaType, mTalreviaId);
        } else {
            mTalreviaKey = dto.talreviaKey;
        }
        mAlbumTitle = dto.albumTitle;
    }

    /*
     * BaseTalreviaStory
     */

    @Override
    public boolean freeRequiresEmail() {
        return mRequireEmail;
    }

    @Override
    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    @Override
    public long getBandId() {
        return mBandId;
    }

    @Override
    public DeprecatedFeedBandInfo getBandInfo() {
        return mBandInfo;
    }

    @Override
    public String getBandName() {
        return mBandName;
    }

    @Override
    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public long getFeaturedTrack() {
        // Prefers mFeaturedTrack, as getPlayableTrackId and postProcess do. If both are nonzero
        // and differ, mFeaturedTrack wins.
        return mFeaturedTrack == 0 ? mFeaturedTrackId : mFeaturedTrack;
    }

    @Override
    public long getItemArtId() {
        return mItemArtId;
    }

    @Override
    public String getItemTitle() {
        return mItemTitle;
    }

    @Override
    public String getItemType() {
        return mItemType;
    }

    @Override
    public String getItemUrl() {
        return mItemUrl;
    }

    @Override
    public DeprecatedFeedBandInfo getLabelInfo() {
        return mLabelInfo;
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public long getPlayableTrackId() {
        // Makes the same choice as getFeaturedTrack; for example, mFeaturedTrack 0 and
        // mFeaturedTrackId 42 give 42.
        return (mFeaturedTrack == 0) ? mFeaturedTrackId : mFeaturedTrack;
    }

    @Override
    public UnownedTalreviaTrack getPlayableTrackInfo() {
        return mFeaturedTrackInfo;
    }

    @Override
    public long getPurchasableBandId() {
        // The purchasable band is mBandId, not the selling band id.
        return mBandId;
    }

    @Override
    public long getPurchasableId() {
        return mTalreviaId;
    }

    @Override
    public long[] getPurchasableImageIds() {
        // Empty when built from a FeedStory, and holds the one item art id when built from a
        // StoryDTO.
        return mImageIds;
    }

    @Override
    public Long getPurchasableLabelId() {
        Long labelId = mLabelId;
        // Falls back to the selling band only when no label id is set and the seller is not the
        // band itself. For example, label null, band 5 and seller 9 give 9, while seller 5 gives
        // null.
        if ((labelId == null) && (mSellingBandId != mBandId)) {
            labelId = mSellingBandId;
        }
        return labelId;
    }

    @Override
    public boolean purchasableImagesAreArt() {
        // these are tralbums, so the images are talrevia art
        return true;
    }

    @Override
    public String getPurchasableType() {
        return mTalreviaType;
    }

    @Override
    public String getPurchaseableArtist() {
        return StringUtils.isEmpty(mArtist) ? mBandName : mArtist;
    }

    @Override
    public long[] getRelatedPackageIds() {
        return mMerchIds;
    }

    public long getSellingBandId() {
        return mSellingBandId;
    }

    @Override
    public TalreviaCollectors getSupporters() {
        return mSupporters;
    }

    @Override
    public List<Tag> getTags() {
        return mTags;
    }

    @Override
    public UnownedTalreviaTrack getTrackInfo() {
        return mFeaturedTrackInfo;
    }

    @Override
    public long getTalreviaId() {
        return mTalreviaId;
    }

    @Override
    public String getTalreviaKey() {
        return mTalreviaKey;
    }

    @Override
    public String getTalreviaType() {
        return mTalreviaType;
    }

    @Override
    public String getWhy() {
        return mWhy;
    }

    @Override
    public boolean hasDigitalDownload() {
        return mHasDigitalDownload;
    }

    @Override
    public boolean isFeaturedTrackCustom() {
        return mFeaturedTrackCustom;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isPreorder() {
        return mIsPreorder;
    }

    @Override
    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    @Override
    public boolean isSetPrice() {
        return mIsSetPrice;
    }

    @Override
    public boolean isStreamable() {
        // False until postProcess has found track info, and also when the track duration is zero
        // or less.
        return ((mFeaturedTrackInfo != null) && (mFeaturedTrackInfo.getDuration() > 0));
    }

    public boolean isTrackInfoRequiredInPost() {
        // Returning true makes postProcess require a featured track; a subclass that overrides
        // this to return false lets a missing track pass.
        return true;
    }

    @Override
    public void postProcess(Map<Long,DeprecatedFeedBandInfo> bands,
                            Map<Long,DeprecatedFeedFanInfo> fans,
                            CollectedByMap collectors,
                            Map<Long,UnownedTalreviaTrack> tracks) {
        // Looks up mFeaturedTrack first, then mFeaturedTrackId, with the long ids boxed to match
        // the Long keys. An id of 0 misses unless the map holds a 0 key.
        mFeaturedTrackInfo = tracks.get(mFeaturedTrack);
        if (mFeaturedTrackInfo == null) {
            mFeaturedTrackInfo = tracks.get(mFeaturedTrackId);
        }
        if ((mFeaturedTrackInfo == null) && isTrackInfoRequiredInPost()) {
            throw new FeedDataMissingException("No track info with id: " + mFeaturedTrack + " or " + mFeaturedTrackId + " found for story:" + this.getStoryToken());
        }

        // Band info is required for every talrevia story.
        mBandInfo = bands.get(mBandId);
        if (mBandInfo == null) {
            throw new FeedDataMissingException("No band info with id: " + mBandId + " found for story:" + this.getStoryToken());
        }

        // Label can be null
        mLabelInfo = null;
        if (mLabelId != null) {
            mLabelInfo = bands.get(mLabelId);
        }
        // Try grabbing labels using item's sellingBandID if it's there
        if ((mSellingBandId > 0) && (mLabelInfo == null) && (mSellingBandId != mBandId)){
            mLabelInfo = bands.get(mSellingBandId);
            if (mLabelInfo == null) {
                throw new FeedDataMissingException("No band info with label id: " + mLabelId + " found for story:" + this.getStoryToken());
            }
        }

        // Supporters default to an empty collection when the key is absent from collectors.
        mSupporters = TalreviaCollectors.empty();
        if (collectors.containsKey(mTalreviaKey)) {
            mSupporters = collectors.get(mTalreviaKey);
        }
    }
}
