/*
 * Records app usage and playback statistics as rows in the stat_events table and uploads them to
 * the server in batches. Player, queue, network, download and logout notifications arrive through
 * update(). Playback notifications are turned into play, buffering, stall and partial or complete
 * play records using the per-track PlayerState. Every record goes through recordEventsInner, which
 * inserts rows on a background thread and then calls sendStats. That call keeps at most one
 * TimerTask pending; the task uploads all stored rows and, on success, deletes them up to the last
 * sent id. sessionStart and sessionEnd maintain sessionStartTime, which drives session durations
 * and how soon the next send runs.
 */
package com.mivevex.android.stats;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.annotation.MainThread;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.bcweekly.model.BCWeeklyTrack;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.model.StatEvent;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.playback.AudioCacheService;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.shared.audiocache.AudioCache;
import com.mivevex.android.shared.audiocache.events.StreamDownloadFinishedEvent;
import com.mivevex.android.shared.player.CacheableTrack;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.PlayerErrorEvent;
import com.mivevex.android.shared.player.events.PlayerEvent;
import com.mivevex.android.shared.player.events.PlayerStateChangedEvent;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.android.shared.player.events.QueueEvent;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.stats.network.StatsRequestBody;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.model.UnownedTalreviaTrack;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an Observer of the player event target and of the network observable, so all
 * of its event input arrives through update().
 */
public class StatsController implements Observer {

	/**
	 * Fraction of the track duration after which a partial play is recorded; for a 200000 ms track
	 * the threshold is 0.1 * 200000 / 1000 = 20 seconds.
	 */
	private static final float PARTIAL_PLAY = 0.1f; // percent

	/**
	 * Fraction of the duration for a complete play; the same 200000 ms track crosses it at 180
	 * seconds.
	 */
	private static final float COMPLETE_PLAY = 0.9f; // percent

	/**
	 * Tracking state for the track now playing, replaced field by field whenever the queue's
	 * current track changes so that each play is reported once per threshold.
	 */
	private class PlayerState {

		public PlayerState() {
			// Math.random() is in [0, 1), so the reference id falls in [0, 1000000000) after
			// truncation; it ties together the events of one play.
			playerRefId = (long) (Math.random() * 1000000000);
			recordedPartialPlay = recordedCompletePlay = false;
		}

		/**
		 * Track captured at the last current-track change; player events for any other track are
		 * ignored.
		 */
		public Track track;

		/**
		 * Set once the partial-play threshold is passed, so the partial event is recorded at most
		 * once per play.
		 */
		boolean recordedPartialPlay;

		/**
		 * Set once the complete-play threshold is passed, for the same once-per-play reason.
		 */
		boolean recordedCompletePlay;

		/**
		 * True while audio is flowing; a later buffering state while this is set counts as a
		 * stall.
		 */
		boolean streamingStarted;

		/**
		 * Wall-clock millis when the track was selected; cleared after the first buffer duration
		 * is recorded so it is reported only once.
		 */
		Long playerBufferingStartTime;

		Long playerRefId;

		/**
		 * Id of the weekly show being tracked; show-level play state is reset only when this
		 * changes, not on every track change inside the show.
		 */
		Long bcweeklyShowId;

		boolean recordedBcweeklyPartialPlay;

		boolean recordedBcweeklyCompletePlay;

		/**
		 * Reference id shared by the show-level play, partial and complete events; stays null
		 * until a show has started, which disables show-level thresholds.
		 */
		Long bcweeklyRefId;

	}

	/**
	 * Shared by queue and player handling, which both run on AsyncTask's serial executor, so
	 * updates to it happen one at a time.
	 */
	private PlayerState playerState = new PlayerState();

	// delay after a session-end event before the session is considered over
	private static final int SESSION_END_DELAY = 2000;

	private static final BCLog log = BCLog.defaultLog;

	// events beyond this many are trimmed, oldest first
	private static final int MAX_NUMBER_OF_EVENTS = 2000;

	// interval between sends in millis
	private static final int SEND_INTERVAL = 60 * 1000;

	// session ends after this timer returns
	private CountDownTimer sessionTimer;

	// set when a stats-send task has been scheduled and not yet finished
	private volatile TimerTask currentSendTask;

	// start time of the current session in millis; -1 means there's no current session
	private AtomicLong sessionStartTime = new AtomicLong(-1);

