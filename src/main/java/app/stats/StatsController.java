/*
 * Records analytics events into local storage and uploads them in batches to the stats endpoint.
 * Each record method builds one JSON event on a background task, stores it through
 * ModelController, and then asks sendStats to schedule an upload. sendStats and sendStatsInner
 * keep a single pending TimerTask in sendTask, guarded by sendLock. That task sends a stored
 * batch, deletes it by id on success, and reschedules itself for the next batch. Network and
 * session notifications arrive through update, which retries sending on reconnect and opens or
 * closes the timed session whose start time also picks the send delay.
 */
package app.stats;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.tellato.stat.data.StatsRequestData;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.download.ErrorResponse;
import app.download.HttpRequest;
import app.monkey.MonkeyMode;
import platform.NetworkMonitor;
import app.user.FanSession;
import util.AsyncRequestTask;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsController implements Observer {
    public static final BCLog log = BCLog.BANDCAMP_LOG;

    /**
     * Base upload delay: 10,000 ms in development and 60,000 ms otherwise; sendStatsInner
     * multiplies it by ten when no session is open.
     */
    public static final int sendDelayMillis = Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT ? 10 * 1000 : 60 * 1000;

    /**
     * Serialises scheduling in sendStatsInner so that the check that sendTask is null and the
     * assignment of a new task happen together.
     */
    public final Object sendLock = new Object();
    public NetworkMonitor reachability;
    /**
     * Session start time in epoch milliseconds, or -1 when no session is open; endSession clears
     * it atomically so each session is measured once.
     */
    public AtomicLong sessionStartMillis = new AtomicLong(-1);
    /**
     * A single Timer thread runs every send task, so uploads run one after another.
     */
    public final Timer timer = new Timer();
    /**
     * Holds the pending send task, or null when none is scheduled or running; it is volatile
     * because the timer thread clears it while other threads read it in sendStats.
     */
    public volatile TimerTask sendTask;
    /**
     * Shared builder whose device info is set once in the constructor; each send overwrites its
     * sync date, settings and events before build.
     */
    public final StatsRequestData.Builder statsBuilder;

    /**
     * The JVM creates Holder.INSTANCE on first access to Holder, so the constructor's storage
     * trimming and observer registration run on the first getInstance call.
     */
    public static StatsController getInstance() {
        return Holder.INSTANCE;
    }

    public StatsController() {
        // Development builds call deleteEvents with -1 at startup; other builds pass 2000 to
        // trimHistoryTo instead.
        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT) {
            log.warn("StatsController: deleting old stats on startup (dev)");
            deleteEvents(-1);
        } else {
            trimHistoryTo(2000);
        }

        statsBuilder = new StatsRequestData.Builder().deviceInfo(Platform.getConfiguration().getDeviceInfo());

        // Registers for network and session notifications, both handled in update; reachability
        // must be set here because every record and send path reads it.
        reachability = Platform.getNetwork();
        reachability.addObserver(this);
        Platform.getConfiguration().addSessionObserver(this);
    }

    public void recordDuration(String event, float duration) {
        log.debug("StatsController.recordDuration:", event, ":", duration, "secs");
        recordEventInner(null, null, duration, null, null, null, event, null);
    }

    public void recordEvent(String event) {
        // A null event name returns without recording anything.
        if (event == null)
            return;
        log.debug("StatsController.recordEvent:", event);
        recordEventInner(null, null, null, null, null, null, event, null);
    }

    public void recordEventForLocalId(String eventName, long localId) {
        // A localId of 0, or one with no known server id, records nothing; otherwise the event is
        // recorded against the playlist's server id.
        if (localId != 0) {
            Long remoteId = ModelController.getInstance().findPlaylistServerId(localId);
            if (remoteId != null) {
                recordPlaylistEvent(eventName, remoteId);
            }
        }
    }

    public void recordPlaylistEvent(String eventName, Long playlistId) {
        recordEventInner(null, null, null, null, null, null, eventName, playlistId);
    }


    // Stats
    public void recordPlay(long trackId, long refId, Float streamDuration, String playSource, String eventName, Long playlistId) {
        log.debug("StatsController.recordPlay:", trackId, refId, eventName);
        recordEventInner(trackId, refId, null, streamDuration, playSource, null, eventName, playlistId);
    }

    public void recordCheckout(String playSource, String checkoutMethod) {
        log.debug("StatsController.recordCheckout:", playSource, checkoutMethod);
        // The play source is stored as the event type and the checkout method in its own field; no
        // track or duration is attached.
        recordEventInner(null, null, null, null, null, checkoutMethod, playSource, null);
    }

    /**
     * Shared path for the simple record methods: arguments left null are omitted from the stored
     * JSON, because org.json's put removes a key when given a null value.
     */
    public final void recordEventInner(final Long trackId,
                                       final Long refId,
                                       final Float duration,
                                       final Float streamDuration,
                                       final String playSource,
                                       final String checkoutMethod,
                                       final String eventName,
                                       final Long playlistId) {
        if (MonkeyMode.getInstance().isEnabled())
            return;

        new AsyncRequestTask<Void>() {
            @Override
            public Void doInBackground() {
                final ModelController modelController = ModelController.getInstance();

                // The event date is in whole seconds since the epoch, so 12,345 ms becomes 12.
                final long date = System.currentTimeMillis() / 1000;
                final String reachability = StatsController.this.reachability.getState().getValue();
                JSONArray eventArray = new JSONArray();

                try {
                    JSONObject eventJSON = new JSONObject();
                    eventJSON.put("date", date);
                    eventJSON.put("type", eventName);
                    eventJSON.put("reachability", reachability);
                    eventJSON.put("track_id", trackId);
                    eventJSON.put("ref_id", refId);
                    eventJSON.put("duration", duration);
                    eventJSON.put("stream_duration", streamDuration);
                    eventJSON.put("play_source", playSource);
                    eventJSON.put("checkout_method", checkoutMethod);
                    eventJSON.put("playlist_id", playlistId);

                    final FanInfo fan = FanSession.getLoggedInFan();
                    // A logged-out user is recorded with fan_id 0.
                    long fanID = fan != null ? fan.getID() : 0;
                    eventJSON.put("fan_id", fanID);

                    eventArray.put(eventJSON);
                    // The event is persisted before any send, so it survives a failed or deferred
                    // upload.
                    modelController.storeStatEvents(eventArray);
                } catch (JSONException e) {
                    log.warnException(e, "StatsController: problem creating events JSON, dropping event:", eventName);
                    return null;
                }

                if (duration != null) {
                    log.debug("StatsController: Recording duration", duration, "for event:", eventName);
                } else if (trackId != null) {
                    log.debug("StatsController: Recording track:", trackId, ", ref_id:", refId, ", for event:", eventName);
                } else {
                    log.debug("StatsController: Recording event:", eventName);
                }

                // A non-immediate send only schedules a delayed upload, and only if none is
                // pending and the device is connected.
                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // Errors recorded by the task are only logged; the caller gets no signal.
                if (mThrowable != null) {
                    log.warn("StatsController: recordEventInner error", mThrowable, "for event:", eventName);
                }
            }
        }.execute(null, null);
    }

    // Search Results
    public final void recordSearchEvent(final String eventName,
                                        final Integer nResults,
                                        final String query,
                                        final Integer selectedIndex,
                                        final String isGenre,
                                        final String target,
                                        final List<SearchResult> results) {
        if (MonkeyMode.getInstance().isEnabled())
            return;

        new AsyncRequestTask<Void>() {
            @Override
            public Void doInBackground() {
                final ModelController modelController = ModelController.getInstance();

                final long date = System.currentTimeMillis() / 1000;
                final String reachability = StatsController.this.reachability.getState().getValue();
                JSONArray eventArray = new JSONArray();

                try {
                    JSONObject eventJSON = new JSONObject();
                    // A null result count is stored as 0.
                    long nResultsPrimitive = nResults != null ? nResults.longValue() : 0;
                    eventJSON.put("date", date);
                    eventJSON.put("type", eventName);
                    eventJSON.put("reachability", reachability);
                    eventJSON.put("search_n_results", nResultsPrimitive);
                    eventJSON.put("search_query_text", query);

                    // isGenre must not be null; an empty string leaves out search_genre_result,
                    // which is how recordSearchResultClick omits it by passing "".
                    if (!isGenre.isEmpty()) {
                        eventJSON.put("search_genre_result", isGenre);
                    }

                    if (results != null) {
                        JSONArray resultsArray = new JSONArray();
                        for (SearchResult result : results) {
                            // Each result contributes its getStat value, and the array is stored
                            // as its JSON text rather than as a nested array, so two results
                            // become one string field.
                            resultsArray.put(result.getStat());
                        }
                        eventJSON.put("search_results", resultsArray.toString());
                    }
                    if (selectedIndex != null) {
                        eventJSON.put("search_selected_index", selectedIndex);
                    }

                    if (target != null) {
                        eventJSON.put("search_target", target);
                    }

                    final FanInfo fan = FanSession.getLoggedInFan();
                    long fanID = fan != null ? fan.getID() : 0;
                    eventJSON.put("fan_id", fanID);

                    eventArray.put(eventJSON);
                    modelController.storeStatEvents(eventArray);
                } catch (JSONException e) {
                    log.warnException(e, "StatsController: problem creating events JSON, dropping event:", eventName);
                    return null;
                }

                log.debug("StatsController: Recording event:", eventName);

                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (mThrowable != null) {
                    log.warn("StatsController: recordEventInner error", mThrowable, "for event:", eventName);
                }
            }
        }.execute(null, null);
    }

    public void recordSearchResultClick(String target, Integer index, Integer nResults, String queryText) {
        log.debug("StatsController.recordSearchResultClick:", target, index, nResults, queryText);
        // Clicks carry no result list and an empty genre flag, so only the count, query, index and
        // target are stored.
        recordSearchEvent("search_results_click", nResults, queryText, index, "", target, null);
    }

    public void recordSearchResultView(List<SearchResult> results, String queryText, String isGenreSuggest) {
        log.debug("StatsController.recordSearchResultView:", results, queryText, isGenreSuggest);
        // results must be non-null, since its size becomes the stored result count.
        recordSearchEvent("search_results_view", results.size(), queryText, null, isGenreSuggest, null, results);
    }

    // Unowned Page View
    public void recordUnownedPageView(String url, String referrerUrl) {
        recordPageEvent("unowned_talrevia_page_view", url, referrerUrl);
    }

    public final void recordPageEvent(final String eventName,
                                      final String pageUrl,
                                      final String referrerUrl) {
        if (MonkeyMode.getInstance().isEnabled())
            return;

        new AsyncRequestTask<Void>() {
            @Override
            public Void doInBackground() {
                final ModelController modelController = ModelController.getInstance();
                final long date = System.currentTimeMillis() / 1000;
                final String reachability = StatsController.this.reachability.getState().getValue();
                JSONArray eventArray = new JSONArray();

                try {
                    JSONObject eventJSON = new JSONObject();
                    eventJSON.put("date", date);
                    eventJSON.put("type", eventName);
                    eventJSON.put("reachability", reachability);

                    // referrer_url is only written alongside a non-null pageUrl; page events carry
                    // no fan_id.
                    if (pageUrl != null) {
                        eventJSON.put("page_url", pageUrl);
                        eventJSON.put("referrer_url", referrerUrl);
                    }

                    eventArray.put(eventJSON);
                    modelController.storeStatEvents(eventArray);
                } catch (JSONException e) {
                    log.warnException(e, "StatsController: problem creating events JSON, dropping event:", eventName);
                    return null;
                }

                log.debug("StatsController: Recording event:", eventName);

                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (mThrowable != null) {
                    log.warn("StatsController: recordEventInner error", mThrowable, "for event:", eventName);
                }
            }
        }.execute(null, null);
    }

    // Housekeeping
    @Override
    public void update(Observable o, Object arg) {
        // A network change triggers a delayed send only when the monitor now reports a connection;
        // going offline does nothing here.
        if (arg instanceof NetworkMonitor.PlatformEvent) {
            log.debug("StatsController.update network event:", ((NetworkMonitor.PlatformEvent) arg).getValue());
            if (reachability.isConnected()) {
                sendStats(false);
            }
        } else if (arg instanceof Configuration.Session) {
            // A GuestSession notification opens the timed session and an AuthSession notification
            // closes it; other Session subtypes are ignored.
            if (arg instanceof Configuration.GuestSession) {
                startSession();
            } else if (arg instanceof Configuration.AuthSession) {
                endSession();
            }
        } else {
            log.warn("StatsController.update - unrecognized event:", o, arg);
        }
    }

    public void sendStats(boolean immediate) {
        // While offline nothing is scheduled; instead trimHistoryTo is passed 1000, below the 2000
        // used at startup and before each send, and a reconnect handled in update resumes sending.
        if (!reachability.isConnected()) {
            log.debug("StatsController: sendStats called while offline, ignoring (and trimming stats history)");
            trimHistoryTo(1000);
            return;
        }

        // An unlocked fast check; sendStatsInner repeats it under sendLock, and that second check
        // is the one that decides.
        if (sendTask != null) {
            log.debug("StatsController: sendStats called while send task is pending, ignoring");
            return;
        }

        sendStatsInner(immediate);
    }

    public final void sendStatsInner(final boolean immediate) {
        synchronized (sendLock) {
            if (sendTask != null) {
                log.debug("StatsController: sendStatsInner called but there's an existing call, bailing");
                return;
            }

            sendTask = new TimerTask() {
                @Override
                public void run() {
                    // Guards against a stale task: if sendTask no longer points at this task, it
                    // clears the field and stops without sending.
                    if (this != sendTask) {
                        log.warn("StatsController currentSendTask: task mismatch running send task, bailing");
                        sendTask = null;
                        return;
                    }

                    trimHistoryTo(2000);

                    List<Map<String, Object>> events = ModelController.getInstance().getStatEventBatch();
                    // An empty or null batch clears sendTask and stops; nothing more is scheduled
                    // until sendStats is called again.
                    if (events == null || events.size() == 0) {
                        log.debug("StatsController currentSendTask: no events to send, bailing");
                        sendTask = null;
                        return;
                    }

                    long lastEventId = -1;
                    try {
                        // The last map's id marks how far the batch goes; a missing id or a
                        // non-Long value throws, which is caught and abandons this send with the
                        // events left stored.
                        lastEventId = (Long) events.get(events.size() - 1).get("id");
                        log.debug("StatsController currentSendTask: found last event id", lastEventId);
                    } catch (RuntimeException e) {
                        log.warnException(e, "StatsController currentSendTask: problem determining last event ID");
                        sendTask = null;
                        return;
                    }

                    HttpRequest<ErrorResponse> request;
                    try {
                        final ModelController modelController = ModelController.getInstance();
                        // Only syncDate and events vary between sends; the other settings are
                        // fixed values, and cachedTracks is the current audio cache count.
                        statsBuilder.syncDate(System.currentTimeMillis() / 1000)
                                .sortSetting("alphabetical")
                                .audioCacheSetting("0.5")
                                .audioCacheSize(0)
                                .cachedTracks(modelController.getAudioCachedTracks().size())
                                .events(events);
                        request = StatsApi.getInstance().recordStats(statsBuilder.build());
                    } catch (RuntimeException e) {
                        log.warnException(e, "StatsController currentSendTask: runtime problem sending events JSON");
                        sendTask = null;
                        return;
                    }

                    try {
                        // request.call() returns the response directly on the timer thread, so the
                        // next scheduled task cannot start until this one finishes.
                        ErrorResponse r = request.call();
                        if (sendTask == this) {
                            log.debug("recordStats: successfully sent events through id:", lastEventId, "response:", r);
                        } else {
                            log.debug("recordStats: currentSendTask: successfully sent, but currentSendTask reference has unexpectedly changed. Investigate.");
                        }
                        // Events through lastEventId are deleted only after a successful call, and
                        // sendTask must be cleared before sendStats, or its pending check would
                        // skip scheduling the next batch.
                        deleteEvents(lastEventId);
                        sendTask = null;
                        sendStats(false); // Move on to next set of events
                        return;
                    } catch (Exception ex) {
                        // On failure the batch stays stored and only sendTask is cleared; the next
                        // sendStats call schedules a retry.
                        try {
                            log.error("recordStats failed with", ex);
                        } catch (RuntimeException e) {
                            log.warnException(e, "StatsController currentSendTask: runtime problem sending events JSON");
                        }
                    }

                    sendTask = null;
                }
            };

            long sendMillis;
            // The delay in production is 0 ms for an immediate send, 60,000 ms with an open
            // session, and 600,000 ms with no session; in development the last case is 100,000 ms.
            if (immediate)
                sendMillis = 0;
            else if (sessionStartMillis.get() > 0)
                sendMillis = sendDelayMillis;
            else
                sendMillis = sendDelayMillis * 10;

            log.info("StatsController sending in:", sendMillis, "milliseconds");
            timer.schedule(sendTask, sendMillis);
        }
    }

    public final void startSession() {
        // A start without an end in between records session_dupe_start, then still overwrites the
        // start time.
        if (sessionStartMillis.get() != -1) {
            log.debug("StatsController: Duplicate session start event, old start time was", sessionStartMillis.get());
            recordEvent("session_dupe_start");
        }

        log.debug("StatsController: session start");
        sessionStartMillis.set(System.currentTimeMillis());
        recordEvent("session_start");

        Platform.getConfiguration().sendAccessibilitySettings(true);
    }

    public final void endSession() {
        log.debug("StatsContoller: sessionEndInner");
        // getAndSet reads and clears in one step, so a second end call sees -1 and records
        // session_empty_end instead of a duration.
        final long sessionStart = sessionStartMillis.getAndSet(-1);
        if (sessionStart != -1) {
            long timeNow = System.currentTimeMillis();
            // Converts milliseconds to seconds as a float, so a start of 1,000,000 and a now of
            // 1,090,500 give 90.5 secs.
            float sessionDuration = ((float) (timeNow - sessionStart)) / 1000f;
            recordDuration("session_duration", sessionDuration);
        } else {
            log.warn("Session ended with no start time");
            recordEvent("session_empty_end");
        }

        // With an expired token the session events stay stored and no immediate send is scheduled.
        if (Login.getInstance().isTokenExpired()) {
            log.info("StatsController: Not sending stats on session_end because access token is expired");
            return;
        }

        // An immediate send schedules with a 0 ms delay, though an already pending task still
        // takes precedence.
        sendStats(true);
    }

    // Altering the DB
    public final void deleteEvents(long throughId) {
        // Delegates to ModelController.trimStatEvents; the send task passes the id of the last
        // uploaded event.
        ModelController.getInstance().trimStatEvents(throughId);
    }

    public final void trimHistoryTo(int maxEntries) {
        // Delegates to capStatEvents with the given bound; it is called with 2000 at startup and
        // before each send, and with 1000 while offline.
        ModelController.getInstance().capStatEvents(maxEntries);
    }

    public static class Holder {
        public static final StatsController INSTANCE = new StatsController();
    }
}
