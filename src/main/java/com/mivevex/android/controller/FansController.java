package com.mivevex.android.controller;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.fan.FanCollectionActivity;
import com.mivevex.android.model.Followable;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.fan.Fan;
import com.mivevex.android.model.fan.FanBasic;
import com.mivevex.android.model.fan.FanCollectionItem;
import com.mivevex.android.model.feed.CollectedByDeets;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.TrackURL;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller responsible for handling fans.
 */
public class FansController implements FollowController<Followable>, PlayerMetadataSource, AudioCache.MetadataSource {

	private final PlayerApplication mApp;
	/**
	 * Maps fan id to its cached data, basic or full. Paired with fanCached, which holds the time
	 * in ms each entry was stored or last read.
	 */
	private final Map<Long, FanBasic> fanCache;
	private final HashMap<Long, Long> fanCached;

	// Maximum lifetime of a cached Fan, in milliseconds.
	private static final long FAN_TTL = 600000L;

    // Number of collection items requested per fan details fetch.
    private static final int ITEM_PAGE_COUNT = 4;

	public static final String FOLLOW_CONTROLLER_TYPE = "fans";

	public static final char PLAYLIST_TYPE = 'z';

	public FansController(PlayerApplication app) {
		mApp = app;
		this.fanCache = new HashMap<>();
		this.fanCached = new HashMap<>();
	}

	@Override
	public Promise<Boolean> isFollowed(final Followable f) {
		final Promise<Boolean> result = new Promise<>();
		// A cached basic entry is enough to answer here. Only a miss goes through getFan and may
		// hit the network.
		if (fanCache.containsKey(f.getId())) {
			result.resolve(fanCache.get(f.getId()).isFollowed());
		} else {
			getFan(f.getId())
				.done(new Promise.DoneListener<Fan>() {
					@Override
					public void onPromiseDone(Fan data) {
						result.resolve(data.isFollowed());
					}
				})
				.error(new Promise.ErrorListener() {
					@Override
					public void onPromiseError(String message, Throwable err) {
						result.reject(message, err);
					}
				});
		}
		return result;
	}

	public Promise<Fan> getFan(long fanId) {
		Promise<Fan> result = new Promise<>();
		// Only full entries are served from the cache; a basic entry or a miss triggers a
		// download. The cast to Fan relies on isFull() entries being Fan instances.
		if (fanCache.containsKey(fanId) && fanCache.get(fanId).isFull()) {
			// Clean up and update the timestamp for this fan object.
			fanCached.remove(fanId);
			fanCached.put(fanId, System.currentTimeMillis());

			result.resolve((Fan) fanCache.get(fanId));
		} else {
			result = downloadFanData(fanId);
		}
		return result;
	}

	@Override
	public Promise<Boolean> follow(final Followable f) {
		final Promise<Boolean> result = new Promise<>();
		// A null followed state counts as not followed, so the request is sent.
		if (f.isFollowed() != null && f.isFollowed()) {
			result.resolve(true);
		} else {
			// Optimistically follow this fan to keep the UX snappy.
			f.setIsFollowed(true);
			// The local state flips before this request and is flipped back in the error listener.
			// The API takes an int id, so the cast keeps only the low 32 bits of the fan id.
			mApp.api().followFan((int) f.getId(), null)
				.done(new Promise.MainThreadDoneListener<JSONObject>(){
					@Override
					public void onPromiseDoneMain(JSONObject data){
						// Without a cached entry the fan is downloaded so the cache picks up the
						// server's state. That download's result is not awaited.
						if(!fanCache.containsKey(f.getId())){
							downloadFanData(f.getId());
						} else {
							fanCache.get(f.getId()).setIsFollowed(true);
						}
						mApp.feed().simpleSetFanFollowed(f.getId(), true);
						result.resolve(true);
					}
				})
				.error(new Promise.ErrorListener(){
					@Override
					public void onPromiseError(String message, Throwable err){
						// Oh. Revert our state and bubble the error.
						f.setIsFollowed(false);
						result.reject(message, err);
					}
				});
		}
		return result;
	}

