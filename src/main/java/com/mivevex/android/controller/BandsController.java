package com.mivevex.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.Followable;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.bands.BandFirstFollowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches full band details by ID and tracks which band IDs the user follows. The followed IDs are
 * kept in memory and persisted in the "bands" preferences as a JSON array string.
 */
public class BandsController implements FollowController<Followable>
{
   public static final String FOLLOW_CONTROLLER_TYPE = "bands";

   private final PlayerApplication mApp;
   private final Map<Long, BandFull> mBandCache;
   private final SharedPreferences mPrefs;

   // track all the band IDs we follow
   private HashSet<Long> mFollowingBandIds = new HashSet<>();

   // keep track of pending band downloads
   private HashMap<Long, Promise<BandFull>> bandDownloads = new HashMap<>();

   public BandsController(PlayerApplication app)
   {
      mApp = app;
      mBandCache = new HashMap<>();
      mPrefs = mApp.getSharedPreferences("bands", Context.MODE_PRIVATE);
      loadFollowingBandIds();
   }

   /**
    * The cache is reused only when its login state matches the current one. For example, a band
    * cached from a logged-out request is downloaded again once the user is logged in, because the
    * earlier data may lack per-user fields.
    */
   public Promise<BandFull> getBand(long bandId)
   {
      Promise<BandFull> result;
      if (mBandCache.containsKey(bandId)) {
         BandFull band = mBandCache.get(bandId);

         // If the band info is from a logged-in request or the user isn't currently logged in
         // return the cached band, otherwise refresh the cached info
         if ((band.isFromLoggedInRequest() && mApp.api().loggedIn()) ||
                 (!band.isFromLoggedInRequest() && !mApp.api().loggedIn())) {
            result = new Promise<>();
            result.resolve(mBandCache.get(bandId));
         } else {
            result = downloadBandDetails(bandId);
         }
      } else {
         result = downloadBandDetails(bandId);
      }

      return result;
   }

   /**
    * Convenience overload that wraps the single ID in a one-element set.
    */
   public void remove(long bandId)
   {
      Set<Long> ids = new HashSet<>(1);
      ids.add(bandId);
      remove(ids);
   }

   public void remove(Set<Long> bandIds)
   {
      for (long id : bandIds) {
         mBandCache.remove(id);
      }
   }

   /**
    * Drops every cached band and followed band ID and deletes the stored ID list. commit() writes
    * synchronously, so the removal is on disk before this returns.
    */
   public void clear()
   {
      mBandCache.clear();
      mFollowingBandIds.clear();
      mPrefs.edit().remove("following_band_ids").commit();
   }

   //-----------------------------------------------------------------------------------------
   //region FollowController

   public Promise<Boolean> isFollowed(long bandId)
   {
      final Promise<Boolean> result = new Promise<>();

      // ID 0 resolves as not followed without a network call.
      if (bandId == 0) {
         result.resolve(false);
         return result;
      }

      // Check the set of followed band IDs first. If the band ID isn't there, check if we
      // have a cached followed value for that band and if that value is non-null, use that.
      // If we still don't have a definite followed value from cache, check the network.
      if (mFollowingBandIds.contains(bandId)) {
         result.resolve(true);
         return result;
      }
      else if (mBandCache.containsKey(bandId) && null != mBandCache.get(bandId).isFollowed()) {
         result.resolve(mBandCache.get(bandId).isFollowed());
         return result;
      }

      downloadBandDetails(bandId)
      .addSuccessListener(new Promise.SuccessListener<BandFull>() {
         @Override
         public void onSuccess(BandFull data) {
            // Only a positive result is added to the followed set; a negative one leaves the set
            // untouched.
            if (data.isFollowed()) {
               mFollowingBandIds.add(data.getId());
            }
            result.resolve(data.isFollowed());
         }
      })
      .addFailureListener(new Promise.FailureListener() {
         @Override
         public void onFailure(String message, Throwable err) {
            result.fail(message, err);
         }
      });

      return result;
   }

   @Override
   public Promise<Boolean> isFollowed(Followable f)
   {
      return isFollowed(f.getId());
   }

