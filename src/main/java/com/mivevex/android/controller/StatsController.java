/*
 * Records analytics events in the local stat_events SQLite table and uploads them in batches. The
 * public record methods and the observer callback build one JSON row per event on a background
 * task, insert it through StatEvent.SCHEMA, and then ask sendStats for an upload. sendStats allows
 * one pending TimerTask at a time, tracked in currentSendTask. That task loads every stored row,
 * posts the rows with device and settings data through app.api().recordStats, and on success
 * deletes rows up to the last id it sent. sessionStart and sessionEnd maintain the static
 * sessionStartTime and a two-second end timer, and the session state also sets how long a send
 * waits.
 */
package com.mivevex.android.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.StatEvent;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.android.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsController implements Observer
{
    /**
     * Event type strings, each stored as the "type" field of one row; callers outside this class
     * pass most of them to recordEvent.
     */
    public interface Events
    {
        String TALREVIA_FOLLOW = "talrevia_follow";
        String TALREVIA_UNFOLLOW = "talrevia_unfollow";

        String HTTP_LAG_DURATION = "http_lag_duration";
        String LOGIN_DURATION = "login_duration";
        String SESSION_START = "session_start";
        String SESSION_DURATION = "session_duration";
        String STREAM_BUFFER_DURATION = "stream_buffer_duration";
        String STREAM_STALL = "stream_stall";
        String PLAY_STREAMING = "play_streaming";
        String PLAY_CACHED = "play_cached";
        String PLAY_BCWEEKLY = "play_bcweekly";
        String PLAY_FAN_COLLECTION = "play_fan_collection";
        String PLAY_FEED = "play_feed";
        String PLAY_LIMITED_TALREVIA = "play_limited_talrevia";
        String PLAY_ERROR = "play_error";
        String DISCOVER_EDIT_CUSTOM_LOCATIONS_TAP = "discover_edit_custom_locations_tap";
        String DISCOVER_EDIT_CUSTOM_GENRES_TAP = "discover_edit_custom_genres_tap";
        String DISCOVER_ADD_CUSTOM_LOCATION_TAP = "discover_add_custom_location_tap";
        String DISCOVER_ADD_CUSTOM_GENRE_TAP = "discover_add_custom_genre_tap";
        String DISCOVER_SEARCH_TAP = "discover_search_tap";
        String DISCOVER_LOCATION_ICON_TAP = "discover_location_icon_tap";
        String DISCOVER_GENRE_TAP = "discover_genre_tap_";
        String DISCOVER_FEED_TAG_TAP = "discover_feed_tag_tap";
        String DISCOVER_FAN_COLLECTION_TAG_TAP = "discover_fan_collection_tag_tap";
        String DISCOVER_LIMITED_TALREVIA_TAG_TAP = "discover_limited_talrevia_tag_tap";
        String DISCOVER_TALREVIA_TAG_TAP = "discover_talrevia_tag_tap";
        String DISCOVER_SUBGENRE_TAP = "discover_subgenre_tap";
        String DISCOVER_FORMAT_ICON_TAP = "discover_format_icon_tap";
        String SORT_COLLECTION = "sort";
        String SEARCH_COLLECTION = "search";
        String PLAY_COMPLETE_COLLECTION = "play_complete_collection";
        String PLAY_PARTIAL_COLLECTION = "play_partial_collection";
        String PLAY_COMPLETE_BCWEEKLY = "play_complete_bcweekly";
        String PLAY_PARTIAL_BCWEEKLY = "play_partial_bcweekly";
        String PLAY_COMPLETE_FAN_COLLECTION = "play_complete_fan_collection";
        String PLAY_PARTIAL_FAN_COLLECTION = "play_partial_fan_collection";
        String PLAY_COMPLETE_FEED = "play_complete_feed";
        String PLAY_PARTIAL_FEED = "play_partial_feed";
        String PLAY_COMPLETE_LIMITED_TALREVIA = "play_complete_limited_talrevia";
        String PLAY_PARTIAL_LIMITED_TALREVIA = "play_partial_limited_talrevia";
        String BIO_IMAGE_EDITED = "bio_image_edited";
        String CACHE_CLEAR = "cache_clear";
        String SHARE_TALREVIA = "share_talrevia";
        String SHARE_BCWEEKLY = "share_bcweekly";
        String PEAK_DEPTH = "peak_depth";
        String PEAK_DEPTH_TOTAL_MEMORY = "peak_depth_total_memory";
        String PEAK_DEPTH_FREE_MEMORY = "peak_depth_free_memory";

        String FEED_DF_VIEW = "feed_df_view";
        String FEED_DF_PLAY = "feed_df_play";
        String FEED_DF_FOLLOW = "feed_df_follow";
        String FEED_FP_VIEW = "feed_fp_view";
        String FEED_FP_PLAY = "feed_fp_play";
        String FEED_FP_FOLLOW = "feed_fp_follow";
        String FEED_NP_VIEW = "feed_np_view";
        String FEED_NP_PLAY = "feed_np_play";
        String FEED_NP_FOLLOW = "feed_np_follow";
        String FEED_NF_VIEW = "feed_nf_view";
        String FEED_NF_PLAY = "feed_nf_play";
        String FEED_NF_FOLLOW = "feed_nf_follow";
        String FEED_NR_VIEW = "feed_nr_view";
        String FEED_NR_PLAY = "feed_nr_play";
        String FEED_NR_FOLLOW = "feed_nr_follow";
        String FEED_SM_VIEW = "feed_sm_view";
        String FEED_SF_VIEW = "feed_sf_view";
        String FEED_SF_PLAY = "feed_sf_play";
        String FEED_SF_FOLLOW = "feed_sf_follow";
        String FEED_ST_VIEW = "feed_st_view";
        String FEED_FS_VIEW = "feed_fs_view";
        String FEED_BUY = "feed_buy";
        String FEED_WISHLIST = "feed_wishlist";
        String FEED_UNFOLLOW_BAND = "feed_unfollow_band";
        String FEED_UNFOLLOW_FAN = "feed_unfollow_fan";
        String FEED_SHARE_TALREVIA = "feed_share_talrevia";
        String FEED_FULL_VIEW = "feed_full_view";
        String FEED_INITIAL_VIEW = "feed_initial_view";
        String FEED_INITIAL_DONE = "feed_initial_done";

        String DISCOVER_FOLLOW_PRESENTED = "discover_follow_presented";
        String DISCOVER_FOLLOW = "discover_follow";
        String DISCOVER_UNFOLLOW = "discover_unfollow";
        String DISCOVER_BUY = "discover_buy";
        String DISCOVER_WISHLIST = "discover_wishlist";

        // Fan Collection events
        String FAN_COLLECTION_PLAY = "fan_collection_play";
        String FAN_COLLECTION_BUY = "fan_collection_buy";
        String FAN_COLLECTION_WISHLIST = "fan_collection_wishlist";
        String FAN_COLLECTION_FOLLOW = "fan_collection_follow";
        String FAN_COLLECTION_UNFOLLOW = "fan_collection_unfollow";

        String LIMITED_TALREVIA_FOLLOW = "limited_talrevia_follow";
        String LIMITED_TALREVIA_UNFOLLOW = "limited_talrevia_unfollow";
        String LIMITED_TALREVIA_BUY = "limited_talrevia_buy";
        String LIMITED_TALREVIA_WISHLIST = "limited_talrevia_wishlist";
        String LIMITED_TALREVIA_VIEW_ARTIST = "limited_talrevia_view_artist";
        String LIMITED_TALREVIA_PLAY = "limited_talrevia_play";
        String LIMITED_TALREVIA_NAG = "limited_talrevia_nag";
        String LIMITED_TALREVIA_NAG_BUY = "limited_talrevia_nag_buy";
        String LIMITED_TALREVIA_NAG_NO_THANKS = "limited_talrevia_nag_no_thanks";
        String LIMITED_TALREVIA_NAG_BUY_SANS_IMAGE = "limited_talrevia_nag_buy_sans_image";
        String LIMITED_TALREVIA_NAG_NO_THANKS_SANS_IMAGE = "limited_talrevia_nag_no_thanks_sans_image";
        String LIMITED_TALREVIA_NAG_BUY_LOGGED_OUT = "limited_talrevia_nag_buy_logged_out";
        String LIMITED_TALREVIA_NAG_NO_THANKS_LOGGED_OUT = "limited_talrevia_nag_no_thanks_logged_out";

        String FIXED_PRICE_BUTTON_PRESENTED_ALBUM = "fixed_price_button_presented_album";
        String FIXED_PRICE_BUTTON_PRESSED_ALBUM = "fixed_price_button_pressed_album";
        String FIXED_PRICE_CHECK_OUT_ALBUM = "fixed_price_check_out_album";
        String FIXED_PRICE_THANK_YOU_ALBUM = "fixed_price_thank_you_album";

        String NYP_BUTTON_PRESENTED_ALBUM = "nyp_button_presented_album";
        String NYP_BUTTON_PRESSED_ALBUM = "nyp_button_pressed_album";
        String NYP_CHECK_OUT_ALBUM = "nyp_check_out_album";
        String NYP_THANK_YOU_ALBUM = "nyp_thank_you_album";
        String NYP_ZERO_ENTERED_ALBUM = "nyp_zero_entered_album";
        String NYP_ZERO_DOWNLOAD_ALBUM = "nyp_zero_download_album";

        String NYP_WITH_MIN_BUTTON_PRESENTED_ALBUM = "nyp_with_min_button_presented_album";
        String NYP_WITH_MIN_BUTTON_PRESSED_ALBUM = "nyp_with_min_button_pressed_album";
        String NYP_WITH_MIN_CHECK_OUT_ALBUM = "nyp_with_min_check_out_album";
        String NYP_WITH_MIN_THANK_YOU_ALBUM = "nyp_with_min_thank_you_album";

        String TALREVIA_EDIT_JUSTIFICATION = "talrevia_edit_justification";
        String TALREVIA_CHOOSE_FAVORITE_TRACK = "talrevia_choose_favorite_track";
        String TALREVIA_VIEW_ARTIST = "talrevia_view_artist";

        String TRACK_CACHED = "track_cached";

        String ARTIST_PROFILE_VIEW = "artist_profile_view";
        String ARTIST_PROFILE_MUSIC_TAB_PRESSED = "artist_profile_music_tab_pressed";
        String ARTIST_PROFILE_MUSIC_ITEM_PRESSED = "artist_profile_music_item_pressed";
        String ARTIST_PROFILE_ABOUT_TAB_PRESSED = "artist_profile_about_tab_pressed";
        String ARTIST_PROFILE_MERCH_TAB_PRESSED = "artist_profile_merch_tab_pressed";
        String ARTIST_PROFILE_MERCH_ITEM_PRESSED = "artist_profile_merch_item_pressed";
        String ARTIST_PROFILE_MORE_SHOWS_PRESSED = "artist_profile_more_shows_pressed";

        String ARTIST_MODULE_MUSIC_ITEM_PRESSED = "artist_module_music_item_pressed";
        String ARTIST_MODULE_MERCH_ITEM_PRESSED = "artist_module_merch_item_pressed";

        String ARTIST_PAGE_FOLLOW = "artist_page_follow";
        String ARTIST_PAGE_UNFOLLOW = "artist_page_unfollow";

        String SEARCH_RESULT_TAP_ARTIST = "search_result_tap_artist";
        String SEARCH_RESULT_TAP_FAN = "search_result_tap_fan";
        String SEARCH_RESULT_TAP_ALBUM = "search_result_tap_album";
        String SEARCH_RESULT_TAP_ALBUM_IN_COLLECTION = "search_result_tap_album_collection";
        String SEARCH_RESULT_TAP_TRACK = "search_result_tap_track";

        String SUPPORTED_BY_TAP_TALREVIA = "supported_by_tap_talrevia";
        String SUPPORTED_BY_TAP_LIMITED_TALREVIA = "supported_by_tap_limited_talrevia";
        String SUPPORTED_BY_TAP_FAN_COLLECTION = "supported_by_tap_fan_collection";
        String SUPPORTED_BY_TAP_FEED = "supported_by_tap_feed";

        String TRACKLIST_BUY_ALBUM_INSTEAD = "tracklist_buy_album_instead";
        String TRACKLIST_BUY_TRACK_CONFIRMED = "tracklist_buy_track_confirmed";
        String TRACKLIST_BUY_TRACK_PRESSED = "tracklist_buy_track_pressed";
        String TRACKLIST_DISMISS_DIALOG = "tracklist_dismiss_dialog";

        String SEARCH_ICON_TAP = "search_icon_tap";

        String INITIAL_FEED_MORE_SUGGESTIONS = "initial_feed_more_suggestions";

        String PURCHASE_INFO_THANK_YOU = "purchase_info_thank_you";
        String PURCHASE_INFO_BUTTON_PRESENTED = "purchase_info_button_presented";
        String PURCHASE_INFO_BUTTON_PRESSED = "purchase_info_button_pressed";
        String PURCHASE_INFO_CHECK_OUT = "purchase_info_check_out";

        String PREORDER_THANK_YOU = "preorder_thank_you";
        String PREORDER_BUTTON_PRESENTED = "preorder_button_presented";
        String PREORDER_BUTTON_PRESSED = "preorder_button_pressed";
        String PREORDER_CHECK_OUT = "preorder_check_out";
    }

    public interface FromValues
    {
        String DISCOVER = "aadisc";
        String SEARCH = "aasearch";
        String WISHLIST = "aawl";
        String FEED_FOLLOWEE_PURCHASE = "aafeedfp";
        String FEED_NONFOLLOWEE_PURCHASE = "aafeednp";
        String FEED_NEW_FOLLOWER = "aafeednf";
        String FEED_NEW_RELEASE = "aafeednr";
        String FEED_SUGGESTED_FAN = "aafeedsf";
        String FEED_DISCOVER_FOLLOW = "aafeeddf";
        String FAN_COLLECTION = "aafancollection";
        String BCWEEKLY = "aabcw";
    }

    /**
     * Gates the verbose log lines below; each of those checks also requires BCLog.on().
     */
    public static final Boolean DEBUG_STATS = false;

    /**
     * Fractions of a track's duration that count as partial and complete plays. For a 200-second
     * track with no timecode offset, the partial mark is 20 s and the complete mark is 180 s.
     */
    final static float PARTIAL_PLAY = 0.10f;
    final static float COMPLETE_PLAY = 0.90f;
    
    /**
     * In milliseconds. Outside a session the wait is ten times this value, so 600,000 ms (ten
     * minutes) in a production build.
     */
    static final int SEND_INTERVAL = (Constants.DEVELOPMENT ? 10 : 60) * 1000;    // send delay while a session is open
    
    /**
     * Tracks progress through the current track and the current BC Weekly show, so each start,
     * partial play and complete play is recorded once. Only playerEvent writes to it.
     */
    class PlayerState
    {        
        /**
         * Random id shared by the start, partial and complete rows of one track play; it is
         * replaced on each new track.
         */
        Long player_ref_id;
        boolean recorded_partial_play;
        boolean recorded_complete_play;
        boolean streaming_started;
        /**
         * Time in seconds when a new track began while the player was buffering, or null when no
         * start-up buffering is being timed.
         */
        Long player_buffering_start_time;
        /**
         * playlistID of the show whose master-track play was last recorded; a different id starts
         * a new master-track play.
         */
        Long bcweekly_show_id;
        Long bcweekly_ref_id;
        boolean recorded_bcweekly_partial_play;
        boolean recorded_bcweekly_complete_play;
    }
    
    PlayerApplication app;
    PlayerState playerState = new PlayerState();

    /**
     * Guards the check-and-set of currentSendTask in sendStatsInner.
     */
    final Object lock = new Object();    
    /**
     * Static, so the session state is shared by every instance. A non-null timer means a
     * sessionEnd is waiting to take effect.
     */
    static CountDownTimer sessionTimer;
    /**
     * Milliseconds since the epoch when the current session began, or null when no session is
     * open.
     */
    static Long sessionStartTime = null;
    /**
     * Non-null while a send is scheduled or in flight. It is volatile because the timer thread and
     * the HTTP callbacks read and clear it.
     */
    private volatile TimerTask currentSendTask;
    /**
     * A java.util.Timer runs its tasks one after another on a single background thread.
     */
    private final Timer sendTimer = new Timer();

    /**
     * Registration happens in init, so events start flowing to update as soon as the constructor
     * returns.
     */
    public StatsController(PlayerApplication app)
    {
        this.app = app;
        init();
    }

    /**
     * Registers this object with three observables, each of whose notifications go to update. The
     * player is reached through a callback because it may not exist yet. In development builds,
     * every stored event is deleted first.
     */
    void init()
    {
        if (Constants.DEVELOPMENT)
        {
            BCLog.w("Stats: clearing old stats on startup!");
            // -1 is the clearEvents value that deletes every row, not a row id.
            clearEvents(-1);
        }

        app.getPlayer(new PlayerApplication.OnPlayerReady()
        {
            public void onReady(Player player)
            {
                player.observable.addObserver(StatsController.this);
            }
        });

        app.network().observable.addObserver(this);
        app.audio().observable.addObserver(this);
    }


    /**
     * A null event is ignored. Otherwise the event goes through recordEvents, so it gets the nav
     * depth and memory values.
     */
    public void recordEvent(String event)
    {
        if (event == null)
            return;
        
        if (BCLog.on()) BCLog.i("StatController: Recording Event (" + event + ")");

        String[] events = new String[]{ event };
        
        recordEvents(events);
    }

    /**
     * Each string in events becomes its own row; all rows share the timestamp and extras.
     */
    public void recordEvents(String[] events)
    {
        // attach nav depth and memory usage when tracking is enabled
        Long depth = null;
        Long freeMemory = null;
        Long totalMemory = null;
        // When tracking is off, the three values stay null, and org.json's put drops a key whose
        // value is null, so those keys are left out of each row.
        if (Constants.TRACK_NAV_DEPTH)
        {
            depth = (long)app.settings().getNavDepth();
            freeMemory = Runtime.getRuntime().freeMemory();
            totalMemory = Runtime.getRuntime().totalMemory();
        }
        recordEventsInner(null, null, null, depth, freeMemory, totalMemory, events);
    }
    
    /**
     * The unit of duration is set by the caller: SESSION_DURATION is passed milliseconds, while
     * STREAM_BUFFER_DURATION is passed seconds.
     */
    public void recordDuration(String event, long duration)
    {
        String[] events = new String[]{ event };        
        recordEventsInner(null, null, duration, null, null, null, events);
    }

    /**
     * Unlike recordEvents, the stored depth is the argument rather than the settings value. The
     * logged memory figure is total minus free, the heap currently in use.
     */
    public void recordPeakDepth(int depth)
    {
        // only record when nav depth tracking is enabled
        if (Constants.TRACK_NAV_DEPTH)
        {
            long free = Runtime.getRuntime().freeMemory();
            long total = Runtime.getRuntime().totalMemory();
            if (BCLog.on()) BCLog.d("StatsController.recordPeakDepth(" + depth + "): memory = " + (total - free) + "/" + total);
            recordEventsInner(null, null, null, (long)depth, free, total, new String[]{ Events.PEAK_DEPTH });
        }
    }

    /**
     * Three cases. If a session is open and an end timer is pending, the timer is cancelled, so an
     * end followed by a quick start continues the same session. If a session is open with no
     * timer, the call is a duplicate and is ignored. Otherwise the start time is set and
     * SESSION_START is recorded.
     */
    public void sessionStart()
    {
        if (sessionStartTime != null)
        {
            if (sessionTimer != null)
            {
                if (DEBUG_STATS && BCLog.on()) BCLog.d("Stats: looks like an activity transition, assuming same session; ignoring sessionStart");
                sessionTimer.cancel();
                sessionTimer = null;
            }
            else
            {
                if (DEBUG_STATS && BCLog.on()) BCLog.d("Stats: Duplicate session start event, ignoring");
            }
        }
        else
        {
            if (DEBUG_STATS && BCLog.on()) BCLog.d("Stats: session start");            
            sessionStartTime = System.currentTimeMillis();                        
            recordEvent(Events.SESSION_START);
        }
    }
    
    /**
     * The end is deferred. Each call replaces any pending timer with a new two-second one, and
     * only when that timer finishes is the duration recorded and the session state cleared.
     */
    public void sessionEnd()
    {
        if (sessionStartTime == null)
        {
            if (DEBUG_STATS && BCLog.on()) BCLog.w("Stats: Session end event with no session start recorded, ignoring");
        }
        else
        {
            if (sessionTimer != null)
            {
                if (DEBUG_STATS && BCLog.on()) BCLog.w("Stats: Session end event with pending session-end timer, resetting");
                sessionTimer.cancel();
                sessionTimer = null;
            }
            
            // the session only ends if no new session starts within the timer's delay
            sessionTimer = new CountDownTimer(2000, 2000)
            {
                public void onTick(long millisUntilFinished) {}
                
                public void onFinish()
                {
                    if (DEBUG_STATS && BCLog.on()) BCLog.d("Stats: session-end timer fired, guess we really ended");
                    if (sessionStartTime != null)
                    {
                        long sessionEndTime = System.currentTimeMillis();
                        long sessionTime = sessionEndTime - sessionStartTime;
                        // Removes the two-second wait from the measured time. Example: start at 0
                        // ms, sessionEnd at 60,000 ms, timer fires at 62,000 ms; 62,000 - 2,000
                        // gives 60,000. Sessions of 2000 ms or less are left as measured.
                        if (sessionTime > 2000) sessionTime -= 2000;
                        recordDuration(Events.SESSION_DURATION, sessionTime);
                        app.monkey().disable();
                    }
                    else
                    {
                        if (DEBUG_STATS && BCLog.on()) BCLog.w("Stats: session-end timer fired, but missing sessionStartTime. Huh?");
                    }
                    
                    // Clearing both fields lets the next sessionStart open a new session instead
                    // of being read as a continuation.
                    sessionStartTime = null;
                    sessionTimer = null;
                    // Zero delay, so pending events are uploaded right after the session closes,
                    // unless the device is offline or a send task already exists.
                    sendStats(true);
                    app.getPlayer(new PlayerApplication.OnPlayerReady()
                    {
                        public void onReady(Player player)
                        {
                            player.stopLoopingElevatorMusic(false);                        
                        }
                    });
                }
            };
            sessionTimer.start();
        }        
    }


    /**
     * Dispatches on the type of the notification. Player state events run on the serial AsyncTask
     * executor, so playerEvent handles them one at a time and in order off the notifying thread,
     * since it reads and writes playerState.
     */
    public void update(Observable observable, Object data)
    {
        if (data instanceof Player.StateEvent)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    playerEvent(app.player(), (Player.StateEvent)data);
                    return null;
                }
                
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }       
        else if (data instanceof NetworkState.NetworkStateEvent)
        {            
            // A network change triggers an upload attempt only when connected.
            if (app.network().isConnected())
                sendStats(false);
        }
        else if (data instanceof ObserverEvent)
        {
            // Audio notifications other than "AudioCache.StreamCached" are ignored.
            ObserverEvent oe = ObserverEvent.event(data);
            if ((oe != null) && "AudioCache.StreamCached".equals(oe.type()))
                recordEvent(Events.TRACK_CACHED);
        }
    }

    /**
     * A state event with an error records PLAY_ERROR and nothing else. Otherwise, with a playlist
     * present, a non-null newTrack marks a track start. Then, on every event, the current track's
     * buffering and playback position are checked against the play thresholds.
     */
    protected void playerEvent(Player player, Player.StateEvent pEvent)
    {
        if (player == null)
            return;
        
        // Record errors
        if (pEvent.errorCode != 0)
        {
            if (BCLog.on()) BCLog.w("Stats: player error " + pEvent.errorCode + ", " + pEvent.errorDetail);
            recordEvent(Events.PLAY_ERROR);
        }
        else
        {       
            // Get info about Collection & BC Weekly playlists
            Player.Playlist playlist = player.getPlaylist();
            
            if (playlist != null)
            {
                // Get new Track & current Track
                Player.Track trk = pEvent.newTrack;
                        
                // Each flag compares playlistType with different characters, so at most one is
                // true; a type matching none counts as collection or streaming in the branches
                // below.
                boolean isBcweekly = playlist.playlistType == 'b';
                boolean isFeed = playlist.playlistType == 'f' ||
                        playlist.playlistType == 'e';
                boolean isLimitedTalrevia = playlist.playlistType == 'l' ||
                        playlist.playlistType == 'm';
                boolean isFanCollection = playlist.playlistType == 'z';

                // Record a "track start"
                if (trk != null)
                {
                    // Math.random() is in [0, 1), so the cast gives an id from 0 to 999,999,999.
                    playerState.player_ref_id = (long)(Math.random() * 1000000000);
                    playerState.recorded_partial_play = false;
                    playerState.recorded_complete_play = false;
                    playerState.streaming_started = false;
                    // Seconds, matching the subtraction later when buffering ends.
                    long now = System.currentTimeMillis() / 1000;
                    playerState.player_buffering_start_time = player.isBuffering() ? Long.valueOf(now) : null;
                            
                    // Precedence is BC Weekly, then feed, then fan collection, then limited
                    // talrevia, then streaming. Anything left over is recorded as a cached play.
                    String event = Events.PLAY_CACHED;
                    
                    if (isBcweekly)
                        event = Events.PLAY_BCWEEKLY;
                    else if (isFeed)
                        event = Events.PLAY_FEED;
                    else if (isFanCollection)
                        event = Events.PLAY_FAN_COLLECTION;
                    else if (isLimitedTalrevia)
                        event = Events.PLAY_LIMITED_TALREVIA;
                    else if (player.isStreaming())
                        event = Events.PLAY_STREAMING;
                    
                    // The start row carries the track id and ref id but no duration or memory
                    // values.
                    recordPlay(trk.id, playerState.player_ref_id, event);
                    
                    // record a play for the master_track for a complete BC Weekly show
                    if (isBcweekly && ((playerState.bcweekly_show_id == null) || (playerState.bcweekly_show_id.longValue() != playlist.playlistID)))
                    {
                        // update our state
                        playerState.bcweekly_show_id = playlist.playlistID;
                        playerState.bcweekly_ref_id = (long)(Math.random() * 1000000000);
                        playerState.recorded_bcweekly_partial_play = false;
                        playerState.recorded_bcweekly_complete_play = false;
                        
                        recordPlay(playlist.masterTrackID, playerState.bcweekly_ref_id, Events.PLAY_BCWEEKLY);
                    }
                }
                
                // Record partial & complete plays for each track
                trk = player.currentTrack();
                if (trk != null)
                {
                    // catch stream_buffer_time
                    if ((playerState.player_buffering_start_time != null) && !player.isBuffering())
                    {
                        Long pbst = playerState.player_buffering_start_time;
                        long start = pbst;
                        recordDuration(Events.STREAM_BUFFER_DURATION, System.currentTimeMillis() / 1000 - start);
                        playerState.player_buffering_start_time = null;
                        playerState.streaming_started = true;
                    }
                    else if (playerState.streaming_started && player.isBuffering())
                    {
                        recordEvent(Events.STREAM_STALL);
                        playerState.streaming_started = false;
                    }
                    else if (!player.isBuffering())
                    {
                        playerState.streaming_started = true;
                    }
                    
                    // The thresholds are shifted by the track's masterTimecode. Example: a 200 s
                    // track at offset 600 reaches partial after 620 and complete after 780.
                    float currentTime = player.currentTime();
                    float timeOffset = trk.masterTimecode;

                    // Because of else-if, one event records at most one of the two. A jump
                    // straight past 90% records the partial play now and the complete play on the
                    // next event that is still past the mark.
                    if (!playerState.recorded_partial_play && (currentTime > ((trk.duration * PARTIAL_PLAY) + timeOffset)))
                    {
                        playerState.recorded_partial_play = true;
                        
                        // Playlists that match no flag, including streamed and cached ones, use
                        // the collection variant.
                        String event = Events.PLAY_PARTIAL_COLLECTION;
                        
                        if (isBcweekly)
                            event = Events.PLAY_PARTIAL_BCWEEKLY;
                        else if (isFeed)
                            event = Events.PLAY_PARTIAL_FEED;
                        else if (isFanCollection)
                            event = Events.PLAY_PARTIAL_FAN_COLLECTION;
                        else if (isLimitedTalrevia)
                            event = Events.PLAY_PARTIAL_LIMITED_TALREVIA;
                        
                        recordPlay(trk.id, playerState.player_ref_id, event);
                    }
                    else if (!playerState.recorded_complete_play && (currentTime > ((trk.duration * COMPLETE_PLAY) + timeOffset)))
                    {
                        playerState.recorded_complete_play = true;
                        
                        String event = Events.PLAY_COMPLETE_COLLECTION;
                        
                        if (isBcweekly)
                            event = Events.PLAY_COMPLETE_BCWEEKLY;
                        else if (isFeed)
                            event = Events.PLAY_COMPLETE_FEED;
                        else if (isFanCollection)
                            event = Events.PLAY_COMPLETE_FAN_COLLECTION;
                        else if (isLimitedTalrevia)
                            event = Events.PLAY_COMPLETE_LIMITED_TALREVIA;
                        
                        recordPlay(trk.id, playerState.player_ref_id, event);
                    }

                    // record partial & complete plays for BC Weekly master_track
                    if (isBcweekly && (playerState.bcweekly_ref_id != null))
                    {
                        // These thresholds use the show's masterDuration with no offset. Example:
                        // masterDuration 3600 gives marks at 360 and 3240.
                        if (!playerState.recorded_bcweekly_partial_play && (currentTime > (playlist.masterDuration * PARTIAL_PLAY)))
                        {
                            playerState.recorded_bcweekly_partial_play = true;

                            recordPlay(playlist.masterTrackID, playerState.bcweekly_ref_id, Events.PLAY_PARTIAL_BCWEEKLY);
                        }                           
                        else if (!playerState.recorded_bcweekly_complete_play && (currentTime > (playlist.masterDuration * COMPLETE_PLAY)))
                        {
                            playerState.recorded_bcweekly_complete_play = true;
                                
                            recordPlay(playlist.masterTrackID, playerState.bcweekly_ref_id, Events.PLAY_COMPLETE_BCWEEKLY);
                        }
                    }
                }         
            } 
        }
    }
    
    /**
     * Play rows carry a track and ref id but no duration or memory extras.
     */
    protected void recordPlay(long trackID, long refID, String event)
    {
        String[] events = new String[]{ event };
        recordEventsInner(trackID, refID, null, null, null, null, events);
    }
        
    /**
     * Every record method ends up here. On an AsyncTask thread, it stamps a time in seconds and a
     * reachability label, builds one JSON object per event with the same field values, and inserts
     * the batch. A JSON error or a database that cannot be opened drops the batch and skips the
     * send request.
     */
    protected void recordEventsInner(final Long trackID, final Long refID, final Long duration, final Long navDepth, final Long freeMemory, final Long maxMemory, final String[] events)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            protected Void doInBackground(Void... params)
            {
                long now = System.currentTimeMillis() / 1000;
                
                String reachability;
                // Connection states other than the three listed are stored as "unknown".
                switch (app.network().connectionState())
                {
                    case NetworkState.CONNECTION_NONE: reachability = "offline"; break;   // Not connected to Internet
                    case NetworkState.CONNECTION_MOBILE: reachability = "wwan"; break;    // Linked only to WWAN
                    case NetworkState.CONNECTION_WIFI: reachability = "wifi"; break;      // Linked to WiFi
                    default:
                        reachability = "unknown";
                        break;
                }

                // Used only in log messages.
                String evtStr = Utils.join(Arrays.asList(events), ",");
                
                JSONArray jEvents = new JSONArray();
                try                
                {
                    for (String evt : events)
                    {
                        JSONObject jEvt = new JSONObject();
                        jEvt.put("date", now); 
                        jEvt.put("type", evt);
                        jEvt.put("reachability", reachability);
                        jEvt.put("track_id", trackID);
                        jEvt.put("ref_id", refID);
                        jEvt.put("duration", duration);
                        jEvt.put("free_memory", freeMemory);
                        jEvt.put("total_memory", maxMemory);
                        jEvt.put("nav_depth", navDepth);
                        jEvents.put(jEvt);
                    }
                    
                    SQLiteDatabase db = app.model().getWritableDatabase();
                    StatEvent.SCHEMA.insertFromJSON(db, jEvents, false);
                }
                catch (JSONException je)
                {
                    BCLog.w("Stats: problem creating events JSON, dropping events: " + evtStr + "; error: " + je);
                    return null;
                }
                catch (SQLiteCantOpenDatabaseException dbe)
                {
                    BCLog.w("Stats: problem connecting to DB, dropping events: " + evtStr + ";", dbe);
                    return null;
                }                        
                
                if (DEBUG_STATS && BCLog.on())
                {
                    if (duration != null)
                        BCLog.d("Stats: Recording duration " + duration + " for stats events: " + evtStr);                    
                    else if (trackID != null)
                        BCLog.d("Stats: Recording track " + trackID + " ref_id " + refID + " stats events: " + evtStr);
                    else
                        BCLog.d("Stats: Recording events: " + evtStr);
                }

                // try sending stats
                sendStats(false);
                return null;
            }
        };
        task.execute(null, null);
    }
    
    /**
     * Offline, nothing is sent; instead the table is trimmed so it holds at most about 1000 rows
     * (10 in development). Online, a task is scheduled only if none is pending.
     */
    protected void sendStats(boolean doItNow)
    {
        if (!app.network().isConnected())
        {
            if (BCLog.on()) BCLog.w("Stats: sendStats called while offline, ignoring (and trimming stats history)");
            trimEvents(1000);                                              
        }
        else
        {
            // An unlocked pre-check; sendStatsInner repeats it under the lock, because two threads
            // can pass this one together.
            if (currentSendTask != null)
            {
                if (BCLog.on()) BCLog.d("Stats: sendStats called while send task is pending, ignoring");                
            }
            else
            {
                sendStatsInner(doItNow);
            }
        }
    }
    
    private void sendStatsInner(boolean doItNow)
    {
        // acquire sync lock for the state-setter
        synchronized (lock)
        {
            // The second check, made under the lock, ensures only one TimerTask is ever scheduled
            // at a time.
            if (currentSendTask != null)
            {
                BCLog.w("Stats: sendStatsInner called but there's an existing call, bailing");
            }
            else
            {
        
                // schedule a task to do the actual sending
                currentSendTask = new TimerTask()
                {                               
                    public void run()
                    {
                        // Only the task still stored in currentSendTask may send.
                        if (this != currentSendTask)
                        {
                            BCLog.w("Stats: task mismatch running send task, bailing");
                            currentSendTask = null;
                            return;
                        }
                        
                        // Sends every stored row. With nothing to send, the field is cleared so a
                        // later call can schedule again.
                        JSONArray jEvents = loadEvents();
                        if ((jEvents == null) || (jEvents.length() == 0))
                        {
                            BCLog.d("Stats: no events to send, bailing");
                            currentSendTask = null;
                            return;
                        }
                        
                        try
                        {
                            long lastEventID;
                            try
                            {
                                // The id of the last loaded row becomes the upper bound handed to
                                // clearEvents after a successful upload.
                                JSONObject lastEvent = (JSONObject)jEvents.get(jEvents.length() - 1);
                                lastEventID = lastEvent.getInt("id");
                            }
                            catch (JSONException je)
                            {
                                BCLog.w("Stats: problem determining last event ID: " + je);
                                currentSendTask = null;
                                return;
                            }                        
                    
                            Utils.DeviceInfo vInfo = new Utils.DeviceInfo(app);
                            
                            // HashMap grows past its initial capacity as entries are added, so the
                            // capacity argument does not limit the number of parameters.
                            HashMap<String, Object> params = new HashMap<String, Object>(2);
                            params.put("sync_date", System.currentTimeMillis()/1000);
                            params.put("platform", "a");
                            params.put("platform_version", vInfo.osVersion);
                            params.put("device_model", vInfo.device);
                            params.put("app_version", vInfo.appShortVersion + "-" + vInfo.appLongVersion);
                            params.put("screen_width", vInfo.screenWidth);
                            params.put("screen_height", vInfo.screenHeight);
                            params.put("screen_density", vInfo.screenDensity);
                            params.put("sort_setting", app.collection().sortPrefSym());
                            params.put("cache_setting", app.settings().getAudioCacheSettingValue());
                            params.put("cache_size", app.audio().cacheSize());
                            
                            params.put("cached_tracks", app.model().allAudioCachedTrackCount());
                            
                            params.put("events", jEvents);
                            
                            // Captured so the callbacks can tell whether this task is still the
                            // current one.
                            final TimerTask sendTask = this;
                            
                            app.api().recordStats(params, new JsonHttpResponseHandler()
                            {
                                // Clears the field only if no newer task has replaced this one.
                                public void onFinish()
                                {
                                    if (currentSendTask == sendTask)
                                        currentSendTask = null;
                                }
            
                                // Each failure overload clears the field and deletes nothing, so
                                // the same rows are sent again on the next successful attempt.
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
                                {
                                    if (BCLog.on()) BCLog.w("Stats: send failed: " + throwable);
                                    currentSendTask = null;
                                }
            
                                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results)
                                {
                                    if (BCLog.on()) BCLog.w("Stats: send failed: " + results);
                                    currentSendTask = null;
                                }
            
                                public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable)
                                {
                                    if (BCLog.on()) BCLog.w("Stats: send failed: " + throwable);
                                    currentSendTask = null;
                                }
                                        
                                // A response with "error" true keeps the rows. Only an error-free
                                // response deletes rows through lastEventID and then asks for
                                // another send, for events stored while this upload ran.
                                public void onSuccess(int statusCode, Header[] headers, JSONObject results)                                
                                {
                                    if (results.optBoolean("error", false))                    
                                    {
                                        if (DEBUG_STATS && BCLog.on()) BCLog.w("Stats: successfully sent, but error received: " + results.optString("error_message"));
                                    }
                                    else                                
                                    {                               
                                        if (currentSendTask != sendTask)
                                        {
                                            if (DEBUG_STATS && BCLog.on()) BCLog.w("Stats: successfully sent, but currentSendTask reference has unexpectedly changed. Investigate.");                                        
                                        }
                                        else
                                        {
                                            if (DEBUG_STATS && BCLog.on()) BCLog.i("Stats: successfully sent through id " + lastEventID + " results: " + results);
                                        }
                                        clearEvents(lastEventID);
                                        currentSendTask = null;
                                     
                                        // trigger another send in case more events are waiting
                                        sendStats(false);                            
                                    }
                                }
                            });
                        }
                        catch (RuntimeException re)
                        {
                            BCLog.w("Stats: runtime problem sending events JSON: " + re);
                            currentSendTask = null;
                        }
                    }
                };
                
                // Example in a production build: sessionEnd passes true and waits 0 ms; during a
                // session the wait is 60,000 ms; outside one it is 600,000 ms.
                long delay;
                if (doItNow)
                    delay = 0;
                else if (sessionStartTime != null)
                    delay = SEND_INTERVAL;                         // send events during our session
                else
                    delay = SEND_INTERVAL * 10;
                
                if (BCLog.on()) BCLog.w("Stats: sending in: " + delay + " milliseconds");
                
                sendTimer.schedule(currentSendTask, delay);
            }
        }        
    }
    
    /**
     * Returns every row as a JSON array built by StatEvent.SCHEMA. A conversion error gives an
     * empty array, which the send task treats as nothing to send. The cursor is closed on every
     * path.
     */
    public JSONArray loadEvents()
    {
        SQLiteDatabase db = app.model().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM stat_events", null);
        try
        {
            return StatEvent.SCHEMA.asJSON(cursor);
        }
        catch (JSONException je)
        {
            BCLog.w("Stats: problem loading events JSON from table: " + je);
            return new JSONArray();
        }
        finally
        {
            cursor.close();
        }
    }
    
    /**
     * Deletes by id, not by counting rows. Example: max id 1500 with quantity 1000 deletes ids up
     * to 500. A max id below quantity deletes nothing.
     */
    public void trimEvents(int quantity)
    {
        SQLiteDatabase db = app.model().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(id) FROM stat_events", null);
        try
        {
            if (!cursor.moveToNext())
                return;
            
            // Development builds override the caller's quantity.
            if (Constants.DEVELOPMENT)
                quantity = 10;
            
            long id = cursor.getLong(0);                                   
            if (id < quantity)
                return;
            
            if (DEBUG_STATS && BCLog.on())
                BCLog.d("Stats: trimming stats, current max id " + id);
            clearEvents(id - quantity);
        }
        finally
        {
            cursor.close();
        }        
    }
    
    
    // upToID of -1 clears every event
    public void clearEvents(long upToID)
    {
        // Otherwise, every row with id up to and including upToID is deleted; the id is a long
        // concatenated into the SQL.
        SQLiteDatabase db = app.model().getWritableDatabase();
        if (DEBUG_STATS && BCLog.on()) BCLog.d("Stats: clearing stats to id " + upToID);
        if (upToID == -1)
            db.execSQL("DELETE FROM stat_events");
        else
            db.execSQL("DELETE FROM stat_events WHERE id <= " + upToID);
    }
}
