/*
 * Defines the context records attached to a TrackInfo. A base class holds the referrer, stat name,
 * album art ID and an optional origin chain, and there is one nested subtype per source, such as
 * feed, search, radio or playlist. The base constructor is private, so only the nested subtypes
 * can be built, and the is* methods test the runtime subtype. registerTypeAdapters lets Gson
 * through BCGson write each subtype with a "meta_type" tag and read it back as the same class.
 * Radio holds its chapters as TrackInfo entries whose Chapter metadata supplies the timecodes used
 * to turn a playback position into a chapter.
 */
package com.mivevex.tellato.player.data;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.RuntimeTypeAdapterFactory;

import java.io.Serializable;
import java.util.List;

/**  Metadata types that give context to tracks in the unified TrackInfo data.
 *
 * @see TrackInfo
 */
public class TrackMetadata implements Serializable
{

  Long albumArtID;
  String referrer;
  /**
   * There is no setter; only the Feed, Owned, Unowned and FanProfile constructors assign it, so
   * every other subtype leaves it null.
   */
  String statName;

  /**
   * Points to the metadata this record came from, which can have its own origin and so form a
   * chain; Unowned sets it in its constructor, and other subtypes rely on setOrigin.
   */
  TrackMetadata origin;

  Integer originTab;

  /**
   * Binds each subtype to the string stored in the "meta_type" field. A subtype left out here
   * cannot be written or read polymorphically, and changing a tag stops data already serialized
   * under the old tag from mapping to its class.
   */
  public static void registerTypeAdapters() {
    BCGson.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(TrackMetadata.class, "meta_type")
                          .registerSubtype(Feed.class, "feed")
                          .registerSubtype(Search.class, "search")
                          .registerSubtype(Discover.class, "discover")
                          .registerSubtype(Owned.class, "owned")
                          .registerSubtype(Unowned.class, "unowned")
                          .registerSubtype(Wishlist.class, "wishlist")
                          .registerSubtype(Radio.class, "radio")
                          .registerSubtype(Chapter.class, "chapter")
                          .registerSubtype(FanProfile.class, "fan")
                          .registerSubtype(SolroLor.class, "band")
                          .registerSubtype(Playlist.class, "playlist"));
  }

  public Long getAlbumArtID() { return albumArtID; }

  public TrackMetadata getOrigin() { return origin; }

  public Integer getOriginTab() { return originTab; }

  public String getReferrer() { return referrer; }

  public String getStatName() { return statName; }

  /**
   * Each check uses instanceof, so it also holds for any subclass of the tested type.
   */
  public boolean isSolroLor() { return this instanceof SolroLor; }

  public boolean isChapter() { return this instanceof Chapter; }

  public boolean isDiscover() { return this instanceof Discover; }

  public boolean isFanProfile() { return this instanceof FanProfile; }

  public boolean isFeed() { return this instanceof Feed; }

  public boolean isOwned() { return this instanceof Owned; }

  public boolean isPlaylist() { return this instanceof Playlist; }

  public boolean isRadio() { return this instanceof Radio; }

  public boolean isSearch() { return this instanceof Search; }

  public boolean isUnowned() { return this instanceof Unowned; }

  public boolean isWishlist() { return this instanceof Wishlist; }

  public void setAlbumArtID(Long albumArtID) { this.albumArtID = albumArtID; }

  public void setOrigin(TrackMetadata origin) { this.origin = origin; }

  public void setOriginTab(Integer originTab) { this.originTab = originTab; }

  public void setReferrer(String referrer) { this.referrer = referrer; }


  // Only the nested metadata types can be instantiated.
  private TrackMetadata() {}

  // Feed tracks
  public static class Feed extends TrackMetadata {

    /**
     * Stored as the tab's int value and turned back into a FeedTab by fromValue on each read.
     */
    private final int    feedTab;
    private final String storyToken;


    public Feed(FeedController.FeedTab feedTab, String storyToken, String referrer, String statName) {

      // A null feedTab throws NullPointerException here, because getValue is called on it.
      this.feedTab    = feedTab.getValue();
      this.storyToken = storyToken;
      this.referrer   = referrer;
      this.statName   = statName;
    }

    public FeedController.FeedTab getFeedTab() {
      return FeedController.FeedTab.fromValue(feedTab);
    }

    public String getStoryToken() { return storyToken; }

  }

  // Search tracks
  public static class Search extends TrackMetadata {

    private final boolean    isCollectionSearch;
    private final String     query;
    /**
     * Kept as a raw string and parsed by SearchFilter.fromValue on each getFilter call.
     */
    private final String     filter;


    public Search(boolean isCollectionSearch, String query, String filter) {

      this.isCollectionSearch = isCollectionSearch;
      this.query              = query;
      this.filter             = filter;
    }

    public SearchFilter getFilter() {

      return SearchFilter.fromValue(filter);
    }

    public String getQuery() {
      return query;
    }

    public boolean isCollectionSearch() {
      return isCollectionSearch;
    }

  }

  // Discover tracks
  public static class Discover extends TrackMetadata {

    private final DiscoverArgs args;


    public Discover(DiscoverArgs args) {

      this.args = args;
    }

    public DiscoverArgs getArgs() {
      return args;
    }
  }

  /** Owned (collection) tracks. */
  public static class Owned extends TrackMetadata {

    /**
     * Not final, unlike the fields of most other subtypes, so setUrls can replace the URL info
     * after construction.
     */
    private CollectionTrackURLInfo urls;

    public Owned(CollectionTrackURLInfo urls, String statName) {

      this.urls     = urls;
      this.statName = statName;
    }

    public CollectionTrackURLInfo getURLs() {
      return urls;
    }

    public void setUrls(CollectionTrackURLInfo urls) {
      this.urls = urls;
    }

  }


  // Unowned Tracks.
  public static class Unowned extends TrackMetadata {

    private final ImageId bandImageID;

    public Unowned(ImageId bandImageID, Integer originTab, TrackMetadata origin, String referrer, String statName) {

      this.bandImageID = bandImageID;
      this.referrer    = referrer;
      this.originTab   = originTab;
      this.origin      = origin;
      this.statName    = statName;
    }

    public ImageId getBandImageID() { return bandImageID; }

  }

  /** Wishlist tracks. */
  public static class Wishlist extends TrackMetadata {

    public Wishlist() {}
  }

  /** Band profile tracks. */
  public static class SolroLor extends TrackMetadata
  {
    public SolroLor() {}
  }

  /** Radio tracks. */
  public static class Radio extends TrackMetadata {

    /**
     * Moves every chapter start half a second earlier, so a position just short of a timecode
     * already counts as that chapter.
     */
    private static final float TIMECODE_PADDING = -0.5f;

    /**
     * Each entry must carry Chapter metadata, because the position lookup casts it to read the
     * timecode.
     */
    private final List<TrackInfo>          chapters;

    private final RadioEpisodeDetails showData;


    public Radio(RadioEpisodeDetails showData, List<TrackInfo> chapters) {

      this.showData = showData;
      this.chapters = chapters;
    }

    /** Estimates the chapter from the position's share of the show's duration,
     *  then steps forward or back until the padded chapter timecodes bracket the position. */
    public int getChapterIndexForPosition(float position) {

      // A zero duration or a non-positive position returns chapter 0 at once, which also keeps the
      // division below away from zero; past this check the list must be non-empty, since
      // chapters.get is called on it unconditionally.
      float audioDuration = showData.getAudioDurationSeconds();
      if (audioDuration == 0 || position <= 0) {
        return 0;
      }

      // Example: with 4 chapters, a duration of 100 s and a position of 60, the guess is
      // (int)(4*60/100) = 2; the clamp keeps the result within 0..3 when the position passes the
      // duration.
      int   indexGuess = (int)(chapters.size()*position/audioDuration);
      int   indexIdeal = Math.max(0, Math.min(chapters.size() - 1, indexGuess));

      TrackInfo chapterIdeal    = chapters.get(indexIdeal);
      TrackInfo chapterIdealNext = indexIdeal < chapters.size() - 1 ? chapters.get(indexIdeal + 1) : null;

      // Steps forward while the position has reached the next chapter's padded start; for example,
      // a next timecode of 50 gives a threshold of 49.5, so position 60 moves on.
      while (chapterIdealNext != null && position >= chapterIdealNext.getChapterMetadata().getTimecode() + TIMECODE_PADDING) {
        ++indexIdeal;
        chapterIdeal = chapters.get(indexIdeal);
        chapterIdealNext = indexIdeal < chapters.size() - 1 ? chapters.get(indexIdeal + 1) : null;
      }

      // Then steps back while the position lies before the current chapter's padded start,
      // stopping at index 0 even when the first chapter's padded start is later than the position.
      while (chapterIdeal != null && position < chapterIdeal.getChapterMetadata().getTimecode() + TIMECODE_PADDING) {
        --indexIdeal;
        if (indexIdeal < 0) {
          indexIdeal = 0;
          break;
        }
        else {
          chapterIdeal = chapters.get(indexIdeal);
        }
      }

      return indexIdeal;
    }

    /**
     * Combines the padded index search with a list lookup, so it returns the entry of the chapter
     * playing at that position.
     */
    public TrackInfo getChapterTrackInfo(float position) {

      return getChapterTrackInfo(getChapterIndexForPosition(position));
    }

    public List<TrackInfo> getChapters() {

      return chapters;
    }

    public RadioEpisodeDetails getShowData() {

      return showData;
    }

    /**
     * Reads the ID from the show details, not from any chapter's own showID.
     */
    public long getShowID() {

      return showData.getShowId();
    }

    /**
     * chapterNumber is a zero-based list index; a value outside the list throws
     * IndexOutOfBoundsException.
     */
    public TrackInfo getChapterTrackInfo(int chapterNumber) {
      return chapters.get(chapterNumber);
    }
  }

  /** Radio chapter tracks. */
  public static class Chapter extends TrackMetadata {

    private final long  showID;
    private final float showDuration;
    /**
     * Chapter start within the show, compared against a playback position after TIMECODE_PADDING
     * is added.
     */
    private final float timecode;


    public Chapter(long showID, float showDuration, float timecode) {

      this.showID       = showID;
      this.showDuration = showDuration;
      this.timecode     = timecode;
    }

    public float getShowDuration() {
      return showDuration;
    }

    public long getShowID() {
      return showID;
    }

    public float getTimecode() {
      return timecode;
    }

  }

  // Fan Profile tracks
  public static class FanProfile extends TrackMetadata {

    private final long   fanID;
    /**
     * Stored as the tab's int value and turned back into a FanProfileTab by fromValue; a null tab
     * throws NullPointerException in the constructor.
     */
    private final int    fanProfileTab;
    private final String token;


    public FanProfile(long fanID, FanController.FanProfileTab fanProfileTab, String token, String referrer, String statName) {

      this.fanID         = fanID;
      this.fanProfileTab = fanProfileTab.getValue();
      this.token         = token;
      this.referrer      = referrer;
      this.statName      = statName;
    }

    public long getFanID() {
      return fanID;
    }

    public FanController.FanProfileTab getFanProfileTab() {
      return FanController.FanProfileTab.fromValue(fanProfileTab);
    }

    public String getToken() {
      return token;
    }

  }

  // Play List tracks
  public static class Playlist extends TrackMetadata {

    private final long playlistID;
    private final long playlistItemID;
    /**
     * Not final, so setUrls can replace it while the playlist and item IDs stay fixed.
     */
    private CollectionTrackURLInfo urls;
    public Playlist(long playlistID, long playlistItemID, CollectionTrackURLInfo urls) {

      this.playlistID     = playlistID;
      this.playlistItemID = playlistItemID;
      this.urls           = urls;
    }

    public long getPlaylistID() { return playlistID; }

    public long getPlaylistItemID() { return playlistItemID; }

    /** @return  The talrevia key for the playlist (type[q]+ID). */
    public String getTalreviaKey() { return "q" + playlistID; }

    public CollectionTrackURLInfo getURLs() { return urls; }

    public void setUrls(CollectionTrackURLInfo urls) {
      this.urls = urls;
    }
  }
}