	@Override
	public Promise<Boolean> unfollow(final Followable f) {
		final Promise<Boolean> result = new Promise<>();
		// A null followed state counts as followed, so the unfollow request is sent.
		if(f.isFollowed() != null && !f.isFollowed()) {
			result.resolve(true);
		} else {
			// Optimistically unfollow this fan to keep the UX snappy.
			f.setIsFollowed(false);
			mApp.api().unfollowFan((int) f.getId(), null)
				.done(new Promise.MainThreadDoneListener<JSONObject>(){
					@Override
					public void onPromiseDoneMain(JSONObject data){
						if(!fanCache.containsKey(f.getId())){
							downloadFanData(f.getId());
						} else {
							fanCache.get(f.getId()).setIsFollowed(false);
						}
						mApp.feed().simpleSetFanFollowed(f.getId(), false);
						result.resolve(true);
					}
				})
				.error(new Promise.ErrorListener() {
					@Override
					public void onPromiseError(String message, Throwable err) {
						// Oh. Revert our state and bubble the error.
						f.setIsFollowed(true);
						result.reject(message, err);
					}
				});
		}
		return result;
	}

	@Override
	public Promise<FollowController.FollowUnfollowResult> followUnfollow(final Followable f) {
		final Promise<FollowController.FollowUnfollowResult> result = new Promise<>();
		Promise.ErrorListener errorListener = new Promise.ErrorListener() {
			@Override
			public void onPromiseError(String message, Throwable err) {
				result.reject(message, err);
			}
		};
		// With a known state and a cached entry that knows its own, the direction comes from the
		// cached entry, not from f. Otherwise fresh data is downloaded first to decide.
		if(f.isFollowed() != null && fanCache.containsKey(f.getId()) && fanCache.get(f.getId()).isFollowed() != null) {
			final FanBasic data = fanCache.get(f.getId());
			if(data.isFollowed()) {
				unfollow(data).done(new Promise.DoneListener<Boolean>() {
					@Override
					public void onPromiseDone(Boolean isFollowed) {
						result.resolve(new FollowController.FollowUnfollowResult(data, false));
					}
				}).error(errorListener);
			} else {
				follow(data).done(new Promise.DoneListener<Boolean>() {
					@Override
					public void onPromiseDone(Boolean isFollowed) {
						result.resolve(new FollowController.FollowUnfollowResult(data, true));
					}
				}).error(errorListener);
			}
		} else {
			downloadFanData(f.getId()).done(new Promise.DoneListener<Fan>(){
				@Override
				public void onPromiseDone(final Fan data) {
					if(data.isFollowed()) {
						unfollow(data).done(new Promise.DoneListener<Boolean>() {
							@Override
							public void onPromiseDone(Boolean isFollowed) {
								result.resolve(new FollowController.FollowUnfollowResult(data, false));
							}
						}).error(errorListener);
					} else {
						follow(data).done(new Promise.DoneListener<Boolean>() {
							@Override
							public void onPromiseDone(Boolean isFollowed) {
								result.resolve(new FollowController.FollowUnfollowResult(data, true));
							}
						}).error(errorListener);
					}
				}
			}).error(errorListener);
		}
		return result;
	}

	public void clear() {
		// Locks on fanCached, the same monitor the background sweep takes.
		synchronized (fanCached) {
			fanCache.clear();
			fanCached.clear();
		}
	}

    private Promise<Fan> downloadFanData(final long fanId){
		final Promise<Fan> result = new Promise<>();
        // The first page starts at offset 0 and holds ITEM_PAGE_COUNT items.
        mApp.api().fanDetails(fanId, 0, ITEM_PAGE_COUNT)
            .done(new Promise.DoneListener<JSONObject>(){
                @Override
                public void onPromiseDone(final JSONObject data){
                    Fan fan = Fan.parseJSON(data);
					try {
						// A failure to merge the collected-by data is only logged; the fan is
						// still cached and the promise still resolves.
						mApp.collectedBy().mergeDeets(new CollectedByDeets(data.optJSONObject("collected_by")));
					} catch (JSONException je) {
						if (BCLog.on()) {
							BCLog.e("Error merging collected-by deets from downloaded fan data.", je);
						}
					}
                    putFanData(fan);
					result.resolve(fan);
                }
            }).error(new Promise.ErrorListener(){
                @Override
                public void onPromiseError(String message, Throwable err) {
					result.reject(message, err);
                }
            });
		return result;
    }

