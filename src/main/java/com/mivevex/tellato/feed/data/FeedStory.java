/*
 * Holds one entry of a feed, such as a new release, a purchase by a fan, an inbox message or a
 * follow notice, and exposes it to feed code through getters and a few setters. The field
 * annotations show that instances are filled by Gson from JSON, and the class can also be built
 * directly from MessageDetails or from a type, token and track. Static helpers turn a story-type
 * code into stat label strings and referrer sources, and makeReferrer stores that referrer on the
 * instance. Some getters fill in defaults on read: getFollowContext creates and keeps an empty
 * context, getTalreviaKey builds and caches a key, and getMerchIDs returns an empty list.
 */
package com.mivevex.tellato.feed.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import app.stats.ReferrerSources;

import com.mivevex.tellato.discover.data.DiscoverSpec;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.message.data.MessageDetails;
import com.mivevex.tellato.message.data.VideoInfo;
import com.mivevex.tellato.purchasing.data.CurrencyInfo;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.Purchasable;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Purchasable through the overridden price, currency, discount, preorder and band
 * getters, so purchasing code can read a story like any other sellable item.
 */
public class FeedStory implements Purchasable {

  // story types
  public static final String TYPE_ALBUM_OF_THE_DAY = "ad";
  /**
   * storyType holds one of these two-letter codes, and the helpers below match on exact string
   * equality. A type that is not listed here falls to the default or null branch of each helper.
   */
  public static final String TYPE_BLOG_UNIT = "bu";
  public static final String TYPE_DISCOVER_FOLLOW = "df";
  public static final String TYPE_FOLLOWEE_PURCHASE = "fp";
  public static final String TYPE_FOLLOWEE_SUBSCRIPTION = "fs";
  public static final String TYPE_INBOX_MESSAGE = "im";
  public static final String TYPE_NEW_FOLLOWER = "nf";
  public static final String TYPE_NEW_NOTABLE = "nn";
  public static final String TYPE_NEW_RELEASE = "nr";
  public static final String TYPE_NONFOLLOWEE_PURCHASE = "np";
  public static final String TYPE_SUBSCRIPTION_MESSAGE = "sm";
  public static final String TYPE_SUBSCRIPTION_THANKS = "st";
  public static final String TYPE_SUGGESTED_FAN = "sf";

  // FOLLOW stories
  public static final String FOLLOW_TYPE_DIRECT_BAND = "direct_band_follow";
  /**
   * Only FOLLOW_TYPE_DIRECT_BAND, FOLLOW_TYPE_BAND_LABEL and FOLLOW_TYPE_LABEL_MATE are tested in
   * showSnippetForFollowType; any other value makes it return false.
   */
  public static final String FOLLOW_TYPE_BAND_LABEL = "band_label_follow";
  public static final String FOLLOW_TYPE_DIRECT_LABEL = "direct_label_follow";
  public static final String FOLLOW_TYPE_LABEL_BAND = "label_band_follow";
  public static final String FOLLOW_TYPE_LABEL_MATE = "label_mate_follow";

  /**
   * These sets are filled once in the static block below and are only read through
   * isPlayableStoryType and isBandThumbnailStoryType. TYPE_NEW_RELEASE and TYPE_DISCOVER_FOLLOW
   * are in both sets.
   */
  private static final Set<String> PLAYABLE_STORY_TYPES = new HashSet<>();
  private static final Set<String> BAND_THUMBNAIL_STORY_TYPES = new HashSet<>();