   @Override
   public Promise<Boolean> follow(final Followable f)
   {
      final Promise<Boolean> result = new Promise<>();
      // A null followed state counts as not followed, so the follow request still goes out.
      if (null != f.isFollowed() && f.isFollowed()) {
         // isFollowed might be null
         result.resolve(true);
      } else {
         // The flag is set before the request so the UI reflects it at once. The error listener
         // reverts it.
         f.setIsFollowed(true);

         // Update the first time follow preference here
         mApp.settings().setFirstTimeBandFollow(false);

         mApp.api().followBand(f.getId(), null)
         .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
            @Override
            public void onSuccessOnMainThread(JSONObject data)
            {
               // An uncached band is downloaded so that the cache picks up its new state. A cached
               // one is updated in place.
               if (!mBandCache.containsKey(f.getId())) {
                  downloadBandDetails(f.getId());
               } else {
                  mBandCache.get(f.getId()).setIsFollowed(true);
               }

               mApp.feed().simpleSetBandFollowed(f.getId(), true);
               mFollowingBandIds.add(f.getId());
               result.resolve(true);
            }
         })
         .addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err)
            {
               f.setIsFollowed(false);
               result.fail(message, err);
            }
         });
      }

      return result;
   }

   @Override
   public Promise<Boolean> unfollow(final Followable f)
   {
      final Promise<Boolean> result = new Promise<>();
      // A null followed state counts as followed, so the unfollow request still goes out.
      if (null != f.isFollowed() && !f.isFollowed()) {
         // isFollowed might be null
         result.resolve(false);
      } else {
         f.setIsFollowed(false);

         mApp.api().unfollowBand(f.getId(), null)
         .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
            @Override
            public void onSuccessOnMainThread(JSONObject data)
            {
               if (!mBandCache.containsKey(f.getId())) {
                  downloadBandDetails(f.getId());
               } else {
                  mBandCache.get(f.getId()).setIsFollowed(false);
               }

               mApp.feed().simpleSetBandFollowed(f.getId(), false);
               mFollowingBandIds.remove(f.getId());
               result.resolve(false);
            }
         })
         .addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err)
            {
               // the unfollow failed, so the band is still followed
               f.setIsFollowed(true);
               result.fail(message, err);
            }
         });
      }

      return result;
   }

   @Override
   public Promise<FollowUnfollowResult> followUnfollow(final Followable f)
   {
      final Promise<FollowUnfollowResult> result = new Promise<>();

      // One listener forwards errors from the download and from the follow or unfollow call to the
      // same result.
      final Promise.FailureListener errorListener = new Promise.FailureListener() {
         @Override
         public void onFailure(String message, Throwable err) {
            result.fail(message, err);
         }
      };

      // When both are known, the cached band is toggled instead of f, so the cached followed flag
      // decides which way to go. Otherwise (also when the cached flag is null) fresh details are
      // downloaded first.
      if (null != f.isFollowed() && mBandCache.containsKey(f.getId())
              && null != mBandCache.get(f.getId()).isFollowed()) {
         final BandBasic data = mBandCache.get(f.getId());
         if (data.isFollowed()) {
            unfollow(data)
            .addSuccessListener(new Promise.SuccessListener<Boolean>() {
               @Override
               public void onSuccess(Boolean isFollowed) {
                  result.resolve(new FollowUnfollowResult(data, false));
               }
            })
            .addFailureListener(errorListener);
         } else {
            follow(data)
            .addSuccessListener(new Promise.SuccessListener<Boolean>() {
               @Override
               public void onSuccess(Boolean isFollowed) {
                  result.resolve(new FollowUnfollowResult(data, true));
               }
            })
            .addFailureListener(errorListener);
         }
      } else {
         downloadBandDetails(f.getId())
         .addSuccessListener(new Promise.SuccessListener<BandFull>() {
            @Override
            public void onSuccess(final BandFull data) {
               if (data.isFollowed()) {
                  unfollow(data)
                  .addSuccessListener(new Promise.SuccessListener<Boolean>() {
                     @Override
                     public void onSuccess(Boolean isFollowed) {
                        result.resolve(new FollowUnfollowResult(data, false));
                     }
                  })
                  .addFailureListener(errorListener);
               } else {
                  follow(data)
                  .addSuccessListener(new Promise.SuccessListener<Boolean>() {
                     @Override
                     public void onSuccess(Boolean isFollowed) {
                        result.resolve(new FollowUnfollowResult(data, true));
                     }
                  })
                  .addFailureListener(errorListener);
               }
            }
         })
         .addFailureListener(errorListener);
      }

      return result;
   }

   @Override
   public void simpleSetFollowed(long id, boolean isFollowed)
   {
      // Updates both the cache and the followed-ID set, with no network call.
      if (mBandCache.containsKey(id)) {
         mBandCache.get(id).setIsFollowed(isFollowed, true);
      }

      // keep mFollowingBandIds in sync with the given followed state
      if (mFollowingBandIds.contains(id) && !isFollowed) {
         mFollowingBandIds.remove(id);
      } else if (!mFollowingBandIds.contains(id) && isFollowed) {
         mFollowingBandIds.add(id);
      }
   }

   @Override
   public String getType()
   {
      return FOLLOW_CONTROLLER_TYPE;
   }

   @Override
   public void maybeShowFirstTimeFollowDialog(Context c, Followable followable)
   {
      // followable must be a BandBasic because of the cast below. The setting is cleared by
      // follow(), not here.
      if (mApp.settings().isFirstTimeBandFollow()) {
         // show the dialog
         new BandFirstFollowDialog(c, (BandBasic) followable).show();

         // post the record-first-band-follow API endpoint
         mApp.api().recordFirstBandFollowNotice(followable.getId())
         .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
               if (BCLog.on()) BCLog.i("Successfully recorded first band follow");
            }
         })
         .addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err) {
               if (BCLog.on()) BCLog.e("Failed to record first band follow, resetting preference to true", err);
               // Setting it back to true lets the dialog and the record call happen again on the
               // next follow.
               mApp.settings().setFirstTimeBandFollow(true);
            }
         });
      }
   }

   //endregion
   //-----------------------------------------------------------------------------------------

   /**
    * Download the given band data and cache the result, returning a promise with the band
    * data.
    *
    * @param bandId The band ID.
    *
    * @return The band promise.
    */
   public Promise<BandFull> downloadBandDetails(final long bandId)
   {
      Promise<BandFull> promise;
      // Concurrent requests for the same band share one in-flight promise. The entry is removed
      // when the download succeeds or fails, and a result replaces any cached copy.
      if (bandDownloads.containsKey(bandId)) {
         promise = bandDownloads.get(bandId);
      }
      else {
         promise = mApp.api().bandDetails(bandId)
            .addSuccessListener(new Promise.SuccessListener<BandFull>() {
               @Override
               public void onSuccess(BandFull data) {
                  bandDownloads.remove(bandId);
                  mBandCache.put(data.getId(), data);
               }
            })
            .addFailureListener(new Promise.FailureListener() {
               @Override
               public void onFailure(String message, Throwable err) {
                  bandDownloads.remove(bandId);
               }
            });
         bandDownloads.put(bandId, promise);
      }
      return promise;
   }

   public BandFull getCachedBand(long bandID)
   {
      // Returns null when the band is not cached. This method never triggers a download.
      return (mBandCache.containsKey(bandID)) ? mBandCache.get(bandID) : null;
   }

   /**
    * @return A list of all the bands that theoretically the logged-in user should have
    * in their collection.
    */
   public List<BandBasic> getCollectionBandInfo()
   {
      ArrayList<BandBasic> bands = new ArrayList<>();

      SQLiteDatabase db = mApp.model().getReadableDatabase();
      // Art IDs are filtered in the join condition rather than in WHERE, so bands with no art
      // still produce a row with null art columns. GROUP BY gives one row per band, taking the art
      // columns from one of its joined rows.
      Cursor c = db.rawQuery(
         "SELECT bands.id AS band_id, bands.name AS band_name, " +
            "bands.image_id AS band_image_id, bands.page_url AS band_page_url, " +
               "albums.art_id AS album_art_id, tracks.art_id AS track_art_id " +
            "FROM bands " +
            "LEFT JOIN albums ON albums.band_id = bands.id AND albums.art_id IS NOT NULL " +
            "LEFT JOIN tracks ON tracks.band_id = bands.id AND tracks.art_id IS NOT NULL " +
            "GROUP BY bands.id",
         new String[]{}
      );

      try {
         int idIndex = c.getColumnIndex("band_id");
         int nameIndex = c.getColumnIndex("band_name");
         int imageIdIndex = c.getColumnIndex("band_image_id");
         int urlIndex = c.getColumnIndex("band_page_url");
         int albumArtIdIndex = c.getColumnIndex("album_art_id");
         int trackArtIdIndex = c.getColumnIndex("track_art_id");

         while (c.moveToNext()) {
            boolean isArt = false;
            long imageId = c.getLong(imageIdIndex);
            // isArt marks that imageId now holds album or track art rather than a band image.
            if (imageId < 1) {
               // default art -- try album, then track art
               isArt = true;

               long albumImageId = c.getLong(albumArtIdIndex);
               // Album art is used only when its ID is above 1. Otherwise the track art ID is
               // taken, which may also be empty.
               if (albumImageId > 1) {
                  // band has album art
                  imageId = albumImageId;
               } else {
                  // band has track art or no art at all
                  imageId = c.getLong(trackArtIdIndex);
               }
            }

            bands.add(new BandBasic(
               c.getLong(idIndex),
               c.getString(nameIndex),
               "",
               imageId,
               -1L,
               false,
               isArt
            ));
         }
      } finally {
         c.close();
      }

      return bands;
   }

   public void setFollowingBandIds(JSONArray followingBandIds)
   {
      setFollowingBandIds(followingBandIds, true);
   }

   /**
    * Replaces the whole set rather than merging into it. A null array leaves the set empty and is
    * stored as "[]". optLong turns a non-numeric entry into 0.
    */
   public synchronized void setFollowingBandIds(JSONArray followingBandIds, boolean persist)
   {
      mFollowingBandIds.clear();
      if (null != followingBandIds) {
         int len = followingBandIds.length();
         for (int i = 0; i < len; ++i) {
            mFollowingBandIds.add(followingBandIds.optLong(i));
         }
      }

      if (persist) {
         // store the JSON array we received (avoids iterating over followingBandIds)
         SharedPreferences.Editor editor = mPrefs.edit();
         editor.putString("following_band_ids", (followingBandIds != null) ? followingBandIds.toString() : "[]");
         editor.commit();
      }
   }

   public void loadFollowingBandIds()
   {
      try {
         // Passes persist=false so that the value just read is not written back.
         setFollowingBandIds(new JSONArray(mPrefs.getString("following_band_ids", "[]")), false);
      } catch (JSONException e) {
         // fall back to an empty list
         setFollowingBandIds(new JSONArray(), false);
      }
   }
}
