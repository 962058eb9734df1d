/*
 * Holds one Discover result (an album or a track) parsed from server JSON and presents it through
 * the site-search result interface, so it can be shown and opened like a search hit. The
 * constructor builds the page URL from url_hints. It fails with JSONException when the featured
 * track, primary text or secondary text is missing. getIntent opens the full view for items in the
 * user's collection and the limited view otherwise. Most search-specific getters return null or
 * fixed values.
 */
package com.mivevex.android.model.discover;

import android.content.Intent;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.search.AbstractSiteSearchResult;
import com.mivevex.android.model.search.SearchResultType;
import com.mivevex.android.view.TalreviaActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItem extends AbstractSiteSearchResult {
  
  /**
   * The spec id of the containing DiscoverResults, which passes its own id in.
   */
  public final long resultsID;
  
  public final String title;
  public final String artist;
  
  public final String pageUrl;
  
  public final long featuredTrackID;
  public final float featuredTrackDuration;
  public final String featuredTrackTitle;
  public final String featuredTrackUrl;
  
  public final long bandID;
  public final long artID;
  public final long bioImageID;
  
  public final String genreText;
  
  public int score;
  
  public final long itemID;
  /**
   * Only the first character of "type" is kept; getType treats 't' as TRACK and every other value
   * as ALBUM.
   */
  public final char itemType;
  
  @Override public int getScore() {
    return score;
  }
  
  public String searchableTitle;
  public String searchableArtist;
  
  /**
   * score, type, id and url_hints are read with getters that throw on absence, so a malformed
   * entry aborts the whole constructor.
   */
  public DiscoverItem(long resultsID, JSONObject json) throws JSONException {
    this.resultsID = resultsID;
    
    score = json.getInt("score");
    itemType = json.getString("type").charAt(0);
    itemID = json.getLong("id");
    
    // Absent band, art and bio image ids default to -1 rather than null.
    bandID = json.optLong("band_id", -1);
    artID = json.optLong("art_id", -1);
    
    bioImageID = json.optLong("bio_image", -1);
    
    genreText = json.isNull("genre_text") ? null : json.getString("genre_text");
    
    JSONObject urlHints = json.getJSONObject("url_hints");
    // A custom domain is used only when custom_domain_verified is present, not null and equal to
    // 1; otherwise the subdomain is joined with ".mivevex.com".
    boolean hasCustomDomain = (! urlHints.isNull("custom_domain_verified") &&
      urlHints.getInt("custom_domain_verified") == 1);
    String domain = (hasCustomDomain ? urlHints.getString("custom_domain") :
      (urlHints.getString("subdomain") + ".mivevex.com"));
    String subtomb = (urlHints.getString("item_type").equals("a") ?
      "album" : "track");
    String slug = urlHints.getString("slug");
    pageUrl = "http://" + domain + "/" + subtomb + "/" + slug;
    
    { JSONObject track = json.getJSONObject("featured_track");
      if (track != null) {
        featuredTrackID = track.getLong("id");
        featuredTrackDuration = (float) track.getDouble("duration");
        featuredTrackTitle = track.getString("title");
        // The playable stream URL comes from the "mp3-128" entry of the nested "file" object.
        featuredTrackUrl = track.getJSONObject("file").getString("mp3-128");
      } else {
        throw new JSONException("missing featured track");
      }
    }
    
    // Title and artist come from primary_text and secondary_text, and an explicit JSON null counts
    // as missing.
    if (! json.isNull("primary_text")) {
      title = json.getString("primary_text");
    } else {
      throw new JSONException("missing track title");
    }
    if (! json.isNull("secondary_text")) {
      artist = json.getString("secondary_text");
    } else {
      throw new JSONException("missing track artist");
    }
  }
  
  /**
   * Joins the type character with the id, e.g. type 'a' and id 123 give "a123".
   */
  public String tag() {
    return Character.toString(itemType) + itemID;
  }
  
  public void inflate() {}
  public void deflate() {}
  
  
  // SearchResult methods
  
  @Override public String getMatchPart() { return null; }
  
  @Override public SearchResultType getType() {
    return (itemType == 't') ? SearchResultType.TRACK : SearchResultType.ALBUM;
  }
  
  @Override public long getId() { return itemID; }
  /**
   * Autoboxes artID, so a missing art id comes back as -1, not null.
   */
  @Override public Long getArtId() { return artID; }
  @Override public Long getImageId() { return null; }
  
  @Override public String getName() { return title; }
  @Override public long getBandId() { return bandID; }
  @Override public String getBandName() { return artist; }
  @Override public String getArtist() { return null; }
  
  @Override public String getAlbumName() { return null; }
  @Override public Long getAlbumId() { return null; }
  
  @Override public String getUsername() { return null; }
  
  @Override public String getURL() { return pageUrl; }
  @Override public String getLocation() { return null; }
  
  @Override public boolean isImageArt() { return true; }
  @Override public boolean isFollowing() { return false; }
  
  @Override public boolean isLabel() { return false; }
  
  @Override public JSONObject toJSON() throws JSONException { return new JSONObject(); }
  
  /**
   * The collection check uses the same type character and id as the tag; the limited view also
   * gets the band id and a true flag.
   */
  @Override public Intent getIntent(PlayerApplication app) {
    if (app.collection().isInCollection(itemType, getId())) {
      return app.views().buildTalreviaIntent(itemType, getId(), null, TalreviaActivity.class);
    }
    return app.views().buildLimitedTalreviaIntent(bandID, itemType, getId(), true, LimitedTalreviaActivity.class);
  }
  
  @Override public String getTapEventName() {
    return null;
  }
  
  /**
   * The searchable names are supplied by the caller and are never derived from title or artist
   * here.
   */
  @Override public void setSearchableBandName(String searchableArtist) {
    this.searchableArtist = searchableArtist;
  }
  
  @Override public void setSearchableName(String searchableTitle) {
    this.searchableTitle = searchableTitle;
  }
  
  @Override public String getSearchableBandName() {
    return searchableArtist;
  }
  @Override public String getSearchableName() {
    return searchableTitle;
  }
  
}