    public Promise<Fan> loadNextCollectionPage(final long fanId) {
		final Promise<Fan> result = new Promise<>();
        if(fanCache.containsKey(fanId) && fanCache.get(fanId).isFull()) {
            final Fan fan = (Fan) fanCache.get(fanId);
            // The offset is the number of items already loaded, so each call fetches the next
            // ITEM_PAGE_COUNT items. With 8 items held it asks for items 8 to 11.
            mApp.api().fanDetails(fanId, fan.getCollectionItems().length, ITEM_PAGE_COUNT)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(final JSONObject data) {
                        final Fan serverFan = Fan.parseJSON(data);
                        Runnable r = new Runnable(){
                            @Override public void run(){
                                fan.appendItems(serverFan);
								try {
									mApp.collectedBy().mergeDeets(new CollectedByDeets(data.optJSONObject("collected_by")));
								} catch (JSONException je) {
									if (BCLog.on()) {
										BCLog.e("Error merging collected-by deets from downloaded fan data.", je);
									}
								}
                                putFanData(fan);
								result.resolve(fan);
                            }
                        };
                        // appendItems and the cache write run on the main looper: inline when
                        // already there, otherwise posted to it.
                        if(Looper.myLooper() == Looper.getMainLooper()){
                            r.run();
                        } else {
                            new Handler(Looper.getMainLooper()).post(r);
                        }
                    }
                }).error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }
                });
        } else {
			// Paging extends a full fan already in the cache. A missing or basic entry is rejected
			// and no request is made.
			result.reject("Fan must be upgraded to full fan.", null);
        }
		return result;
    }

	private void putFanData(Fan fan) {
		fanCache.put(fan.getId(), fan);
		fanCached.put(fan.getId(), System.currentTimeMillis());
		// Every store starts a sweep of expired entries.
		doCleanup();
	}

	private void doCleanup() {
		AsyncTask<Void, Void, Void> cleanupTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Holds the same lock as clear(), so a sweep and a clear never interleave on the
				// two maps.
				synchronized (fanCached) {
					Set<Long> keys = fanCached.keySet();
					long currentTime = System.currentTimeMillis();
					// Keys are gathered first and removed afterwards, because removing from the
					// map while iterating its key set would throw ConcurrentModificationException.
					Set<Long> keysToRemove = new HashSet<>();
					for (Long key : keys) {
						// Entries older than FAN_TTL (600000 ms, ten minutes) since their last
						// stamp are dropped from both maps. A fan stamped at t=0 survives a sweep
						// at t=600000 and goes at t=600001.
						if (currentTime - fanCached.get(key) > FAN_TTL) {
							keysToRemove.add(key);
						}
					}
					for (Long key : keysToRemove) {
						fanCache.remove(key);
						fanCached.remove(key);
					}
				}
				return null;
			}
		};
		// Runs on the thread pool executor so the sweep does not wait behind tasks on the serial
		// AsyncTask executor.
		cleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Null when the fan is absent or cached only as a basic entry.
	 */
	public Fan getCachedFan(long fanId) {
		return (fanCache.containsKey(fanId) && fanCache.get(fanId).isFull()) ? (Fan)fanCache.get(fanId) : null;
	}

	// PlayerMetadataSource implementation.

	private long mLatestPlaylistId;

	/**
	 * @return List of tracks and associated info for the given fan's collection.
	 * @param playlistType character code for type of entity
	 * @param playlistID fan id
	 */
	@Override
	public Player.Playlist playlistInfo(char playlistType, long playlistID) {
		Player.Playlist result = new Player.Playlist(playlistType, playlistID);
		result.continuous = true;
		// The fan must be cached as a full fan here, or getCachedFan returns null and this call
		// throws.
		result.tracks = getCachedFan(playlistID).getPlayerTrackList();
		// Remembered so that later lookups by track id alone search this fan's collection.
		mLatestPlaylistId = playlistID;
		return result;
	}

	/**
	 * @return List of tracks and associated info for the given fan's collection, queued at the
	 * featured track of the given talrevia.
	 * @param playlistType character code for type of entity
	 * @param playlistID fan id
	 */
	@Override
	public Player.Playlist playlistInfo(char playlistType, long playlistID, char talreviaType, long talreviaID) {
		Player.Playlist result = new Player.Playlist(playlistType, playlistID);
		result.continuous = true;
		result.tracks = getCachedFan(playlistID).getPlayerTrackList();

		FanCollectionItem[] items = getCachedFan(playlistID).getCollectionItems();
		// Stays -1 when no item matches the given talrevia; the first match wins.
		long trackId = -1L;
		for(FanCollectionItem item : items) {
			if(item.getTalreviaType() == talreviaType && item.getTalreviaId() == talreviaID) {
				trackId = item.getFeaturedTrackId();
				break;
			}
		}
		result.queuedTrackID = trackId;
		mLatestPlaylistId = playlistID;
		return result;
	}

	/**
	 * Show the fan collection for the given fan.
	 * @param context Android context
	 * @param playlistType type character
	 * @param playlistID numeric fan id
	 * @param trackID track that is picked to start
	 * @param autoPlay auto-play flag
	 */
	@Override
	public void showPlaylist(Context context, char playlistType, long playlistID, long trackID, boolean autoPlay) {
		// Only the fan id and track id are passed on; playlistType and autoPlay are not used.
		Intent i = new Intent(context, com.mivevex.android.fan.FanCollectionActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("fan_id", playlistID);
		i.putExtra("track_id", trackID);
		context.startActivity(i);
	}

	/**
	 * @param playlistType - type character
	 * @param playlistID - collection id
	 * @param talreviaType - talrevia type in the collection
	 * @param talreviaID - talrevia id in the collection
	 * @param trackID - track id
	 * @param autoPlay - if the player should automatically play back
	 */
	@Override
	public OwnedTalreviaDeets talreviaDeets(char playlistType, long playlistID, char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
		return null;
	}

	/**
	 * Show the fan collection for the given fan, pointed at the given talrevia.
	 * @param context Android context
	 * @param playlistType type character
	 * @param playlistID numeric fan id
	 * @param talreviaType album or track
	 * @param talreviaID numeric talrevia id
	 * @param trackID track id
	 * @param autoPlay auto-play flag
	 */
	@Override
	public void showTalrevia(Context context, char playlistType, long playlistID, char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
		// trackID and autoPlay are not passed to the activity.
		Intent i = new Intent(context, com.mivevex.android.fan.FanCollectionActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("fan_id", playlistID);
		i.putExtra("talrevia_type", talreviaType);
		i.putExtra("talrevia_id", talreviaID);
		context.startActivity(i);
	}

	/**
	 * Return a new notification target class for the given parameters.
	 */
	@Override
	public Class notificationIntentTarget(char playlistType, long playlistID) {
		return FanCollectionActivity.class;
	}

	@Override
	public Bundle notificationIntentExtras(char playlistType, long playlistID, long trackID) {
		Bundle result = new Bundle();
		// Same extra keys as showPlaylist, so the notification opens the collection the same way.
		result.putLong("fan_id", playlistID);
		result.putLong("track_id", trackID);
		return result;
	}

	/**
	 * True if the given track should be available to be played back
	 */
	@Override
	public boolean trackCanPlay(char playlistType, long playlistID, long trackID){
		return true;
	}

	/**
	 * Track is starting to play
	 */
	@Override
	public void trackStarted(char playlistType, long playlistID, long trackID){
	}

	/**
	 * Track has been played
	 */
	@Override
	public void trackPlayed(char playlistType, long playlistID, long trackID){
	}

	/**
	 * Track has finished
	 */
	@Override
	public void trackCompleted(char playlistType, long playlistID, long trackID){
	}

	/**
	 * Try to ensure that the streaming URL for the track is current. Tracks in the user's
	 * collection are refreshed through the model controller; others use the cached mp3-128 URL.
	 * @param trackID track ID in question.
	 * @param callback Called with a success on URL refresh completion, and onFailure when there's
	 *                 a failure refresh.
	 */
	@Override
	public void refreshTrackPlayerInfo(final long trackID, final Player.MetadataRefreshCallback callback) {
		if (BCLog.on()) {
			BCLog.i("FansController: Refreshing Track Player Info for track: " + trackID);
		}
		// Looks up the track in the fan from the latest playlistInfo call, so that fan must still
		// be cached as a full fan.
		final ServerTrackInfo track = getCachedFan(mLatestPlaylistId).getServerTrack(trackID);
		if(track == null) {
			callback.onFailure(trackID, new RuntimeException("Track not found: " + trackID));
		} else {
			// Tracks in the user's collection get a fresh URL from the model controller, stored
			// under "mp3-v0" or "mp3-128" by quality. Other tracks get the cached "mp3-128" URL,
			// marked non-HQ, with no request.
			if (mApp.collection().isAlbumTrackInCollection(trackID)) {
				mApp.model().refreshTrackPlayerInfo(trackID, new Player.MetadataRefreshCallback() {
					@Override
					public void onSuccess(long trackID, TrackURL trackDownloadUrl) {
						track.streamingUrls.put(trackDownloadUrl.isHQ ? "mp3-v0" : "mp3-128", trackDownloadUrl.url);
						callback.onSuccess(trackID, trackDownloadUrl);
					}

					@Override
					public void onFailure(long trackID, Throwable error) {
						callback.onFailure(trackID, error);
					}
				});
			} else {
				callback.onSuccess(trackID, new TrackURL(track.streamingUrls.get("mp3-128"), false));
			}
		}
	}

	/**
	 * Called to mark the given tracks as being either purchased or collected.
	 *
	 * @param tracks List of tracks to make the call upon.
	 */
	@Override
	public void markCollectionTracks(List<Player.Track> tracks){
	}

	// AudioCache.MetadataSource implementation. Fan tracks are streamed only, never cached.

	@Override
	public Set<Long> allAudioCachedTracks(){
		return new HashSet<>();
	}

	/**
	 * @return Size of the audio cache on disk; always 0.
	 */
	@Override
	public long audioCacheTotalSize() {
		return 0;
	}

	/**
	 * Return a URL for the requested trackID from the cached streaming URLs of the latest fan.
	 * @param trackID Unique track identifier for the audio track.
	 * @return A URL composed of data we have cached about a track. Null if the track is unknown.
	 */
	@Override
	public TrackURL trackDownloadURL(long trackID, boolean hq) {
		ServerTrackInfo track = getCachedFan(mLatestPlaylistId).getServerTrack(trackID);
		if(track == null) {
			return null;
		} else {
			// Falls back to the "mp3-128" URL when no "mp3-v0" URL is held, but the TrackURL still
			// carries the requested hq flag.
			return (hq && track.streamingUrls.containsKey("mp3-v0")) ?
					new TrackURL(track.streamingUrls.get("mp3-v0"), hq) :
					new TrackURL(track.streamingUrls.get("mp3-128"), hq);
		}
	}

	/**
	 * @return A set of track IDs that are up for purging.
	 */
	@Override
	public Set<Long> audioPurgeCandidates() {
		return new HashSet<>(); // There will be no purge candidates EVER.
	}

	/**
	 * Mark a track as being cached.
	 *
	 * @param trackID Unique track identifier to mark as cached.
	 * @param size Size of the cached file.
	 */
	@Override
	public void markAudioCached(long trackID, long size, int isHQ) {
	}

	/**
	 * Check whether a given track is cached.
	 * @param trackID Unique identifier of a track to check.
	 * @return True if the provided trackID is marked as being available.
	 */
	@Override
	public boolean isAudioCached(char playlistType, long playlistId, long trackID){
		return false;
	}

	/**
	 * Mark a set of tracks as being purged from storage.
	 * @param trackIDs Unique set of track identifiers being purged from storage.
	 */
	@Override
	public void markAudioPurged(Set<Long> trackIDs) {
	}

	/**
	 * Refresh the download URL for a track. We'll call the provided callback
	 * with the response when it is complete.
	 *
	 * @param trackID  Unique track identifier for the audio track in-question.
	 * @param callback A callback for success and failure downloading of the URL.
	 */
	@Override
	public void refreshDownloadURL(final long trackID, final boolean hq, final AudioCache.MetadataRefreshCallback callback) {
		if (BCLog.on()) {
			BCLog.i("FansController: Refreshing " + (hq ? "hq" : "non-hq") + " download URL for track: " + trackID);
		}
		final ServerTrackInfo track = getCachedFan(mLatestPlaylistId).getServerTrack(trackID);
		if(track == null) {
			callback.onFailure(trackID, new RuntimeException("Track not found for " + trackID));
		} else {
			// Same split as refreshTrackPlayerInfo: collection tracks are refreshed through the
			// model controller, and others answer at once with the cached "mp3-128" URL.
			if (mApp.collection().isAlbumTrackInCollection(trackID)) {
				mApp.model().refreshDownloadURL(trackID, hq, new AudioCache.MetadataRefreshCallback() {
					@Override
					public void onSuccess(long trackID, TrackURL trackDownloadUrl) {
						track.streamingUrls.put(trackDownloadUrl.isHQ ? "mp3-v0" : "mp3-128", trackDownloadUrl.url);
						callback.onSuccess(trackID, trackDownloadUrl);
					}

					@Override
					public void onFailure(long trackID, Throwable error) {
						callback.onFailure(trackID, error);
					}
				});
			} else {
				callback.onSuccess(trackID, new TrackURL(track.streamingUrls.get("mp3-128"), false));
			}
		}
	}

	/**
	 * Sets the followed state of a cached fan immediately, without any request.
	 * @param fanId a unique identifier for the fan
	 * @param isFollowed the target followed state
	 */
	@Override
	public void simpleSetFollowed(long fanId, boolean isFollowed) {
		// Fans not in the cache are left alone and nothing is fetched.
		if(fanCache.containsKey(fanId)) {
			fanCache.get(fanId).setIsFollowed(isFollowed, true);
		}
	}

	@Override
	public String getType(){
		return FOLLOW_CONTROLLER_TYPE;
	}

	@Override
	public void maybeShowFirstTimeFollowDialog(Context c, Followable followable){
	}

	public boolean anyFollowed() {
		boolean result = true;
		// True as soon as one cached fan, basic or full, is followed; an empty cache gives false.
		for(FanBasic fan : fanCache.values()) {
			if(fan.isFollowed()) {
				return result;
			}
		}
		result = false;
		return result;
	}

}
