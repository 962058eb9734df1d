/*
 * Models one item of a fan's collection so that it can stand in for its featured track in the
 * player. The item is filled by Gson, using the serialized names and type adapters on its fields,
 * or is built directly through the full constructor. compareTo orders items by explicit index
 * first and purchase date second. Purchase info and purchasable metadata are built lazily from the
 * flat price, label and merch fields on first request, then cached in mPurchaseInfo and mMetaData.
 * The per-track getters ignore their track id argument and always describe the featured track, so
 * the item queues and plays as a single track.
 */
package com.mivevex.android.fan.model;

import util.MathUtils;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.Tag;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.SeekableTrack;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.ITalreviaInfo;
import com.mivevex.android.talrevia.model.PackageDetailsLite;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.data.Token;

import player.TrackContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class FanCollectionItem implements TrackMetadata, SeekableTrack, ITalreviaInfo, TrackContainer.Queueable, Comparable<FanCollectionItem>
{
  /**
   * Deserialized through the FeedToken adapter; no constructor sets it, and copyTrack does not
   * carry it over.
   */
  @JsonAdapter(FeedToken.TokenTypeAdapter.class)
  private Token mToken;

  /**
   * Purchase time read through the timestamp adapter; compareTo subtracts it when neither item has
   * an index.
   */
  @JsonAdapter(MathUtils.TimestampAdapter.class)
  @SerializedName("purchased")
  private Long mPurchasedDate;
  /**
   * Explicit sort position; a null index sorts after every item that has one.
   */
  private Integer mIndex;
  private char mTalreviaType;
  private long mTalreviaId;

  @SerializedName("item_title")
  private String mTitle;

  @SerializedName("item_url")
  private String mUrl;

  @SerializedName(value="item_art_id")
  private Long mArtId;

  private long mBandId;
  private String mBandName;
  @SerializedName("featured_track")
  private Long mFeaturedTrackId;
  private boolean mFeaturedTrackIsCustom; // if user has set custom featured track
  private String mFeaturedTrackTitle;

  private String mWhy;

  private long mFanId;
  private Long mAlbumId;
  private String mAlbumTitle;
  private Tag[] mTags;
  private PurchaseInfo mPurchaseInfo;
  private PurchasableMetaData mMetaData;

  /**
   * Streaming URLs keyed by format; only the "mp3-128" entry is ever read, by getURL and
   * toTrackInfo.
   */
  @SerializedName("streaming_url")
  private Map<String, String> mFeaturedStreamingUrls;

  /**
   * Featured track length, multiplied by 1000 in getDuration but passed unchanged to TrackInfo.
   */
  @SerializedName("featured_track_duration")
  private float mFeaturedDuration;

  /**
   * These flags and the label, merch and price fields below are not set by either constructor;
   * getPurchaseInfo and getPurchasableMetadata read them when they build their cached objects.
   */
  private boolean mRequireEmail;
  private boolean mIsPurchasable;
  private boolean mIsPreorder;
  private boolean mHidden;
  private Long mLabelId;
  @SerializedName("label")
  private String mLabelName;
  private long[] mMerchIds;
  private boolean mIsSetPrice;
  private double mPrice;
  private String mCurrency;
  private boolean mHasDigitalDownload;

  public FanCollectionItem() { }

  public FanCollectionItem(Long purchasedDate, Integer index, Long artId, char talreviaType, long talreviaId,
                           String title, long bandId, String bandName,
                           Long featuredTrackId, boolean featuredTrackIsCustom, String featuredTrackTitle,
                           String why,
                           long fanId, String url, boolean hidden,
                           Long albumId, String albumTitle, Tag[] tags,
                           PurchaseInfo purchaseInfo, PurchasableMetaData metaData,
                           Map<String, String> featuredStreamingUrls, float featuredDuration)
  {
    mTalreviaType = talreviaType;
    mTalreviaId = talreviaId;
    mTitle = title;
    mPurchasedDate = purchasedDate;
    mIndex = index;
    mArtId = artId;
    mBandId = bandId;
    mBandName = bandName;
    mFeaturedTrackId = featuredTrackId;
    mFeaturedTrackIsCustom = featuredTrackIsCustom;
    mFeaturedTrackTitle = featuredTrackTitle;
    mWhy = why;
    mUrl = url;
    mHidden = hidden;
    mFanId = fanId;
    mAlbumId = albumId;
    mAlbumTitle = albumTitle;
    mTags = tags;
    mPurchaseInfo = purchaseInfo;
    mMetaData = metaData;
    mFeaturedStreamingUrls = featuredStreamingUrls;
    mFeaturedDuration = featuredDuration;
  }

  @Override
  public int compareTo(FanCollectionItem another)
  {
    //noinspection ConstantConditions

    // if both items have indices, compare by index
    if (this.getIndex() != null && another.getIndex() != null)
    {
      // Both items have an index, so the lower index comes first; for example, 2 against 5 gives
      // -3.
      return this.getIndex() - another.getIndex();
    }
    else  // whichever item has an index goes first
    {
      // Exactly one item has an index, and that item sorts ahead.
      if (this.getIndex() != null)
      {
        return -1;
      }
      else if (another.getIndex() != null)
      {
        return 1;
      }
      else
      {
        // Neither item has an index, so the purchase date difference, cast to int, decides; for
        // example, 1000 against 4000 gives -3000, putting the earlier purchase first.
        return (int)(this.getPurchasedDate() - another.getPurchasedDate());
      }
    }
  }

  @Override
  public char getTalreviaType()
  {
    return mTalreviaType;
  }

  @Override
  public long getTalreviaId()
  {
    return mTalreviaId;
  }

  @Override
  public String getTitle()
  {
    return mTitle;
  }

  @Override
  public String getUrl()
  {
    return mUrl;
  }

  public Long getPurchasedDate()
  {
    return mPurchasedDate;
  }

  public Integer getIndex()
  {
    return mIndex;
  }

  @Override
  public Long getArtId()
  {
    return mArtId;
  }

  @Override
  public String getTalreviaArtist()
  {
    return mBandName;
  }

  @Override
  public long getBandId()
  {
    return mBandId;
  }

  public String getBandName()
  {
    return mBandName;
  }

  public boolean isFeaturedTrackCustom()
  {
    return mFeaturedTrackIsCustom;
  }

  @Override
  public Long getAlbumId()
  {
    return mAlbumId;
  }

  public String getAlbumTitle()
  {
    return mAlbumTitle;
  }

  @Override
  public PurchaseInfo getPurchaseInfo()
  {
    if (mPurchaseInfo == null)
    {
      // Built only when none was supplied or deserialized, then cached, so later changes to the
      // price fields are not reflected.
      mPurchaseInfo = new PurchaseInfo(mCurrency, mIsSetPrice, mPrice, mRequireEmail, mHasDigitalDownload);
    }
    return mPurchaseInfo;
  }

  @Override
  public PurchasableMetaData getPurchasableMetadata()
  {
    if (mMetaData == null)
    {
      // A missing art id becomes an empty art array, a null label id becomes 0 and null merch ids
      // become an empty array, so none of these three reaches the constructor as null.
      PurchasableMetaData metaData = new PurchasableMetaData(getTalreviaType(), getTalreviaId(),
      getTitle(), getBandId(), getBandName(),
      getArtId() == null ? new long[0] : new long[] { getArtId() },
      true, isPurchasable(), isPreorder(),
         getLabelId() == null ? 0 : getLabelId(), getLabeLName(),
      getUrl(), getMerchIds() == null ? new long[0] : getMerchIds());

      mMetaData = metaData;
    }
    return mMetaData;
  }

  public String getWhy()
  {
    return mWhy;
  }

  public Tag[] getTags()
  {
    return mTags;
  }

  @Override
  public List<Track> getTrackList()
  {
    List<Track> result = new ArrayList<>(1);
    // The item itself is the only track it contributes.
    result.add(this);
    return result;
  }

  @Override
  public void prepareQueue(Queue queue)
  {
    // Appends itself after whatever is already queued, unlike FanTrack.prepareQueue, which clears
    // the queue first.
    queue.appendAll(Collections.singletonList((Track)this));
  }

  @Override
  public boolean shouldTrackThisTrack(Track track)
  {
    if (track instanceof FanCollectionItem)
    {
      // Matches on featured track id through Objects.equals, so two items that both lack a
      // featured track id also match.
      return Objects.equals(((FanCollectionItem)track).mFeaturedTrackId, this.mFeaturedTrackId);
    }
    return false;
  }

  @Override
  public boolean equals(Track other)
  {
    if (other instanceof FanCollectionItem)
    {
      // Equality uses only the talrevia id, not the featured track id that shouldTrackThisTrack
      // compares.
      return ((FanCollectionItem)other).mTalreviaId == this.mTalreviaId;
    }
    else
    {
      return false;
    }
  }

  @Override
  public Track copyTrack()
  {
    // Tags, streaming URLs, purchase info and metadata are passed as references and shared with
    // the original. The token, label, merch, purchasable, preorder and price fields are not passed
    // and stay at their defaults in the copy.
    FanCollectionItem result = new FanCollectionItem(mPurchasedDate, mIndex,
                                                     mArtId, mTalreviaType, mTalreviaId,
                                                     mTitle,
                                                     mBandId, mBandName,
                                                     mFeaturedTrackId, mFeaturedTrackIsCustom, mFeaturedTrackTitle,
                                                     mWhy, mFanId, mUrl, mHidden,
                                                     mAlbumId, mAlbumTitle, mTags,
                                                     mPurchaseInfo, mMetaData,
                                                     mFeaturedStreamingUrls, mFeaturedDuration);

    return result;
  }

  @Override
  public String getAlbumName(long trackId)
  {
    // Every per-track getter here ignores trackId, because the item exposes only its featured
    // track.
    return mAlbumTitle;
  }

  @Override
  public String getArtist(long trackId)
  {
    return mBandName;
  }

  @Override
  public String getTitle(long trackId)
  {
    return mFeaturedTrackTitle;
  }

  @Override
  public long getId(long trackId)
  {
    return mFeaturedTrackId;
  }

  @Override
  public String getTrackArtistName(long trackId)
  {
    return mBandName;
  }

  @Override
  public long getAlbumId(long trackId)
  {
    // -1 stands for a missing album id.
    return mAlbumId == null ? -1L : mAlbumId;
  }

  @Override
  public int getTrackNumber(long trackId)
  {
    return -1;
  }

  @Override
  public String getURL(boolean wifi)
  {
    // The wifi flag is ignored, so the same "mp3-128" entry is returned either way, or null when
    // the map lacks that key.
    return mFeaturedStreamingUrls.get("mp3-128");
  }

  @Override
  public int getTrackQueueIndex(Track track)
  {
    // Always 0, since the item is the only entry in its own track list.
    return 0;
  }

  public boolean isPurchasable()
  {
    return mIsPurchasable;
  }

  public boolean isPreorder()
  {
    return mIsPreorder;
  }

  public Long getLabelId()
  {
    return mLabelId;
  }

  public String getLabeLName()
  {
    return mLabelName;
  }

  public long[] getMerchIds()
  {
    return mMerchIds;
  }

  @Override
  public int getDuration()
  {
    // Scaled by 1000 and truncated; for example, 215.5f becomes 215500.
    return (int)(mFeaturedDuration * 1000.0f);
  }

  public Token getToken()
  {
    return mToken;
  }

  @Override
  public boolean needsSeekButtons()
  {
    return false;
  }

  @Override
  public TrackInfo toTrackInfo()
  {
    // Passes the item title mTitle rather than mFeaturedTrackTitle, the band name twice, and the
    // raw duration rather than the scaled value from getDuration.
    return new TrackInfo(mFeaturedTrackId,
                         mBandId, mFeaturedStreamingUrls.get("mp3-128"), mTitle,
                         mBandName, mFeaturedDuration,
                         null, mBandName,
                         mAlbumId, mAlbumTitle,
                         mArtId, TrackInfo.TrackType.FanCollection, "fan_collection_play");
  }

  @Override
  public Track getFeaturedTrack(PlayerApplication app)
  {
    // The item is its own featured track, so the application argument is not used.
    return this;
  }

  @Override
  public boolean isVariableRateAllowed()
  {
    return false;
  }

  @Override
  public PackageDetailsLite[] getPackageDetails()
  {
    // Returns an empty array rather than null.
    return new PackageDetailsLite[0];
  }
}