	// guards the scheduling of currentSendTask
	final Object mSendLock = new Object();

	// timer used for sending events
	private final Timer sendTimer = new Timer();

	/**
	 * Application singleton that provides the player and audio cache services and the device info
	 * used in the request body.
	 */
	private PlayerApplication app = PlayerApplication.getInstance();

	/**
	 * Trimming runs synchronously on the constructing thread, so the table is bounded before any
	 * new events are added.
	 */
	public StatsController() {
		// clear any excess stats, dropping the oldest ones
		trimEvents(MAX_NUMBER_OF_EVENTS);

		// start listening for events from the player
		app.getPlayerService(new PlayerServiceProvider.Callback() {
			@Override
			public void onReady(PlayerService playerService) {
				// Subscribes only once the player service is bound; player and queue events sent
				// before that are not seen.
				playerService.getPlayer().getEventTarget().addObserver(StatsController.this);
			}
		});

		// listen for network state changes
		Controllers.network().observable.addObserver(this);
	}

	/**
	 * The request body used to send stats to the server, kept as a class member
	 * so it isn't rebuilt for every send.
	 */
	private final StatsRequestBody.Builder mStatsBody =
		new StatsRequestBody.Builder().deviceInfo(new Utils.DeviceInfo(app));


	/**
	 * Drops all talrevia stats from the database.
	 */
	public void clearTalreviaStats() {
		// Removes every row, with no id bound, unlike clearEvents.
		String sql = "DELETE FROM talrevia_stats";
		SQLiteDatabase db = Controllers.model().getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * This is the main way to record a stats event.
	 *
	 * Records a simple event, saves it in the db
	 */
	public void recordEvent(String event) {
		// A null event is dropped silently rather than stored as an empty record.
		if (event == null) {
			return;
		}
		log.i("Recording Event:", event);
		String[] evs = { event, };
		recordEvents(evs);
	}

	/**
	 * Records multiple events with no track, reference ID or duration.
	 */
	public void recordEvents(String[] events) {
		// Nulls for track, reference id, duration and memory fields mean those keys are left out
		// of each stored JSON object.
		recordEventsInner(null, null, null, null, null, null, events);
	}


	/**
	 * For event types that get recorded along with a duration.
	 */
	public void recordDuration(String event, float durationSeconds) {
		log.d("Recording duration:", event, ":", durationSeconds, "secs");
		String[] evs = { event, };
		// The duration is stored in seconds with each event; a single event name is wrapped in an
		// array because recordEventsInner handles batches.
		recordEventsInner(null, null, durationSeconds, null, null, null, evs);
	}

	/**
	 * Starts a session: records the session start time and a session-start event.
	 * If a session is already running, cancels any pending session-end timer instead.
	 */
	@MainThread
	public void sessionStart() {
		// A running session plus a pending end timer means a short inactivity such as a screen
		// change; cancelling the timer keeps the original start time.
		if (sessionStartTime.get() != -1) {
			if (sessionTimer != null) {
				// there's a session-timer running. presumably we just went inactive, and now
				// we're active again, i.e. activity transition. ignore this sessionStart(),
				// we're still in the same session.
				log.d("looks like an activity transition, assuming same session; ignoring sessionStart");
				sessionTimer.cancel();
				sessionTimer = null;
			}
			else {
				log.d("Duplicate session start event, ignoring");
			}
			return;
		}

		// start the session
		log.d("session start");
		// A non -1 start time marks the session as active; sendStatsInner also reads it to choose
		// the shorter send delay.
		sessionStartTime.set(System.currentTimeMillis());
		recordEvent("session_start");
	}

	/**
	 * Every session end is preceded by an 'inactivity' event.  So with
	 * every such event that we hear, we start up a session-end timer.
	 * If we hear nothing else, we assume the session has ended.
	 */
	@MainThread
	public void sessionEnd() {
		// Without a recorded start there is no duration to report, so no end timer is started.
		if (sessionStartTime.get() == -1) {
			log.d("Session end event with no session start recorded, ignoring");
			return;
		}
		// Each new end event restarts the 2000 ms wait, so the session ends only after a quiet
		// period with no sessionStart.
		if (sessionTimer != null) {
			log.d("Stats: Session end event with pending session-end timer, resetting");
			sessionTimer.cancel();
			sessionTimer = null;
		}
		// The tick interval equals the total delay, so only onFinish matters; onTick is empty.
		sessionTimer = new CountDownTimer(SESSION_END_DELAY, SESSION_END_DELAY) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				log.d("session-end timer fired, guess we really ended");
				// getAndSet marks the session as over and returns the start in one step, so the
				// duration is computed at most once.
				long st = sessionStartTime.getAndSet(-1);
				if (st != -1) {
					// The measured time includes the 2000 ms wait, which is subtracted when
					// larger; for example, 62000 ms elapsed gives 62.0 s minus 2.0 s = 60.0 s.
					float sd = (System.currentTimeMillis() - st) / 1000.0f;
					if (sd > SESSION_END_DELAY / 1000.0f) {
						sd -= SESSION_END_DELAY / 1000.0f;
					}
					recordDuration("session_duration", sd);
					Controllers.monkey().disable();
				}
				else {
					log.w("session-end timer fired, but missing sessionStartTime. Huh?");
				}
				// Clearing the reference lets the next sessionEnd start fresh, and sendStats(true)
				// schedules the upload with zero delay.
				sessionTimer = null;

				// force a send
				sendStats(true);
			}
		};
		sessionTimer.start();
	}


	@Override
	public void update(Observable observable, Object data) {
		// Queue and player events go through AsyncTask.SERIAL_EXECUTOR so that they are processed
		// in arrival order and the shared playerState is never updated by two tasks at once.
		if (data instanceof QueueEvent || data instanceof PlayerEvent) {

			// Recording events in the database should never block the UI thread
			// so we are hopping onto a background thread here, but from a
			// specific "SERIAL_EXECUTOR".

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... param) {
					app.getPlayerService(new PlayerServiceProvider.Callback() {
						@Override
						public void onReady(final PlayerService playerService) {
							app.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
								@Override
								public void onReady(AudioCacheService cacheService) {
									// Runs only after both the player service and the audio cache
									// service are available; the cache is needed to tell cached
									// plays from streamed ones.
									playerEvent(playerService.getPlayer(), cacheService.getCache(), data);
								}
							});
						}
					});
					return null;
				}
			}.executeOnExecutor(
				android.os.AsyncTask.SERIAL_EXECUTOR,
				new Void[0]
			);
		}
		else if (data instanceof NetworkState.NetworkStateEvent) {
			// Reconnecting triggers a delayed send of whatever accumulated while offline.
			if (Controllers.network().isConnected()) {
				sendStats(false);
			}
		}
		else if (data instanceof StreamDownloadFinishedEvent) {
			recordEvent("track_cached");
		}
		else if (data instanceof LoggedOutEvent) {
			// Logging out wipes all stored stats on a background thread so that they are not
			// uploaded under another account.
			AsyncTask.execute(new Runnable() {
				@Override public void run() {
					SQLiteDatabase db = Controllers.model().getWritableDatabase();
					db.execSQL("DELETE FROM stat_events");
				}
			});
		}
	}

	/**
	 * Handles one player or queue event: errors become play_error, current-track changes start a
	 * new play record, and other player events drive buffering, stall and play-threshold records.
	 */
	private void playerEvent(final Player player, final AudioCache cache, final Object event) {
		if (player == null) {
			return;
		}

		if (event instanceof PlayerErrorEvent) {
			final PlayerErrorEvent evt = (PlayerErrorEvent) event;
			log.w(evt.getError(), evt.getMessage());
			recordEvent("play_error");
		}
		else if (event instanceof QueueEvent) {
			final QueueEvent evt = (QueueEvent) event;

			// With no current track there is nothing to attribute, so the event is ignored.
			Track currentTrack = evt.getQueue().getCurrentTrack();
			if (currentTrack == null) {
				return;
			}
			boolean isBCWeekly = currentTrack instanceof BCWeeklyShow;
			boolean isCollection = currentTrack instanceof FanTrack;
			boolean isFeed = currentTrack instanceof HomeTrack;
			boolean isLimitedTalrevia = currentTrack instanceof UnownedTalreviaTrack;

			if (evt instanceof QueueCurrentTrackChangedEvent) {
				// New track: fresh reference id and cleared per-play flags, and the buffering
				// clock starts now so the first playing state can measure startup delay.
				playerState.playerRefId = (long)(Math.random() * 1000000000);
				playerState.recordedPartialPlay = playerState.recordedCompletePlay = playerState.streamingStarted = false;
				playerState.track = evt.getQueue().getCurrentTrack();
				playerState.playerBufferingStartTime = System.currentTimeMillis();

				// The branches are checked in order, so a track matching several types gets the
				// first name; a track matching none, and not cacheable, keeps a null event name.
				String eventName = null;
				if (isBCWeekly) {
					eventName = "play_bcweekly";
				}
				else if (isFeed) {
					eventName = "play_feed";
				}
				else if (isCollection) {
					eventName = "play_fan_collection";
				}
				else if (isLimitedTalrevia) {
					eventName = "play_limited_talrevia";
				}
				else if (currentTrack instanceof CacheableTrack) {
					CacheableTrack ct = (CacheableTrack)currentTrack;
					// The cache key depends on whether the device is on Wi-Fi, so the same track
					// can count as cached on one network and streamed on another.
					if (cache.contains(ct.getCacheKey(Controllers.network().isOnWifi()))) {
						eventName = "play_cached";
					}
					else {
						eventName = "play_streaming";
					}
				}

				if (!isBCWeekly) {
					// Non-show tracks are cast to TrackMetadata here, so every such current track
					// must implement it; getId(0) takes the id at position zero.
					recordPlay(((TrackMetadata)currentTrack).getId(0), playerState.playerRefId, eventName);
				} else {
					recordPlay(((BCWeeklyShow)currentTrack).trackID, playerState.playerRefId, eventName);
				}

				if (isBCWeekly) {
					// A new show id starts a separate show-level play with its own reference id
					// and flags; switching tracks within the same show does not.
					if (playerState.bcweeklyShowId == null || playerState.bcweeklyShowId != ((BCWeeklyShow) currentTrack).id) {
						playerState.bcweeklyShowId = ((BCWeeklyShow) currentTrack).id;
						playerState.bcweeklyRefId = (long) (Math.random() * 1000000000);
						playerState.recordedBcweeklyPartialPlay = playerState.recordedBcweeklyCompletePlay = false;
						recordPlay(((BCWeeklyShow) currentTrack).trackID, playerState.bcweeklyRefId, "play_bcweekly");
					}
				}
			}
		}
		else {
			// Only events for the track captured at the last change are processed, so late events
			// from a previous track cannot set flags on the new play.
			final Track trk = player.getQueue().getCurrentTrack();
			if (trk == null || trk.equals(playerState.track) == false) {
				return;
			}

			// Records the startup buffer time once, on the first state change reaching state 4
			// while the buffering clock is still set.
			if (event instanceof PlayerStateChangedEvent &&
				playerState.playerBufferingStartTime != null &&
				player.getState() == 4)
			{
				// For example, a track selected at 1000 ms and reaching that state at 3500 ms
				// records 2.5 seconds.
				long pbst = playerState.playerBufferingStartTime;
				long now = System.currentTimeMillis();
				// Owned talrevia tracks record no buffering or stall stats.
				if (trk instanceof OwnedTalreviaTrack == false) {
					log.d("Stream buffer:", ((now - pbst) / 1000.0f));
					recordDuration("stream_buffer_duration", (now - pbst) / 1000.0f);
				}
				playerState.playerBufferingStartTime = null;
				playerState.streamingStarted = true;
			}
			else if (playerState.streamingStarted && player.isBuffering()) {
				if (trk instanceof OwnedTalreviaTrack == false) {
					recordEvent("stream_stall");
				}
				playerState.streamingStarted = false;
			}
			else if (!player.isBuffering()) {
				playerState.streamingStarted = true;
			}

			// The position is converted to seconds so that it can be compared with the thresholds,
			// which are also computed in seconds.
			float currentTime = player.getCurrentPosition() / 1000.0f;
			float trackIntervalOffset = 0.0f;
			if (trk instanceof BCWeeklyShow) {
				// For a show, the offset is the timecode of the segment at the current position; a
				// segment starting at 600000 ms moves the thresholds forward by 600 s.
				BCWeeklyTrack currentbctrk = ((BCWeeklyShow) trk).trackAtTimecode(player.getCurrentPosition());
				trackIntervalOffset = currentbctrk == null ? 0.0f : currentbctrk.timecode / 1000.0f;
			}
			boolean isBCWeekly = trk instanceof BCWeeklyShow;
			boolean isCollection = trk instanceof FanTrack;
			boolean isFeed = trk instanceof HomeTrack;
			boolean isLimitedTalrevia = trk instanceof UnownedTalreviaTrack;

			// record partial and complete plays of the current track
			if (trk instanceof TrackMetadata) {
				// The else-if means at most one threshold event per player event; after a seek
				// straight past 90%, the partial play is recorded now and the complete play on the
				// next event.
				if (!playerState.recordedPartialPlay && currentTime > trackIntervalOffset + ((PARTIAL_PLAY * trk.getDuration()) / 1000)) {
					playerState.recordedPartialPlay = true;
					// The default name applies to TrackMetadata tracks that match none of the
					// specific types below.
					String eventName = "play_partial_collection";
					if (isBCWeekly) {
						eventName = "play_partial_bcweekly";
					}
					else if (isFeed) {
						eventName = "play_partial_feed";
					}
					else if (isCollection) {
						eventName = "play_partial_fan_collection";
					}
					else if (isLimitedTalrevia) {
						eventName = "play_partial_limited_talrevia";
					}
					// The id is looked up at the current position in milliseconds, so a show
					// reports the track playing at that moment.
					recordPlay(((TrackMetadata)trk).getId((long)(currentTime * 1000)), playerState.playerRefId, eventName);
				}
				else if (!playerState.recordedCompletePlay && currentTime > trackIntervalOffset + ((COMPLETE_PLAY * trk.getDuration()) / 1000)) {
					playerState.recordedCompletePlay = true;
					String eventName = "play_complete_collection";
					if (isBCWeekly) {
						eventName = "play_complete_bcweekly";
					}
					else if (isFeed) {
						eventName = "play_complete_feed";
					}
					else if (isCollection) {
						eventName = "play_complete_fan_collection";
					}
					else if (isLimitedTalrevia) {
						eventName = "play_complete_limited_talrevia";
					}
					recordPlay(((TrackMetadata)trk).getId((long)(currentTime * 1000)), playerState.playerRefId, eventName);
				}
			}

			// Show-level thresholds use the raw position with no segment offset, so they measure
			// progress through the whole show.
			if (isBCWeekly) {
				if (playerState.bcweeklyRefId != null) {
					if (!playerState.recordedBcweeklyPartialPlay && currentTime > ((PARTIAL_PLAY * trk.getDuration()) / 1000)) {
						playerState.recordedBcweeklyPartialPlay = true;
						recordPlay(((BCWeeklyShow) trk).trackID, playerState.bcweeklyRefId, "play_partial_bcweekly");
					}
					else if (!playerState.recordedBcweeklyCompletePlay && currentTime > ((COMPLETE_PLAY * trk.getDuration()) / 1000)) {
						playerState.recordedBcweeklyCompletePlay = true;
						recordPlay(((BCWeeklyShow) trk).trackID, playerState.bcweeklyRefId, "play_complete_bcweekly");
					}
				}
			}

		}
	}

	/**
	 * Stores a single event tied to a track id and the reference id of the play it belongs to.
	 */
	protected void recordPlay(long trackID, long refId, String event) {
		String[] evs = { event, };
		recordEventsInner(trackID, refId, null, null, null, null, evs);
	}

	/**
	 * This is the inner method used by all of the stats methods above.
	 * Stores the events in the database on a background thread, then
	 * schedules a send.
	 */
	protected void recordEventsInner(
			final Long trackID,
			final Long refID,
			final Float durationSeconds,
			final Long navDepth,
			final Long freeMemory,
			final Long maxMemory,
			final String[] evs)
	{
		// do the actual work on a background thread
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {

				// All events in one call share this timestamp in whole seconds.
				long now = (System.currentTimeMillis() / 1000);
				String reachability;
				// Connection types other than the three listed are stored as unknown.
				switch (Controllers.network().connectionState()) {
					case NetworkState.CONNECTION_WIFI:
						reachability = "wifi";
						break;
					case NetworkState.CONNECTION_MOBILE:
						reachability = "wwan";
						break;
					case NetworkState.CONNECTION_NONE:
						reachability = "offline";
						break;
					default:
						reachability = "unknown";
				}

				// The comma-joined names are used only in log messages.
				String evsStr = Utils.join(Arrays.asList(evs), ",");

				JSONArray jEvents = new JSONArray();
				try {
					for (String ev : evs) {
						JSONObject je = new JSONObject();
						je.put("date", now);
						je.put("type", ev);
						je.put("reachability", reachability);
						// With org.json, putting a null value removes the key, so the unused
						// fields are simply absent from the stored object.
						je.put("track_id", trackID);
						je.put("ref_id", refID);
						je.put("duration", durationSeconds);
						je.put("free_memory", freeMemory);
						je.put("total_memory", maxMemory);
						je.put("nav_depth", navDepth);
						jEvents.put(je);
					}
					SQLiteDatabase db = Controllers.model().getWritableDatabase();
					// All events of the call are inserted in one operation; a JSON or open failure
					// drops the whole batch and skips the send.
					StatEvent.SCHEMA.insertFromJSON(db, jEvents, false);
				}
				catch(JSONException je) {
					log.w(je, "problem creating events JSON, dropping events:", evsStr);
					return null;
				}
				catch (SQLiteCantOpenDatabaseException dbe) {
					log.w(dbe, "problem connecting to DB, dropping events:", evsStr);
					return null;
				}

				if (durationSeconds != null) {
					log.d("Recording duration", durationSeconds, "for stats events:", evsStr);
				} else if (trackID != null) {
					log.d("Recording track:", trackID, ", ref_id:", refID, ", stats events:", evsStr);
				} else {
					log.d("Recording events:", evsStr);
				}

				// Every successful insert requests a send; while a send task is pending this
				// returns at once, so bursts of events are sent as one batch.
				sendStats(false);

				return null;
			}
		};
		// Uses AsyncTask's default executor; the arguments are ignored by doInBackground.
		task.execute(new Void[] { null, null });
	}

	/**
	 * Schedules sending the recorded stats to the server, unless offline,
	 * logged out, or a send is already pending.
	 */
	protected void sendStats(boolean doItNow) {
		// Offline, rows are trimmed to about 1000 newest ids instead of sending, for example max
		// id 3000 deletes ids up to 2000.
		if (!Controllers.network().isConnected()) {
			log.w("Stats: sendStats called while offline, ignoring (and trimming stats history)");
			trimEvents(MAX_NUMBER_OF_EVENTS / 2);
			return;
		}
		// Logged out keeps only about 100 newest ids, a much harsher cut than offline.
		if (!LoginController.loggedIn()) {
			log.w("Stats: sendStats called while not logged in.. ignoring (and trimming stats history)");
			trimEvents(MAX_NUMBER_OF_EVENTS / 20);
			return;
		}
		// An unlocked early check; sendStatsInner repeats it under mSendLock because two threads
		// can pass this at once.
		if (currentSendTask != null) {
			log.d("sendStats called while send task is pending, ignoring");
			return;
		}

		sendStatsInner(doItNow);
	}

	/**
	 * Creates and schedules the single send task; every exit path of the task clears
	 * currentSendTask so that later calls can schedule again.
	 */
	private void sendStatsInner(boolean doItNow) {
		synchronized (mSendLock) {
			if (currentSendTask != null) {
				log.w("sendStatsInner called but there's an existing call, bailing");
				return;
			}

			currentSendTask = new TimerTask() {
				@Override
				public void run() {
					// A task that is no longer the current one does no work.
					if (this != currentSendTask) {
						log.w("currentSendTask: task mismatch running send task, bailing");
						currentSendTask = null;
						return;
					}

					// Trims before loading so that one upload never carries more than about 2000
					// ids.
					trimEvents(MAX_NUMBER_OF_EVENTS);
					final JSONArray jEvents = loadEvents();
					if (jEvents == null || jEvents.length() == 0) {
						log.d("currentSendTask: no events to send, bailing");
						currentSendTask = null;
						return;
					}

					try {
						final long lastID;
						try {
							// The id of the last loaded row marks what the server has received;
							// rows added after loading have higher ids and survive the later
							// delete.
							lastID = ((JSONObject) jEvents.get(jEvents.length() - 1)).getInt("id");
						} catch (JSONException je) {
							log.w(je, "currentSendTask: problem determining last event ID");
							currentSendTask = null;
							return;
						}

						// The shared builder is refilled on every send, so each request carries
						// current settings, cache figures and the freshly loaded events.
						mStatsBody
							.syncDate(System.currentTimeMillis() / 1000)
							.sortSetting(Controllers.collection().sortPrefSym())
							.audioCacheSetting(Controllers.settings().getAudioCacheSettingValue())
							.audioCacheSize((app.audioCacheService() != null) ? (app.audioCacheService().getCache()).getSize() : 0 )
							.cachedTracks(Controllers.model().allAudioCachedTrackCount())
							.events(jEvents);
						final TimerTask sendTask = this;
						Apis.stats().recordStats(mStatsBody.build())
							.done(new Promise.DoneListener<JSONObject>() {
								@Override
								public void onPromiseDone(JSONObject data) {
									if (currentSendTask != sendTask) {
										log.d("currentSendTask: successfully sent, but currentSendTask reference has unexpectedly changed. Investigate.");
									} else {
										log.d("currentSendTask: successfully sent through id:", lastID, "results:", data);
									}
									// After a successful send, rows up to lastID are deleted and
									// the next send is scheduled at once, so anything recorded
									// during the upload is sent later.
									clearEvents(lastID);
									currentSendTask = null;
									sendStats(false);
								}
							})
							.error(new Promise.ErrorListener() {
								@Override
								public void onPromiseError(String message, Throwable err) {
									log.w(err, "currentSendTask: send failed:", message);
									// On failure rows are kept and no retry is scheduled here; the
									// next recorded event or reconnection will schedule one.
									currentSendTask = null;
								}
							});

					} catch (RuntimeException e) {
						// Any runtime failure while building or starting the request clears the
						// pending task instead of leaving sends blocked.
						log.w(e, "currentSendTask: runtime problem sending events JSON");
						currentSendTask = null;
						return;
					}
				}
			};

			// send soon while a session is running, later otherwise
			long scheduleTime = 0;
			if (!doItNow) {
				// doItNow sends at once; otherwise 60000 ms during a session and 600000 ms outside
				// one.
				scheduleTime = (sessionStartTime.get() > 0) ? SEND_INTERVAL : (SEND_INTERVAL * 10);
			}
			log.w("sending in:", scheduleTime, "milliseconds");
			sendTimer.schedule(currentSendTask, scheduleTime);
		}
	}

	/**
	 * Get all currently recorded events from the DB
	 */
	public JSONArray loadEvents() {
		// The cursor is closed by try-with-resources; a JSON conversion failure yields an empty
		// array, which the send task treats as nothing to send.
		SQLiteDatabase db = Controllers.model().getReadableDatabase();
		try (Cursor cursor = db.rawQuery("SELECT * FROM stat_events", null)) {
			return StatEvent.SCHEMA.asJSON(cursor);
		}
		catch (JSONException je) {
			log.w(je, "problem loading events JSON from table");
			return new JSONArray();
		}
	}

	/**
	 * If there are events in the stats table with IDs numerically lower than
	 * <tt>keepCnt</tt> subtracted from the max ID, those events are deleted.
	 */
	private void trimEvents(int keepCnt) {
		SQLiteDatabase db = Controllers.model().getReadableDatabase();
		// MAX(id) returns a single row; for max id 2500 and keepCnt 2000, ids up to 500 are
		// deleted, leaving at most ids 501 through 2500.
		try (Cursor cursor = db.rawQuery("SELECT MAX(id) FROM stat_events", null)) {
			while (cursor.moveToNext()) {
				long maxID = cursor.getLong(0);
				// When the max id is below keepCnt, nothing is deleted.
				if (maxID < keepCnt) {
					continue;
				}
				log.d("trimming stats, current max id:", maxID);
				clearEvents(maxID - keepCnt);
			}
		}
	}

	/**
	 * Delete events with IDs le <tt>upToID</tt>; -1 deletes all events
	 */
	public void clearEvents(long upToID) {
		SQLiteDatabase db = Controllers.model().getWritableDatabase();
		log.d("clearing stats to id:", upToID);
		// -1 is the sentinel for deleting everything; any other value deletes ids at or below it.
		if (upToID == -1) {
			db.execSQL("DELETE FROM stat_events");
		} else {
			db.execSQL("DELETE FROM stat_events WHERE id <= " + upToID);
		}
	}
}
