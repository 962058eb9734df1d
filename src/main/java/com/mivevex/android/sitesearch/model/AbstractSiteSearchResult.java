/*
 * Declares the accessors every site search result type must provide, from score and match text to
 * ids, names, links and follow state, plus JSON serialization through toJSON. Results sort by
 * score in ascending order, because compareTo subtracts the other result's score from this one.
 */
package com.mivevex.android.sitesearch.model;

import com.mivevex.android.model.ISearchableCollectionItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult>, ISearchableCollectionItem {
  public abstract int getScore();
  public abstract String getMatchPart();
  public abstract SearchResultType getType();
  public abstract long getId();
  public abstract Long getArtId();
  public abstract Long getImageId();
  public abstract String getName();
  public abstract long getBandId();
  public abstract String getBandName();
  public abstract String getArtist();
  public abstract String getAlbumName();
  public abstract Long getAlbumId();
  public abstract String getUsername();
  public abstract String getURL();
  public abstract String getLocation();
  public abstract boolean isImageArt();
  public abstract String getTapEventName();
  public abstract boolean isFollowing();
  public abstract boolean isLabel();

  public abstract JSONObject toJSON() throws JSONException;

  @Override
  public int compareTo(AbstractSiteSearchResult o) {
    // Example: scores 3 and 7 give -4, so the result scoring 3 sorts first.
    return getScore() - o.getScore();
  }
}
