/*
 * Loads the weekly radio shows and keeps track of them. The newest show is parsed JSON saved in
 * shared preferences, and parsed shows are held in an in-memory map keyed by show ID. `loadLatest`
 * fetches the show list, merges its IDs into a descending sequence, and then fetches the details
 * of a new head show through `loadShow`; both report `BCW_LOADED` or `BCW_ERROR` messages to the
 * caller's Handler. Before any show is handed out, `fixupNextPrev` sets its neighbour IDs from
 * that sequence, so neighbours are only known once a list has been merged. As a player metadata
 * source, the controller turns a cached show into a playlist whose tracks are time offsets into
 * one master audio stream.
 */
package com.mivevex.android.controller;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.BCWeeklyActivity;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.network.TalreviaArtCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.EventBuffer;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BCWeeklyController implements PlayerMetadataSource {

	//
	// public...

	public static final char PLAYLIST_TYPE = 'b';

	/**
	 * Values for the message's `what` field. `BCW_LOADED` carries the show as `obj`, and
	 * `BCW_ERROR` carries a Throwable.
	 */
	public static final int	BCW_LOADED = 0;
	public static final int	BCW_ERROR = 1;

	/**
	 * Values for the message's `arg1` field. `LATEST_UPDATED` is sent only when a network fetch
	 * returned a show ID that was not in the sequence before the list was merged.
	 */
	public static final int	BCW_ARG1_NONE			= 0; // normal case: just show

	// hints about what the UI can afford to do behind the scenes:
	public static final int BCW_ARG1_LATEST_UPDATED = 1; // show just updated show

	// Debugging - force to launch with not the latest show.
	boolean fakeANewShow = false;

	/**
	 * Create the controller for the BandCamp Weekly workflow.
	 *
	 * @param application The application instance
	 */
	public BCWeeklyController(PlayerApplication application) {

		// only allow the faking while we're in a debug build
		if (fakeANewShow && Constants.PRODUCTION) {
			fakeANewShow = false;
			BCLog.w("BCWeeklyController: fakeANewShow is turned on in a PRODUCTION build, disabling");
		}

		// The buffer interval is 30000 ms when faking, otherwise 600000 ms. `loadLatest` skips the
		// network refresh while the buffer reports stalled, but only when a cached latest show
		// exists.
		fetchBuffer = new EventBuffer( fakeANewShow ? 30000L : 600000L);

		app = application;
		// `prefs` must be assigned before `retrieveLatest` runs, since that method reads from it.
		// `cache` is a field initializer, so it already exists when the constructor body runs.
		prefs = app.getSharedPreferences("bandcamp_bcweekly", Context.MODE_PRIVATE);
		latestShow = retrieveLatest();
		if (latestShow != null)
			cache.put(latestShow.id, latestShow);
	}

	/**
	 * Returns null until a latest show has been restored from preferences or fetched.
	 */
	public BCWeeklyShow latest() {
		return fixupNextPrev(latestShow);
	}
	public BCWeeklyShow getShow(long showID) {

		// Only looks in the in-memory cache and returns null on a miss. Use `loadShow` to fetch a
		// show that is not cached.
		return fixupNextPrev(cache.get(showID));
	}

	/**
	 * Delivers the cached latest show right away, then refreshes the list in the background and
	 * delivers the head show only if its ID differs from the one already delivered.
	 */
	public void loadLatest(final Handler loadHandler) {

		long returnedShowID = -1;

		// First return the latest show that we already have, if we have one
		if (latestShow != null) {
			returnedShowID = latestShow.id;
			// `dispatchMessage` handles the message synchronously on the calling thread rather
			// than queueing it.
			Message m = loadHandler.obtainMessage(BCW_LOADED, BCW_ARG1_NONE, 0, fixupNextPrev(latestShow));
			loadHandler.dispatchMessage(m);

			// don't refetch while the fetch buffer is stalled
			if (fetchBuffer.stalled())
				return;
		}
		// Captured as a final copy for the callback. It stays -1 when nothing was delivered, so
		// any fetched head show will then be loaded.
		final long weReturnedThisShow = returnedShowID;

		// now fetch latest show in the background
		JsonHttpResponseHandler loadShowListHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
				try {
					JSONArray shows = results.getJSONArray("results");
					if (shows.length() == 0) {
						// An empty list is an error only when the cache is empty. Otherwise the
						// caller keeps what it already has and receives no further message.
						if (cache.isEmpty()) {
							// bcweekly/list returned an empty list, but we have no show cached to show
							Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, new Exception(app.getString(R.string.util_error_connection)));
							loadHandler.dispatchMessage(m);
						}
					} else {
						// When faking, the second entry is taken as the newest show. The flag is
						// then cleared, so this happens only once.
						JSONObject first = shows.getJSONObject(fakeANewShow ? 1 : 0);
						fakeANewShow = false;
						long showID = first.getLong("id");

						// Must be computed before `setShowsList`, because that call adds this ID
						// to the sequence and would make every show look old.
						boolean showIDIsNew = !showSequence.contains(showID);
						setShowsList(shows);

						// only fetch and post back a show that wasn't already returned
						if (weReturnedThisShow != showID) {
							loadShow(showID, loadHandler, showIDIsNew);
						}
					}
				} catch (JSONException je) {
					BCLog.d("shows exception: " + je + " " + je.getMessage());
					// Parse errors are routed to the string `onFailure` overload with status 400,
					// so the caller receives `BCW_ERROR` with the JSONException.
					onFailure(400, null, "bcweekly: problem loading/parsing the show list", je);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject results) {
				Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
		};
		// Requests at most 20 shows, which is the page that feeds `showSequence`.
		app.api().bcweeklyList(20, loadShowListHandler);
	}

	public void loadShow(long showID, final Handler handler) {
		loadShow(showID, handler, false);
	}
	/**
	 * On a cache hit the show is posted at once with `BCW_ARG1_NONE`, even when `isNewLatest` is
	 * true. Only the network path reports `LATEST_UPDATED`.
	 */
	protected void loadShow(long showID, final Handler loadHandler, final boolean isNewLatest) {

		BCWeeklyShow show = cache.get(showID);
		if (show != null) {
			Message m = loadHandler.obtainMessage(BCW_LOADED, BCW_ARG1_NONE, 0, fixupNextPrev(show));
			loadHandler.dispatchMessage(m);
			return;
		}

		// Set up handler for server return value
		JsonHttpResponseHandler loadShowHandler = new JsonHttpResponseHandler() {

			// handling the result from the server
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject results) {

				// `make` returns null instead of throwing when required fields are missing.
				BCWeeklyShow show = BCWeeklyShow.make(results);
				if (show == null) {
					Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, new RuntimeException("Couldn't get show details. Please try again later."));
					loadHandler.dispatchMessage(m);
				} else {

					// The show replaces the latest one only if its date is newer. Its raw JSON is
					// persisted so that `retrieveLatest` can rebuild it at the next start.
					if (latestShow == null || show.date > latestShow.date) {
						latestShow = show;
						saveLatest(results);
					}
					cache.put(show.id, show);

					Message m = loadHandler.obtainMessage(BCW_LOADED, isNewLatest ? BCW_ARG1_LATEST_UPDATED : BCW_ARG1_NONE, 0, fixupNextPrev(show));
					loadHandler.dispatchMessage(m);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject results) {
				Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				Message m = loadHandler.obtainMessage(BCW_ERROR, BCW_ARG1_NONE, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
		};

		app.api().bcweeklyGet(showID, loadShowHandler);
	}

	/**
	 * Merges IDs from a list response into the sequence, skipping duplicates and malformed
	 * entries, then re-sorts it. For example, [20, 10] merged with [30, 20] gives [30, 20, 10].
	 */
	public void setShowsList(JSONArray shows) {
		int n = shows.length();
		for (int i = 0; i < n; ++i) {
			try {
				long id = shows.getJSONObject(i).getLong("id");
				if (!showSequence.contains(id))
					showSequence.add(id);
			} catch (JSONException je) {
				BCLog.d("shows array exception, skipping item " + i + ": " + je + " " + je.getMessage());
			}
		}

		// The sort is descending, so index 0 holds the highest ID, which `fixupNextPrev` treats as
		// the newest show.
		Collections.sort(showSequence, Collections.reverseOrder());
	}

	/**
	 * Sets the neighbours on the passed show object itself. `nextShowID` is the higher-ID entry
	 * before it and `prevShowID` is the lower one after it. For the sequence [30, 20, 10] and show
	 * 20, next is 30 and prev is 10. For show 30, next is -1. For an ID not in the sequence, both
	 * stay -1.
	 */
	protected BCWeeklyShow fixupNextPrev(BCWeeklyShow show) {

		if (show != null) {
			// set the neighbouring show IDs from the show sequence
			show.nextShowID = -1;
			show.prevShowID = -1;
			long lastShowID = -1;
			int n = showSequence.size();
			for (int i = 0; i < n; ++i) {
				long id = showSequence.get(i);
				if (id == show.id) {
					show.nextShowID = lastShowID;
					if (i < n - 1)
						show.prevShowID = showSequence.get(i + 1);
					break;
				}
				lastShowID = id;
			}
		}

		return show;
	}

	public void loadTrackImages(BCWeeklyShow show) {

		if (show != null) {
			for (BCWeeklyTrack t : show.tracks) {}
		}
	}


	//
	// public for playlisty classes & models...

	public static class BCWeeklyShow {
		public final String caption;
		public final String desc;
		public final float duration;
		public final String title;
		public final String subtitle;
		public final String audioUrl;
		public final List<BCWeeklyTrack> tracks;
		public final long date;
		public final long imageID;
		public final long showImageID;
		public final long id;
		public final long trackID;
		public final int color;
		/**
		 * Left at -1 until `fixupNextPrev` runs against a populated sequence.
		 */
		public long nextShowID = -1;
		public long prevShowID = -1;

		/**
		 * Optional numeric fields default to -1 and duration defaults to 0. Each text field, the
		 * audio stream and a non-empty track list are required, and a JSONException is thrown when
		 * any of them is missing.
		 */
		public BCWeeklyShow(JSONObject results) throws JSONException {

			JSONArray jsonTracks = results.optJSONArray("tracks");

			id = results.optLong("show_id", -1);
			date = Utils.parseJSONDate(results.optString("date", ""));
			imageID = results.optLong("show_screen_image_id", -1);
			showImageID = results.optLong("show_image_id", -1);
			trackID = results.optLong("audio_track_id", -1);
			duration = (float)results.optDouble("audio_duration", 0.0);
			// The black fallback is used only if `parseColor` rejects the value. A missing
			// `button_color` parses as white.
			int theColor = 0xff000000;
			try {
				theColor = Color.parseColor("#" + results.optString("button_color", "FFFFFF"));
			} catch (IllegalArgumentException iae) {
				BCLog.w("Failed to parse BCWeekly color value: " + results.optString("button_color", "FFFFFF"));
			}
			color = theColor;
			// `isNull` is true both for an absent key and for an explicit JSON null, so both cases
			// are rejected.
			if (results.isNull("image_caption"))
				throw new JSONException("missing show caption");
			caption = results.getString("image_caption");
			if (results.isNull("desc"))
				throw new JSONException("missing show description");
			desc = results.getString("desc");
			if (results.isNull("title"))
				throw new JSONException("missing show title");
			title = results.getString("title");
			if (results.isNull("subtitle"))
				throw new JSONException("missing show subtitle");
			subtitle = results.getString("subtitle");
			// `getJSONObject` throws if `audio_stream` is absent or is not an object.
			JSONObject streams = results.getJSONObject("audio_stream");
			if (streams.isNull("mp3-128") )
				throw new JSONException("missing show stream url");
			audioUrl = streams.getString("mp3-128");

			// tracks...
			int n = jsonTracks == null ? 0 : jsonTracks.length();
			if (n == 0)
				throw new JSONException("missing show tracks");
			tracks = new ArrayList<>(n);
			BCWeeklyTrack lastTrack = null;
			for (int i = 0; i < n; ++i) {
				// Track numbers are 1-based, following the array order.
				BCWeeklyTrack newTrack = new BCWeeklyTrack(id, i + 1,jsonTracks.getJSONObject(i));
				if (lastTrack != null) {
					// Each track lasts until the next one's timecode. For timecodes 0, 180 and 420
					// in a show of 600, the durations are 180, 240 and 180.
					lastTrack.duration = (float) (newTrack.timecode - lastTrack.timecode);
				}
				lastTrack = newTrack;
				tracks.add(newTrack);
			}
			// The last track runs to the end of the show's audio duration.
			if (lastTrack != null) {
				lastTrack.duration = duration - lastTrack.timecode;
			}
		}

		/**
		 * Returns null on any JSONException. Callers treat null as a failed parse.
		 */
		public static BCWeeklyShow make(JSONObject results) {
			BCWeeklyShow show = null;
			try {
				show = new BCWeeklyShow(results);
			} catch (JSONException je) {
				if (BCLog.on())
					BCLog.e("BCWeekly: failed to parse show json " + je + " " + je.getMessage());
			}
			return show;
		}

		/**
		 * Returns the first track matching both the track ID and the timecode, or null if none
		 * match.
		 */
		public BCWeeklyTrack track(long trackID, long timecode) {
			BCWeeklyTrack track = null;
			for (BCWeeklyTrack t : tracks) {
				if (t.trackID == trackID && t.timecode == timecode) {
					track = t;
					break;
				}
			}
			return track;
		}
	}

	public static class BCWeeklyTrack implements Purchasable {
		private final PurchaseInfo mPurchaseInfo;
		private final PurchasableMetaData mPurchasableData;

		public final String title;
		public final String artist;
		public final long bandID;
		public final long albumID;
		public final String albumTitle;
		public final long artID;
		public final long bioImageID;
		public final long trackID;
		public final long timecode;
		public final String pageUrl;
		public final String trackPageUrl;
		public final String albumPageUrl;

		public final String location;
		public final long showID;
		public final long trackNumber;
		public boolean isPreorder;
		public float duration;

		/**
		 * The track ID, art ID, timecode, band ID, title, artist and page URL are required. The
		 * album, bio image, URLs, album title and location are optional and default to -1 or null.
		 */
		public BCWeeklyTrack(long showID, int trackNumber, JSONObject trackJson) throws JSONException {

			this.showID = showID;
			this.trackNumber = trackNumber;

			trackID = trackJson.getLong("track_id");
			artID = trackJson.getLong("track_art_id");
			timecode = trackJson.getLong("timecode");
			albumID = trackJson.optLong("album_id", -1);
			bandID = trackJson.getLong("band_id");
			bioImageID = trackJson.optLong("bio_image_id", -1);
			if (trackJson.isNull("title"))
				throw new JSONException("missing track title");
			title = trackJson.getString("title");
			if (trackJson.isNull("artist"))
				throw new JSONException("missing track artist");
			if (trackJson.isNull("url"))
				throw new JSONException("missing track page url");
			pageUrl = trackJson.getString("url");
			artist = trackJson.getString("artist");
			if (!trackJson.isNull("track_url"))
				trackPageUrl = trackJson.getString("track_url");
			else
				trackPageUrl = null;
			if (!trackJson.isNull("album_url"))
				albumPageUrl = trackJson.getString("album_url");
			else
				albumPageUrl = null;
			if (!trackJson.isNull("album_title"))
				albumTitle = trackJson.getString("album_title");
			else
				albumTitle = null;
			if (!trackJson.isNull("location_text"))
				location = trackJson.getString("location_text");
			else
				location = null;
			isPreorder = trackJson.optBoolean("is_preorder", false);

			mPurchaseInfo = new PurchaseInfo(trackJson);
			// With no album, the purchasable item is the track (`'t'`, track ID); otherwise it is
			// the album (`'a'`, album ID). The purchase URL prefers the album page, then the track
			// page, then the general page.
			mPurchasableData = new PurchasableMetaData(
					albumID == -1 ? 't' : 'a',
					albumID == -1 ? trackID : albumID,
					title,
					bandID,
					artist,
					new long[]{artID},
					true,
					trackJson.optBoolean("is_purchasable"),
					trackJson.optBoolean("is_preorder"),
					trackJson.optLong("label_id", 0),
					trackJson.isNull("label") ? null : trackJson.optString("label"),
					albumPageUrl != null ? albumPageUrl : (trackPageUrl != null ? trackPageUrl : pageUrl),
					JSONUtils.parseLongArray(trackJson, "merch_ids", new long[0]));
		}

		@Override
		public PurchaseInfo getPurchaseInfo() {
			return mPurchaseInfo;
		}

		@Override
		public PurchasableMetaData getPurchasableMetadata() {
			return mPurchasableData;
		}
	}


	//
	// PlayerMetadataSource impl...

	@Override
	public Player.Playlist playlistInfo(char playlistType, long playlistID) {
		// Built only from the cache, so the result is null for a show that has not been loaded.
		// The `playlistType` argument is not checked.
		BCWeeklyShow show = cache.get(playlistID);
		if (show == null)
			return null;

		Player.Playlist p = new Player.Playlist(PLAYLIST_TYPE, playlistID);

		p.tracks = new ArrayList<>(show.tracks.size());
		p.masterTrackUrl = show.audioUrl;
		p.masterTrackID = show.trackID;
		p.masterDuration = show.duration;

		for (BCWeeklyTrack showTrack : show.tracks) {
			// Each entry uses the duration derived from the timecodes, and `masterTimecode` marks
			// where it starts inside the master stream.
			Player.Track t = new Player.Track(showTrack.trackID,
				showTrack.title,
				showTrack.artist,
				showTrack.artID,
				TalreviaArtCache.TALREVIA_FORMAT,
				showTrack.duration,
				-1, null, -1, null);
			t.masterTimecode = showTrack.timecode;
			p.tracks.add(t);
		}
		return p;
	}
	@Override
	public Player.Playlist playlistInfo(char playlistType, long playlistID, char talreviaType, long talreviaID) {
		// bcweekly doesn't have tralbums, so ignore them if they're given
		return playlistInfo(playlistType, playlistID);
	}
	@Override
	public void showPlaylist(Context context, char playlistType, long playlistID, long trackID, boolean autoPlay) {
		// Always opens the weekly activity with this controller's playlist type, whatever type was
		// passed in.
		app.views().showPlaylist(context, BCWeeklyActivity.class, PLAYLIST_TYPE, playlistID, trackID, autoPlay);
	}
	@Override
	public OwnedTalreviaDeets talreviaDeets(char playlistType, long playlistId, char talreviaType, long talreviaID, long trackId, boolean autoPlay) {
		return null;
	}
	@Override
	public void showTalrevia(Context context, char playlistType, long playlistID, char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
		// bcweekly doesn't have tralbums, so ignore them if they're given
		showPlaylist(context, playlistType, playlistID, trackID, autoPlay);
	}
	@Override
	public void trackPlayed(char playlistType, long playlistID, long trackID) {
		// bcweekly doesn't do play tracking
	}
	@Override
	public void trackCompleted(char playlistType, long playlistID, long trackID) {
		// bcweekly doesn't do play tracking
	}
	@Override
	public void refreshTrackPlayerInfo(long trackID, Player.MetadataRefreshCallback callback) {
		// bcweekly never changes the track metadata
	}
	@Override
	public Class notificationIntentTarget(char playlistType, long playlistID) {
		return BCWeeklyActivity.class;
	}
	@Override
	public Bundle notificationIntentExtras(char playlistType, long playlistId, long trackId) {
		return null;
	}
	@Override
	public boolean trackCanPlay(char playlistType, long playlistID, long trackID) {
		// Every weekly track is reported as playable.
		return true;
	}
	@Override
	public void trackStarted(char playlistType, long playlistID, long trackID) {}
	@Override
	public void markCollectionTracks(List<Player.Track> tracks) {}


	//
	// protected...

	protected BCWeeklyShow retrieveLatest() {
		// Returns null when nothing usable is saved.
		BCWeeklyShow show = null;

		// `fakeANewShow` can only be true in non-production builds, because the constructor clears
		// it there. Blanking the saved show forces the first fetch to treat the fetched show as
		// new.
		if (fakeANewShow) {
			// pretend that we don't have a latest show, forcing a fetch to find the latest
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("latestShow", "");
			editor.commit();
		} else {
			// An empty string means no show has been saved. A saved value that is not a JSON
			// object, or that fails to parse, also yields null.
			String latestShowJSONStr = prefs.getString("latestShow", "");
			if (!latestShowJSONStr.isEmpty()) {
				try {
					Object latestShowJSON = new JSONTokener(latestShowJSONStr).nextValue();
					if (latestShowJSON instanceof JSONObject) {
						show = BCWeeklyShow.make((JSONObject) latestShowJSON);
					}
				} catch (JSONException je) {
					if (BCLog.on())
						BCLog.d("bcweekly: failed to parse saved latest show: " + latestShowJSONStr);
				}
			}
		}

		return show;
	}
	protected void saveLatest(JSONObject showJSON) {
		if (showJSON != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the full server response rather than the parsed object, so restoring reuses
			// the same parsing path.
			editor.putString("latestShow", showJSON.toString());
			editor.commit();
		}
	}

	/**
	 * Clears the persisted latest show from this controller.
	 */
	public void clear() {
		// Only the persisted copy is removed. `latestShow`, `cache` and `showSequence` in memory
		// keep their contents.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("latestShow");
		editor.commit();
	}

	//
	// private...

	PlayerApplication app;
	/**
	 * Holds the saved latest show under the key `"latestShow"`.
	 */
	protected final SharedPreferences prefs;
	/**
	 * Set from preferences at construction, and replaced only by a fetched show with a later date.
	 */
	BCWeeklyShow latestShow;
	EventBuffer fetchBuffer;
	/**
	 * Parsed shows keyed by show ID. Nothing in this class removes entries.
	 */
	Map<Long, BCWeeklyShow> cache = new HashMap<>(10);
	/**
	 * Show IDs merged from list responses, kept unique and in descending order by `setShowsList`.
	 */
	List<Long> showSequence = new ArrayList<>(20);
}