  static {
    // Runs at class initialization, so both sets are complete before any instance method can
    // consult them.
    PLAYABLE_STORY_TYPES.add(TYPE_NEW_RELEASE);
    PLAYABLE_STORY_TYPES.add(TYPE_FOLLOWEE_PURCHASE);
    PLAYABLE_STORY_TYPES.add(TYPE_DISCOVER_FOLLOW);
    PLAYABLE_STORY_TYPES.add(TYPE_ALBUM_OF_THE_DAY);
    PLAYABLE_STORY_TYPES.add(TYPE_NEW_NOTABLE);

    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_NEW_RELEASE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_INBOX_MESSAGE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_SUBSCRIPTION_THANKS);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_SUBSCRIPTION_MESSAGE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_DISCOVER_FOLLOW);

  }

  private long storyID;
  private String storyToken;
  private String storyType;

  /**
   * Seconds since the epoch: getJavaDate multiplies it by 1000, and setDate stores its argument
   * unchanged.
   */
  private long storyDate;
  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long addedDate;

  private TalreviaCollectors collectors;

  private String currency;
  private CurrencyInfo currencyInfo;
  private boolean requireEmail;

  private Map<String,Discount> discounts;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long publishedDate;
  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long modDate;

  private long fanID;

  private long bandID;
  private String bandName;
  /**
   * A boxed value so that null can mean no image. Gson writes the field directly, so it can still
   * hold 0; getProfileImageID hides that case.
   */
  private Long profileImageID;
  private FeedBandInfo bandInfo;

  private long labelID;
  private String label;

  private int genreID;
  /**
   * Gson reads this field from either the "desc" or the "description" JSON key and writes it back
   * as "desc".
   */
  @SerializedName(alternate = "description", value = "desc")
  private String description;
  private List<Tag> tags;

  private String bandGenre;
  private String bandLocation;
  private String bandURL;
  private DiscoverSpec discoverSpec;

  private long talreviaID;
  private String talreviaType;
  private String talreviaTitle;
  /**
   * Filled lazily by getTalreviaKey unless the JSON already supplied it. Once set it is not
   * rebuilt, even if talreviaType or talreviaID change later.
   */
  private String talreviaKey;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long added;

  private String itemURL;

  private String title;
  private Long artID;

  private String itemType;
  private long itemID;
  private String itemTitle;
  private long itemArtID;
  private String itemArtist;
  private String itemAlsoOn;

  @SerializedName("ntid")
  private long notableTalreviaID;

  private UnownedTalreviaTrack trackInfo;

  // STREAMING
  @SerializedName(alternate = "featured_track", value = "featured_track_id")
  private Long featuredTrackID;
  private float featuredTrackDuration;
  private boolean featuredTrackCustom;
  private String featuredTrackTitle;
  private int featuredTrackNumber;
  private Long albumID;
  private String albumTitle;
  private String artist;
  private String audioStreamURL;

  /**
   * Kept apart from numComments: clearNewCommentCount resets only this counter, while
   * incrementNumComments and decrementNumComments change only numComments.
   */
  private int newCommentCount;
  private long newDate;
  private long newestCommentID;
  private String newestCommentToken;
  private long lastSeenCommentID;

  private String message;
  private String fullText;

  private float price;
  private boolean isSetPrice;
  private boolean isPurchasable;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long purchased;
  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long purchaseDate;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long updated;
  private long saleItemID;
  private String saleItemType;
  private String sellingBandName;
  private long sellingBandID;
  private String referrer;

  private boolean commentsDone;
  /**
   * May stay null when the JSON omits it. getMerchIDs then hands out a fresh empty list, so
   * anything added to that list is not kept on the story.
   */
  private List<Long> merchIDs;
  private boolean merchSoldOut;
  private boolean isSubscriptionOnly;

  private boolean unreadActivity;

  // message stories
  private String messageClass;
  private String messageToken;
  private String messageType;
  private String why;
  private long serviceID;
  private String serviceName;
  private String serviceURLFragment;

  private long messageDate;
  private String accountBandName;
  private long messageID;
  private Long messageArtID;
  private Long messageImageID;
  private Double messageImageAspect;
  private VideoInfo videoInfo;
  private long videoID;
  private boolean isSusbscriptionItem;

  // feedfo stories
  @SerializedName("context")
  private FollowContext followContext;
  private FeedFanInfo fanInfo;
  private String followType;

  private int numComments;

  // various
  private String url;

  private boolean isCommentsUpdated;
  private boolean isPreorder;
  private long seenDate;
  private boolean ackWhenSeen;

  private boolean labelish;
  private long subscriptionID;

  /**
   * Defaults to true. Because a public no-arg constructor exists, Gson runs this initializer, and
   * a JSON story without this key keeps the true value.
   */
  private boolean hasDigitalDownload = true;

  // get the appropriate stat label based on story type
  public static String buyStatForType(String storyType) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return "feed_ad_buy";
      case FeedStory.TYPE_NEW_NOTABLE:
        return "feed_nn_buy";
      default:
        return "feed_buy";
    }
  }

  /**
   * Returns null both for album-of-the-day and for any type not listed, so callers must handle
   * null. A null storyType throws NullPointerException at the switch.
   */
  public static String followStatForType(String storyType) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return null;
      case TYPE_DISCOVER_FOLLOW:
        return "feed_df_follow";
      case TYPE_NEW_FOLLOWER:
        return "feed_nf_follow";
      case TYPE_NEW_RELEASE:
        return "feed_nr_follow";
      case TYPE_SUGGESTED_FAN:
        return "feed_sf_follow";
      case TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_follow";
      case TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_follow";
    }
    return null;
  }

  /**
   * Covers more types than PLAYABLE_STORY_TYPES, for example "nf", "sf" and "np". Unlisted types
   * return null and a null type throws.
   */
  public static String playStatForType(String storyType) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return "feed_ad_play";
      case TYPE_NEW_FOLLOWER:
        return "feed_nf_play";
      case TYPE_NEW_NOTABLE:
        return "feed_nn_play";
      case TYPE_NEW_RELEASE:
        return "feed_nr_play";
      case TYPE_SUGGESTED_FAN:
        return "feed_sf_play";
      case TYPE_DISCOVER_FOLLOW:
        return "feed_df_play";
      case TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_play";
      case TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_play";
    }
    return null;
  }
  
  /**
   * The two purchase types build a referrer from the fan's username, so they return null when
   * fanInfo is null. The other four listed types ignore fanInfo, and any other type returns null.
   */
  public static String referrerForType(String storyType, FeedFanInfo fanInfo) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return ReferrerSources.getFeedAlbumOfTheDaySource();
      case FeedStory.TYPE_DISCOVER_FOLLOW:
        return ReferrerSources.getFeedDiscoverFollowSource();
      case FeedStory.TYPE_NEW_NOTABLE:
        return ReferrerSources.getFeedNewNotableSource();
      case FeedStory.TYPE_NEW_RELEASE:
        return ReferrerSources.getFeedNewReleaseSource();
      case FeedStory.TYPE_FOLLOWEE_PURCHASE:
        if (fanInfo == null) {
          return null;
        }
        return ReferrerSources.getFeedFolloweePurchaseSource(fanInfo.getUsername());
      case FeedStory.TYPE_NONFOLLOWEE_PURCHASE:
        if (fanInfo == null) {
          return null;
        }
        return ReferrerSources.getFeedNonfolloweePurchaseSource(fanInfo.getUsername());
    }
    return null;
  }

  // get the appropriate stat label based on story type
  public static String viewStatForType(String storyType) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return "feed_ad_view";
      case TYPE_BLOG_UNIT:
        return "feed_bu_view";
      case TYPE_DISCOVER_FOLLOW:
        return "feed_df_view";
      case TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_view";
      case TYPE_FOLLOWEE_SUBSCRIPTION:
        return "feed_fs_view";
      case TYPE_INBOX_MESSAGE:
        return "feed_im_view";
      case TYPE_NEW_FOLLOWER:
        return "feed_nf_view";
      case TYPE_NEW_NOTABLE:
        return "feed_nn_view";
      case TYPE_NEW_RELEASE:
        return "feed_nr_view";
      case TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_view";
      case TYPE_SUGGESTED_FAN:
        return "feed_sf_view";
      case TYPE_SUBSCRIPTION_MESSAGE:
        return "feed_sm_view";
      case TYPE_SUBSCRIPTION_THANKS:
        return "feed_st_view";
    }
    return null;
  }

  // get the appropriate stat label based on story type
  public static String wishlistStatForType(String storyType) {
    switch (storyType) {
      case TYPE_ALBUM_OF_THE_DAY: 
        return "feed_ad_wishlist";
      case TYPE_NEW_NOTABLE: 
        return "feed_nn_wishlist";
      default:
        return "feed_wishlist";
    }
  }

  /**
   * Used by FeedStory(String) and by Gson when it creates an instance, so field initializers such
   * as hasDigitalDownload take effect.
   */
  public FeedStory() { }

  /**
   * Copies a message into an inbox-message story. That type is in BAND_THUMBNAIL_STORY_TYPES but
   * not in PLAYABLE_STORY_TYPES. storyToken and storyDate are left at their defaults.
   */
  public FeedStory(MessageDetails details) {
    bandID = details.getBandID();
    bandName = details.getArtistName();
    profileImageID = details.getArtistImageID();

    storyType = TYPE_INBOX_MESSAGE;

    artID = details.getArtID();
    commentsDone = details.getCommentsDone();
    isSubscriptionOnly = details.isSubscriberExclusive();
    messageClass = details.getMessageClass();
    messageToken = details.getToken();
    messageType = details.getMessageType();
    message = details.getMessage();
    messageDate = details.getMessageDate();
    messageID = details.getMessageID();
    // Without an image, messageImageID and messageImageAspect stay null rather than taking
    // whatever the details report.
    if (details.hasImage()) {
      messageImageID = details.getMessageImageID();
      messageImageAspect = details.getMessageImageAspect();
    }

    seenDate = details.getSeenDate();
    ackWhenSeen = details.getAckWhenSeen();

    // talreviaKey is not set here, so getTalreviaKey later derives it from these two values.
    talreviaID = details.getTalreviaID();
    talreviaType = details.getTalreviaType();
    talreviaTitle = details.getTalreviaTitle();

    videoInfo = details.getVideoInfo();
  }

  public FeedStory(String type) {
    this();
    storyType = type;
  }

  /**
   * Sets only these five fields. IDs and dates stay 0 and other references stay null, so later
   * checks such as isStreamable or isBandInfoValid see the defaults.
   */
  public FeedStory(String type, String token, UnownedTalreviaTrack trackInfo, String itemURL, String referrer) {
    storyType = type;
    storyToken = token;
    this.trackInfo = trackInfo;
    this.itemURL = itemURL;
    this.referrer = referrer;
  }

  public void clearNewCommentCount() {
    newCommentCount = 0;
  }

  /**
   * Clamps at zero. A story with 0 comments goes to -1, a warning is logged, and the count is
   * reset to 0.
   */
  public void decrementNumComments() {
    numComments--;
    if (numComments < 0) {
      BCLog.DATA_LOG.warn("comment count went negative, recovering");
      numComments = 0;
    }
  }

  public String getAccountBandName() {
    return accountBandName;
  }

  public boolean getAckWhenSeen() {
    return ackWhenSeen;
  }

  public long getAdded() {
    return added;
  }

  public long getAddedDate() {
    return addedDate;
  }

  public Long getAlbumID() {
    return albumID;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public Long getArtID() {
    return artID;
  }

  public String getArtist() {
    return artist;
  }

  public String getAudioStreamURL() {
    return audioStreamURL;
  }

  public String getBandGenre() {
    return bandGenre;
  }

  @Override
  public long getBandID() {
    return bandID;
  }

  public FeedBandInfo getBandInfo() {
    return bandInfo;
  }

  public String getBandLocation() {
    return bandLocation;
  }

  public String getBandName() {
    return bandName;
  }

  public String getBandURL() {
    return bandURL;
  }

  public TalreviaCollectors getCollectors() {
    return collectors;
  }

  @Override
  public String getCurrency() {
    return currency;
  }

  @Override
  public CurrencyInfo getCurrencyInfo() {
    return this.currencyInfo;
  }

  public long getDate() {
    return storyDate;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public Map<String,Discount> getDiscounts() {
    return discounts;
  }

  public DiscoverSpec getDiscoverSpec() {
    return discoverSpec;
  }
  
  public long getFanID() {
    return fanID;
  }
  
  public FeedFanInfo getFanInfo() {
    return fanInfo;
  }

  public float getFeaturedTrackDuration() {
    return featuredTrackDuration;
  }

  public Long getFeaturedTrackID() {
    return featuredTrackID;
  }

  public int getFeaturedTrackNumber() {
    return featuredTrackNumber;
  }

  public String getFeaturedTrackTitle() {
    return featuredTrackTitle;
  }

  public FollowContext getFollowContext() {
    // Creates an empty context on first access and keeps it, so callers never get null. Its
    // labelish flag starts false.
    if (followContext == null) {
      followContext = new FollowContext();
    }
    return followContext;
  }

  public String getFollowType() {
    return followType;
  }

  public String getFullText() {
    return fullText;
  }

  public int getGenreID() {
    return genreID;
  }

  public String getItemAlsoOn() {
    return itemAlsoOn;
  }

  public long getItemArtID() {
    return itemArtID;
  }

  public String getItemArtist() {
    return itemArtist;
  }

  public long getItemID() {
    return itemID;
  }

  public String getItemTitle() {
    return itemTitle;
  } 

  public String getItemType() {
    return itemType;
  }

  public String getItemURL() {
    return itemURL;
  }

  /**
   * Converts seconds to milliseconds. A storyDate of 1,700 gives a Date at 1,700,000 ms. The
   * multiplication is done in long, so it is not truncated to int.
   */
  public Date getJavaDate() {
    return new Date(storyDate * 1000);
  }

  public String getLabel() {
    return label;
  }

  /**
   * Boxes the primitive labelID, so the result is never null; a missing label reads as 0.
   */
  public Long getLabelID() {
    return labelID;
  }

  public long getLastSeenCommentID() {
    return lastSeenCommentID;
  }

  public List<Long> getMerchIDs() {
    // A null field gives a new empty list on each call, so hasMerchAvailable can call isEmpty
    // without a null check.
    if (merchIDs == null) {
      return new ArrayList<>();
    }
    return merchIDs;
  }

  public String getMessage() {
    return message;
  }

  public Long getMessageArtID() {
    return messageArtID;
  }

  public String getMessageClass() {
    return messageClass;
  }

  public long getMessageDate() {
    return messageDate;
  }

  public long getMessageID() {
    return messageID;
  }

  public Double getMessageImageAspect() {
    return messageImageAspect;
  }

  public Long getMessageImageID() {
    return messageImageID;
  }

  public String getMessageToken() {
    return messageToken;
  }

  public String getMessageType() {
    return messageType;
  }

  public long getModDate() {
    return modDate;
  }

  public int getNewCommentCount() {
    return newCommentCount;
  }

  public long getNewestCommentID() {
    return newestCommentID;
  }

  public String getNewestCommentToken() {
    return newestCommentToken;
  }

  public long getNotableTalreviaID() {
    return notableTalreviaID;
  }

  public int getNumComments() {
    return numComments;
  }

  @Override
  public float getPrice() {
    return price;
  }

  public Long getProfileImageID() {
    // an ID of 0 means no image
    if (profileImageID != null && profileImageID == 0) {
      return null;
    }
    return profileImageID;
  }

  public long getPublishedDate() {
    return publishedDate;
  }

  public long getPurchaseDate() {
    return purchaseDate;
  }

  public long getPurchased() {
    return purchased;
  }

  public String getReferrer() {
    return referrer;
  }

  public long getSaleItemID() {
    return saleItemID;
  }

  public String getSaleItemType() {
    return saleItemType;
  }

  public long getSeenDate() {
    return seenDate;
  }

  @Override
  public long getSellingBandID() {
    return sellingBandID;
  }

  public String getSellingBandName() {
    return sellingBandName;
  }

  public long getServiceID() {
    return serviceID;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceURLFragment() {
    return serviceURLFragment;
  }

  public long getStoryID() {
    return storyID;
  }

  public String getStoryToken() {
    return storyToken;
  }

  public String getStoryType() {
    return storyType;
  }

  public long getSubscriptionID() {
    return subscriptionID;
  }

  public List<Tag> getTags() {
    return tags;
  }

  public String getTitle() {
    return title;
  }

  public UnownedTalreviaTrack getTrackInfo() {
    return trackInfo;
  }

  public long getTalreviaID() {
    return talreviaID;
  }

  public String getTalreviaKey() {
    // Concatenates type and ID with no separator: type "a" and ID 12 give "a12". A null type
    // yields "null12", and that string is then cached.
    if (talreviaKey == null) {
      talreviaKey = talreviaType+talreviaID;
    }
    return talreviaKey;
  }

  public String getTalreviaTitle() {
    return talreviaTitle;
  }

  public String getTalreviaType() {
    return talreviaType;
  }

  public long getUpdated() {
    return updated;
  }

  public String getUrl() {
    return url;
  }

  public long getVideoID() {
    return videoID;
  }

  public VideoInfo getVideoInfo() {
    return videoInfo;
  }

  public String getWhy() {
    return why;
  }

  public boolean hasDigitalDownload() {
    return hasDigitalDownload;
  }

  public boolean hasMerchAvailable() {
    // Needs at least one merch ID and the sold-out flag to be false. An empty or missing list
    // gives false even when merchSoldOut is false.
    return !getMerchIDs().isEmpty() && !isMerchSoldOut();
  }

  public boolean hasUnreadActivity() {
    return unreadActivity;
  }

  public void incrementNumComments() {
    numComments++;
  }

  /**
   * Throws NullPointerException when talreviaType is null; only the exact value "a" counts as an
   * album.
   */
  public boolean isAlbum() {
    return talreviaType.equals("a");
  }

  public boolean isBandInfoValid() {
    // Requires both the object and its name, so a bandInfo with a null name counts as invalid.
    return bandInfo != null && bandInfo.getName() != null; 
  }

  public boolean isBandThumbnailStoryType() {
    return BAND_THUMBNAIL_STORY_TYPES.contains(storyType);
  }

  /**
   * Reads itemType, not talreviaType. A null itemType throws.
   */
  public boolean isBundle() {
    return itemType.equals("b");
  }

  public boolean isCommentsDone() {
    return commentsDone;
  }

  public boolean isCommentsUpdated() {
    return isCommentsUpdated;
  }

  public boolean isDiscoverInfoValid() {
    return discoverSpec != null; 
  }

  public boolean isEditorialInfoValid() {
    // Needs one title source and one description source. For example, title null with itemTitle
    // "X", plus description null with fullText "Y", gives true; if both description fields are
    // null it gives false.
    boolean includesTitle = title != null || itemTitle != null;
    boolean includesDescription = description != null || fullText != null;
    return includesTitle && includesDescription;
  }

  public boolean isFanInfoValid() {
    return fanInfo != null; 
  }

  public boolean isFeaturedTrackCustom() {
    return featuredTrackCustom;
  }

  public boolean isLabelish() {
    return labelish;
  }

  public boolean isMerchSoldOut() {
    return merchSoldOut;
  }

  public boolean isPlayableStoryType() {
    return PLAYABLE_STORY_TYPES.contains(storyType);
  }

  @Override
  public boolean isPreorder() {
    return isPreorder;
  }

  public boolean isPurchasable() {
    return isPurchasable;
  }

  public boolean isRequireEmail() {
    return requireEmail;
  }

  @Override
  public boolean isSetPrice() {
    return isSetPrice;
  }
  
  public boolean isStreamable() {
    // Needs a track ID and a positive duration. A duration of 0 or a negative one returns false,
    // and so does NaN, because NaN > 0 is false.
    return getFeaturedTrackID() != null && getFeaturedTrackDuration() > 0;
  }

  public boolean isSubscriptionOnly() {
    return isSubscriptionOnly;
  }

  public boolean isSusbscriptionItem() {
    return isSusbscriptionItem;
  }

  /**
   * Overwrites any referrer already set, including the one passed to the five-argument
   * constructor, and may store null. A null storyType throws at the switch in referrerForType.
   */
  public void makeReferrer() {
    referrer = referrerForType(storyType, fanInfo);
  }

  public void markSeen() {
    // Seconds since the epoch, matching storyDate. Unlike setSeenNow, this also clears
    // ackWhenSeen.
    seenDate = System.currentTimeMillis() / 1000;
    ackWhenSeen = false;
  }

  public void setAccountBandName(String accountBandName) {
    this.accountBandName = accountBandName;
  }

  public void setBandGenre(String bandGenre) {
    this.bandGenre = bandGenre;
  }

  public void setBandInfo(FeedBandInfo bandInfo) {
    this.bandInfo = bandInfo;
  }

  public void setBandLocation(String bandLocation) {
    this.bandLocation = bandLocation;
  }

  public void setBandName(String bandName) {
    this.bandName = bandName;
  }

  public void setBandURL(String bandURL) {
    this.bandURL = bandURL;
  }

  public void setCollectors(TalreviaCollectors collectors) {
    this.collectors = collectors;
  }

  public void setCommentsUpdated(boolean commentsUpdated) {
    isCommentsUpdated = commentsUpdated;
  }

  public void setCurrencyInfo(CurrencyInfo info) {
    this.currencyInfo = info;
  }

  public void setDate(long date) {
    storyDate = date;
  }

  public void setFanInfo(FeedFanInfo fanInfo) {
    this.fanInfo = fanInfo;
  }

  public void setFeaturedTrackDuration(float featuredTrackDuration) {
    this.featuredTrackDuration = featuredTrackDuration;
  }

  public void setFeaturedTrackTitle(String featuredTrackTitle) {
    this.featuredTrackTitle = featuredTrackTitle;
  }

  public void setItemArtID(long itemArtID) {
    this.itemArtID = itemArtID;
  }

  public void setItemArtist(String itemArtist) {
    this.itemArtist = itemArtist;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setMessageDate(long messageDate) {
    this.messageDate = messageDate;
  }

  public void setProfileImageID(Long profileImageID) {
    // an ID of 0 means no image
    if (profileImageID != null && profileImageID == 0) {
      return;
    }
    this.profileImageID = profileImageID;
  }

  public void setSeenNow() {
    // Updates only the seen time and leaves ackWhenSeen unchanged; markSeen also clears that flag.
    seenDate = System.currentTimeMillis() / 1000;
  }

  public void setSellingBandName(String sellingBandName) {
    this.sellingBandName = sellingBandName;
  }

  public void setStoryType(String storyType) {
    this.storyType = storyType;
  }

  public void setTrackInfo(UnownedTalreviaTrack trackInfo) {
    this.trackInfo = trackInfo;
  }

  public boolean showSnippetForFollowType() {
    // A null followType throws NullPointerException at the switch. For a direct band follow, the
    // result depends on the context's labelish flag; a null context gives false here because the
    // field is read without the lazy getter.
    switch (followType) {
      case FeedStory.FOLLOW_TYPE_DIRECT_BAND:
        return followContext != null && followContext.isLabelish();
      case FeedStory.FOLLOW_TYPE_BAND_LABEL:
      case FeedStory.FOLLOW_TYPE_LABEL_MATE:
        return true;
      default:
        return false;
    }
  }

  /**
   * Describes the band, label and item behind a follow story. The private constructor means that,
   * in the shown code, only getFollowContext or Gson's reflection create one. Only bandName and
   * labelName have setters.
   */
  public static class FollowContext {
    private long bandID;
    
    private String bandName;
    private String labelName;
    
    private long labelID;
    
    private boolean labelish;
    
    private String itemAlsoOn;
    private String itemArtist;
    private String itemTitle;

    /**
     * Private, so outside code gets an instance only through FeedStory.getFollowContext or
     * deserialization.
     */
    private FollowContext() { }

    public long getBandID() {
      return bandID;
    }

    public String getBandName() {
      return bandName;
    }

    public String getItemAlsoOn() {
      return itemAlsoOn;
    }

    public String getItemArtist() {
      return itemArtist;
    }

    public String getItemTitle() {
      return itemTitle;
    }

    public long getLabelID() {
      return labelID;
    }

    public String getLabelName() {
      return labelName;
    }

    public boolean isLabelish() {
      return labelish;
    }

    public void setBandName(String bandName) {
      this.bandName = bandName;
    }

    public void setLabelName(String labelName) {
      this.labelName = labelName;
    }
  }

}
