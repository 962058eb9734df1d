package com.mivevex.android.collection.model;

import android.database.Cursor;

import com.mivevex.android.model.ISearchableCollectionItem;

import java.util.List;

/**
 * Searchable names start null; only the ISearchableCollectionItem setters fill them.
 */
public class CollectionEntry implements ISearchableCollectionItem {
  // NOTE: the CollectionEntry constructor reads String data for the following
  // value, but instead of storing the String itself, we just save its
  // first character:
  public final char talreviaType; // 't' = track
  public final long albumID;
  // albumID is set only when the cursor has an "album_track" column;
  // otherwise it is -1

  public final long talreviaID;
  public final String title;
  public final String artist;
  public final long artID;
  public final long purchaseDate;
  public final long playCount;
  public final long lastPlayDate;
  public final boolean isCached;

  public final boolean isPreorder;

  public final Long bandID;

  public final long modDate;
  public final boolean isGift;
  public boolean isWishlist;

  public String searchableArtist;
  public String searchableTitle;

  public List<CollectionEntry> tracks;

  /**
   * Creates an entry from the current row of a collection cursor.
   *
   * @param cursor the Cursor fetched by the caller (entries are denormalized)
   *
   * @param excludeFromTrackCache if true, an entry that is not a track is
   * never marked as cached.
   */
  public CollectionEntry(Cursor cursor, boolean excludeFromTrackCache) {
    String talrevia_type = cursor.getString(cursor.getColumnIndex("talreviaType"));
    // talreviaType must be a non-null, non-empty string; only its first character is kept and later
    // compared with 't'.
    talreviaType = talrevia_type.charAt(0);

    talreviaID = cursor.getLong(cursor.getColumnIndex("talreviaID"));
    title = cursor.getString(cursor.getColumnIndex("title"));
    artist = cursor.getString(cursor.getColumnIndex("artist"));

    if (cursor.getColumnIndex("band_id") > -1) {
      bandID = cursor.getLong(cursor.getColumnIndex("band_id"));
    } else {
      // column "band_id" is not present in every query
      bandID = null;
    }

    int artColumn = cursor.getColumnIndex("art_id");
    // A NULL art_id becomes -1. The art_id column itself must be in the query.
    artID = cursor.isNull(artColumn) ? -1 : cursor.getLong(artColumn);

    purchaseDate = cursor.getLong(cursor.getColumnIndex("purchase_date"));
    playCount = cursor.getLong(cursor.getColumnIndex("play_count"));
    lastPlayDate = cursor.getLong(cursor.getColumnIndex("last_play_date"));

    // A track is cached when it has a cache date; an album is cached only when none of its tracks
    // is uncached and the caller did not exclude it.
    if (talreviaType == 't') {
      isCached = !cursor.isNull(cursor.getColumnIndex("track_cache_date"));
    } else {
      isCached = (cursor.getLong(cursor.getColumnIndex("uncached_album_tracks")) == 0 && !excludeFromTrackCache);
    }

    // Rows without album_track read is_preorder, treating NULL as not a preorder; rows with it are
    // never preorders and take trackAlbumID.
    if (cursor.getColumnIndex("album_track") == -1) {
      int isPreorderIdx = cursor.getColumnIndex("is_preorder");
      isPreorder = !cursor.isNull(isPreorderIdx) && cursor.getInt(isPreorderIdx) == 1;
      albumID = -1;
    } else {
      isPreorder = false;
      albumID = cursor.getLong(cursor.getColumnIndex("trackAlbumID"));
    }
    modDate = cursor.getLong(cursor.getColumnIndex("mod_date"));
    // Any non-NULL gift sender name marks the entry as a gift.
    isGift = !cursor.isNull(cursor.getColumnIndex("gift_sender_name"));

    searchableArtist = null;
    searchableTitle = null;
    tracks = null;
  }

  @Override
  public void setSearchableBandName(String bandName) {
    searchableArtist = bandName;
  }

  @Override
  public void setSearchableName(String albumName) {
    searchableTitle = albumName;
  }

  @Override
  public String getSearchableBandName() {
    return searchableArtist;
  }

  @Override
  public String getSearchableName() {
    return searchableTitle;
  }
}
