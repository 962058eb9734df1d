/*
 * Plain data holder that Gson fills from one story json object; StoryTypeAdapterFactory.Adapter
 * reads a json array into a list of these and hands each one to the constructor of the story class
 * registered for its storyType. Fields without @SerializedName get whatever key name the Gson
 * instance's naming policy maps them to, while annotated fields name their keys directly.
 * Date-like keys marked with @JsonAdapter go through BCGson.JsonDateTypeAdapter before they land
 * in a long; the others are read as plain json numbers.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.discover.data.DiscoverSpec;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCGson;

import java.util.List;

/** Raw fields of a story as decoded from json, including date fields. */
final class StoryDTO {
    /**
     * Boxed so that an absent or null album id stays null instead of becoming 0, as a primitive
     * long would; labelId, messageImageAspect and messageImageId follow the same rule.
     */
    public Long albumId;
    public String albumTitle;
    public long artId;
    public String artist;
    public String audioStreamUrl;
    public long bandId;
    public String bandName;
    public String bandUrl;
    public String bandLocation;
    public String currency;
    public double price;

    @SerializedName("context")
    public FollowContext followContext; // serialized from the nested object 'context'

    /**
     * This field and publishedDateSeconds use the same adapter as the ...Millis fields, so the
     * unit stored here is whatever that adapter yields, whatever the name suffix says.
     */
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    @SerializedName("date")
    public long dateSeconds;

    /**
     * Accepts either the desc key or the description key; if a json object carries both, Gson
     * keeps the value it reads last.
     */
    @SerializedName(value="desc", alternate="description")
    public String description;
    public DiscoverSpec discoverSpec;

    public long fanId;
    public String fullText;
    public int genreId;

    @SerializedName("unread_activity")
    public boolean hasUnreadActivity;
    /**
     * Defaults to true when the key is missing, because Gson builds this class through its
     * implicit no-arg constructor, which runs field initializers; every other primitive field
     * defaults to false or 0.
     */
    public boolean hasDigitalDownload = true;
    public boolean isPurchasable;
    public boolean isSubscriptionOnly;
    public boolean labelish;
    public boolean merchSoldOut;
    public boolean requireEmail;
    public boolean commentsDone;
    public boolean isSetPrice;
    public boolean isPreorder;

    @SerializedName("added_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long addedDateMillis;

    @SerializedName("added")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long addedMillis;

    @SerializedName("mod_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long modDateMillis;

    @SerializedName("published_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long publishedDateSeconds;

    @SerializedName("purchase_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long purchaseDateMillis;

    @SerializedName("purchased")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long purchasedMillis;

    /**
     * Unlike the neighbouring date fields, storyDateSeconds, seenDateSeconds and
     * messageDateSeconds have no adapter and take the json number as it is.
     */
    @SerializedName("story_date")
    public long storyDateSeconds;

    @SerializedName("updated")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    public long updatedMillis;

    @SerializedName("seen_date")
    public long seenDateSeconds;

    public boolean isSusbscriptionItem;
    public String itemAlsoOn;
    public long itemArtId;
    public long itemId;
    public String itemTitle;
    public String itemType;
    public String itemUrl;
    public String label;
    public Long labelId;
    public long lastSeenCommentId;
    public String messageClass;
    public long messageArtId;
    public String message;
    public Double messageImageAspect;
    public Long messageImageId;

    @SerializedName(value="message_date")
    public long messageDateSeconds;

    public long messageId;
    public String messageType;
    public long ntid;
    public String why;
    public long serviceId;
    public String serviceName;
    public String serviceUrlFragment;
    public int numComments;
    public int newCommentCount;

    @JsonAdapter(CommentToken.TokenTypeAdapter.class)
    public CommentToken newestCommentToken;

    public long newestCommentId;

    public List<DeprecatedComment> commentsHead;

    public String talreviaKey;
    public String talreviaType;
    public long talreviaId;
    public long[] merchIds;

    public String url;

    public long subscriptionId;
    public List<Tag> tags;
    public String followType;
    public String title;
    public String saleItemType;
    public long saleItemId;
    public String storyType;
    public long storyId;
    public long sellingBandId;

    @JsonAdapter(FeedToken.TokenTypeAdapter.class)
    public FeedToken storyToken;

    @JsonAdapter(MessageToken.TokenTypeAdapter.class)
    public MessageToken messageToken;

    public long featuredTrack;

    @SerializedName("featured_track_duration")
    public float featuredTrackDurationSeconds;

    @SerializedName("featured_track_custom")
    public boolean featuredTrackCustom;

    public int featuredTrackNumber;
    public String featuredTrackTitle;
    public long featuredTrackId;

    public DeprecatedVideoInfo videoInfo;
    public long videoId;
}
