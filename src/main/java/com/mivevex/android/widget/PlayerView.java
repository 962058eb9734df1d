/*
 * Control panel for a shared audio player: it finds its child controls after inflation, gets the
 * app's Player through a callback, and observes the player and the audio cache to keep play/pause,
 * skip buttons, seekbar, times and titles in sync. Callers point it at a playlist, either
 * directly, by type and id, or through a talrevia object. Taps, seekbar drags and playPause then
 * drive the Player within that playlist. update reads the player's current time on a serial
 * background executor and repaints either a playing layout or an idle layout, depending on whether
 * the player is on this view's playlist and track. init must run before setPlaylist, because init
 * assigns app and loadContextTrackResume uses it.
 */
package com.mivevex.android.widget;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.R;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.ContextTrackResume;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.EventBuffer;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.android.util.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * This view uses the app's player to perform the base Player actions
 * (play/pause, next, previous, seeking) and shows the player's state.
 */

public class PlayerView extends LinearLayout implements Observer {
    /**
     * Seekbar maximum; positions are stored as a fraction of the duration scaled to 0..10000, so
     * 90 into a 180 duration becomes 5000.
     */
    protected static final int PLAYHEAD_RANGE = 10000;
    /**
     * 3600, so durations compared against it are treated as seconds; a duration of at least this
     * value sets the second argument of Utils.formatDuration to true.
     */
    protected static final int HOUR = 60 * 60;

    /**
     * Assigned in init only when the application context is a PlayerApplication;
     * loadContextTrackResume and the feed path use it without a null check.
     */
    protected PlayerApplication app;
    /**
     * Null until the getPlayer callback fires; nearly every action checks it and otherwise only
     * logs or does nothing.
     */
    protected Player player;
    /**
     * Playlist this view controls; when null, taps act on whatever the player already has loaded.
     */
    protected Player.Playlist playlist;
    /**
     * Assigned only by the setTalrevia paths; steers default-track choice in getCurrentTrack and
     * the multi-type check in weArePlayingThis.
     */
    protected OwnedTalreviaDeets talrevia;
    /**
     * Stored resume point for the current playlist, loaded by setPlaylist; playPause consumes it
     * once and the idle repaint shows its position while it is set.
     */
    private ContextTrackResume mContextTrackResume;

    /**
     * Holds setPlaylist's followThisTrackOnly argument, which is -1 from the one-argument
     * overload.
     */
    protected long trackToFollow;
    /**
     * Remembered by the playing repaint so the idle layout can keep showing the last position; -1
     * means nothing recorded, and setPlaylist resets it.
     */
    protected long lastTrackID = -1;
    protected float lastSeenTime = -1;

    protected PlayPauseView playPauseView;
    protected PrevTrackView prevV;
    protected NextTrackView nextV;
    protected SeekBar playheadV;
    protected TextView titleV;
    protected TextView simpleTitleV;
    protected TextView timeV;
    protected TextView staticTimeV;
    protected TextView durationV;
    protected TextView staticDurationV;

    /**
     * Stream progress events update the secondary progress only while this buffer's stalled() is
     * false.
     */
    protected EventBuffer audioProgressBuffer = new EventBuffer();

    /**
     * Both constructors only chain to LinearLayout; controls are wired in init, which runs from
     * onFinishInflate.
     */
    public PlayerView(Context c) { super(c); }
    public PlayerView(Context c, AttributeSet a) { super(c, a); }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // init runs after the children exist, because it looks each of them up by id.
        this.init();
    }

    public void setPlaylist(Player.Playlist p) {
        // -1 means no particular track to follow.
        setPlaylist(p, -1);
    }

    public void setPlaylist(Player.Playlist p, long followThisTrackOnly) {
        playlist = p;
        // Clears the remembered position so the idle layout does not show a time that belongs to
        // the previous playlist.
        lastTrackID = -1;
        lastSeenTime = 0;
        trackToFollow = followThisTrackOnly;
        // The resume info is loaded before update so that the first repaint can already show the
        // stored position.
        loadContextTrackResume();
        update();
    }

    public void setPlaylist(char playlistType, long playlistId, long followThisTrackOnly)
    {
        // The metadata sources come from the player, so a call made before onReady is dropped with
        // a warning.
        if (player == null) {
            if (BCLog.on()) {
                BCLog.w("PlayerView: setting playlist before player has been attached, sorry no can do");
            }
            return;
        }
        // The source registered for the type builds the playlist, which then goes through the
        // normal setPlaylist path.
        Player.Playlist pl = player.getMetadataSource(playlistType).playlistInfo(playlistType, playlistId);
        setPlaylist(pl, followThisTrackOnly);
    }

    private void loadContextTrackResume()
    {
        // A null result means no stored position; update and playPause both check for null before
        // using it.
        mContextTrackResume = app.contextTrackResume().getResumeInfo(this.playlist);
    }

    /**
     * Resolves a playlist for the talrevia, shows or hides the view depending on whether its track
     * of interest exists, then installs the playlist and the talrevia; a null lookup leaves the
     * old playlist and talrevia in place.
     */
    public void setTalrevia(OwnedTalreviaDeets t) {
        if (player == null) {
            if (BCLog.on()) {
                BCLog.w("PlayerView: setting talrevia before player has been attached, sorry no can do");
            }
            return;
        }

        PlayerMetadataSource playlistDb = player.getMetadataSource(t.playlistType);
        if (playlistDb == null) {
            // Unlike the other warnings in this file, this one is logged without the BCLog.on()
            // guard.
            BCLog.w("PlayerView.setTalrevia: unregistered playlist type");
            return;
        }
        Player.Playlist pl;
        // Typed playlists are looked up with both playlist and talrevia ids. With TYPE_NONE, the
        // talrevia itself is the playlist and the track of interest is queued on it.
        if (t.playlistType != Player.Playlist.TYPE_NONE) {
            if (BCLog.on()) {
                BCLog.w("PlayerView: setting playlist talrevia");
            }
            pl = playlistDb.playlistInfo(t.playlistType, t.playlistID, t.talreviaType, t.talreviaID);
            // The view hides when the talrevia has no track for trackOfInterest. Visibility is set
            // even if the lookup below returns null.
            if (t.track(t.trackOfInterest) == null) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        } else {
            if (BCLog.on()) {
                BCLog.w("PlayerView: setting talrevia");
            }
            // Untyped lookup: only the talrevia type and id identify the playlist.
            pl = playlistDb.playlistInfo(t.talreviaType, t.talreviaID);
            if (t.track(t.trackOfInterest) != null) {
                // The queued track is what getCurrentTrack falls back to, and what the next,
                // previous and seek paths pass to maybePlayPlaylist.
                if (pl != null) pl.queuedTrackID = t.trackOfInterest;
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
        BCLog2.i("Playlist:", pl);
        if (pl != null) {
            setPlaylist(pl);
            // talrevia is assigned after setPlaylist, so the update triggered inside setPlaylist
            // still sees the previous talrevia.
            talrevia = t;
        } else {
            BCLog.w("PlayerView.setTalrevia: playlist came back null");
        }
    }

    // with allowFeedPlaylists, the playlist comes from the feed instead of the player's metadata sources
    public void setTalrevia(OwnedTalreviaDeets t, boolean allowFeedPlaylists) {
        // With the flag set, it forwards the type 'f' and a fixed id to the four-argument
        // overload; without it, the talrevia is resolved through the player as usual.
        if (allowFeedPlaylists) {
            setTalrevia(t, allowFeedPlaylists, 'f', -17989624L);
        }
        else {
            setTalrevia(t);
        }
    }

    /**
     * The feed path assigns playlist and talrevia directly and skips setPlaylist, so lastTrackID,
     * lastSeenTime, mContextTrackResume and the view's visibility keep their previous values.
     */
    public void setTalrevia(OwnedTalreviaDeets t, boolean allowFeedPlaylists, char playlistType, long play_id) {
        if (allowFeedPlaylists) {
            playlist = app.feed().playlistInfo(playlistType, play_id);
            talrevia = t;
            update();
        }
        else {
            setTalrevia(t);
        }
    }

    public void init() {
        // Each lookup is guarded by instanceof, so a missing id (a null view) leaves that field
        // null; every later use null-checks these fields.
        View v = findViewById(R.id.player_playpause);
        if (v instanceof PlayPauseView) {
            playPauseView = (PlayPauseView)v;
            playPauseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View _v) {
                    playPause();
                }
            });
        }

        v = findViewById(R.id.player_playhead);
        if (v instanceof SeekBar) {
            playheadV = (SeekBar)v;
            // The seekbar spans 0..PLAYHEAD_RANGE with the playhead at 0 and the secondary
            // progress full until stream events lower it.
            this.playheadV.setMax(PLAYHEAD_RANGE);
            this.playheadV.setProgress(0);
            this.playheadV.setSecondaryProgress(PLAYHEAD_RANGE);
            this.playheadV.setOnSeekBarChangeListener(playheadClick);
        }

        v = findViewById(R.id.player_next);
        if (v instanceof NextTrackView) {
            nextV = (NextTrackView)v;
            nextV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // maybePlayPlaylist is skipped only when the player is on another playlist
                    // whose current track also belongs to this one; in every other case this
                    // playlist is loaded first, starting at its queued track, and then nextTrack
                    // moves within it. lastSeenTime is zeroed so the stale position is not
                    // painted.
                    if (player == null) return;
                    Player.Track t = player.currentTrack();
                    if ( playlist != null && (player.isCurrentPlaylist(playlist.playlistType, playlist.playlistID) ||
                                              (playlist.playlistType == 'a' && player.isCurrentPlaylist('l', playlist.playlistID)) ||
                                              t == null ||
                                              (t != null && playlist.track(t.id) == null)
                                              )
                            ) {
                        player.maybePlayPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID, playlist.queuedTrackID, true);
                    }
                    player.nextTrack();
                    lastSeenTime = 0;
                    update();
                }
            });
        }

        v = findViewById(R.id.player_prev);
        if (v instanceof PrevTrackView) {
            prevV = (PrevTrackView)v;
            prevV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rule as the next button: unless the player is on another playlist that
                    // shares its current track, this playlist is loaded first, and then backTrack
                    // steps within it.
                    if (player == null) return;
                    Player.Track t = player.currentTrack();
                    if ( playlist != null && (player.isCurrentPlaylist(playlist.playlistType, playlist.playlistID) ||
                             (playlist.playlistType == 'a' && player.isCurrentPlaylist('l', playlist.playlistID)) ||
                             t == null ||
                             (t != null && playlist.track(t.id) == null)
                             )
                         ) {
                        player.maybePlayPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID, playlist.queuedTrackID, true);
                    }
                    player.backTrack();
                    lastSeenTime = 0;
                    update();
                }
            });
        }

        v = findViewById(R.id.player_track_title);
        if (v instanceof TextView) {
            titleV = (TextView)v;
        }

        v = findViewById(R.id.player_track_title_simple);
        if (v instanceof TextView) {
            simpleTitleV = (TextView)v;
        }

        v = findViewById(R.id.player_time);
        if (v instanceof TextView) {
            timeV = (TextView)v;
        }

        v = findViewById(R.id.player_time_static);
        if (v instanceof TextView) {
            staticTimeV = (TextView)v;
        }

        v = findViewById(R.id.player_duration);
        if (v instanceof TextView) {
            durationV = (TextView)v;
        }

        v = findViewById(R.id.player_duration_static);
        if (v instanceof TextView) {
            staticDurationV = (TextView)v;
        }

        // If the application is not a PlayerApplication, app and player stay null and every tap
        // only logs.
        Context c = getContext().getApplicationContext();
        if (c instanceof PlayerApplication) {
            this.app = (PlayerApplication)c;
            this.app.getPlayer(new PlayerApplication.OnPlayerReady() {
                @Override
                public void onReady(Player aPlayer) {
                    player = aPlayer;
                    // java.util.Observable ignores a second addObserver call for the same object,
                    // so overlapping with onWindowVisibilityChanged does not register this view
                    // twice.
                    aPlayer.observable.addObserver(PlayerView.this);
                    update();
                }
            });
        }

        // update our UI state at least once on init
        update();
    }

    /**
     * Toggles playback for this view's playlist. When the player is neither playing nor paused on
     * it, the ShouldPlayCallback may veto and the PlayStartCallback is told before anything
     * starts; then the track is either paused or resumed, or the playlist is started, possibly at
     * a stored resume position.
     */
    public void playPause() {
        BCLog2.d("entered");
        if (player != null) {
            boolean playlist_not_null = playlist != null;
            boolean isCurrentPlaylist = false;
            boolean isPlaylistPlaying = false;
            boolean isPlaylistPausedOn = false;
            // Without a playlist the three flags stay false, so the callbacks below are skipped.
            if (playlist_not_null) {
                isPlaylistPlaying = player.isPlayingPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID);
                isPlaylistPausedOn = player.isPausedOnPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID);
                isCurrentPlaylist = player.isCurrentPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID);
            }
            BCLog2.d("playlist != null:", playlist_not_null,
                     "isCurrentPlaylist:", isCurrentPlaylist,
                     "isPlayingPlaylist:", isPlaylistPlaying,
                     "isPausedOnPlaylist:", isPlaylistPausedOn);
            // Neither playing nor paused on our playlist means a fresh start; that is the only
            // case in which the callbacks are consulted.
            if (playlist_not_null && !isPlaylistPlaying && !isPlaylistPausedOn) {
                if (mShouldPlayCallback != null &&
                    !mShouldPlayCallback.shouldPlay(playlist.talreviaType, playlist.talreviaID))
                {
                    return;
                }

                if (mPlayStartCallback != null) {
                    mPlayStartCallback.playStarted();
                }
            }

            if (playlist != null) {
                // This id is the player's track when it is on our playlist, otherwise the
                // playlist's default track, following the rules in getCurrentTrack.
                long trackID = this.getCurrentTrackId();
                BCLog2.d("currentTrackId():", trackID, "playlist:", playlist);
                // When the player already holds that track, the tap only pauses or resumes it
                // instead of restarting it.
                if (player.isCurrentTrack(trackID)) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    else {
                        player.resume();
                    }
                }
                else {
                    // resume from the stored context position, if any
                    float seekTo = 0f;
                    // A stored resume point replaces both the track and the start position.
                    if (mContextTrackResume != null) {
                        trackID = mContextTrackResume.getTrackId();
                        seekTo = mContextTrackResume.getResumeAt();

                        mContextTrackResume = null; // single use
                    }
                    // A resume time of exactly 0 is treated as no resume, so the plain playPause
                    // start is used.
                    if (seekTo != 0f) {
                        player.playPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID, trackID, seekTo);
                    }
                    else {
                        player.playPause(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID, trackID);
                    }
                }
            }
            else {
                // Without a playlist the button just toggles whatever the player has.
                if (player.isPlaying()) {
                    player.pause();
                }
                else {
                    // without a playlist, only resume if the player already has a track
                    if (player.currentTrack() != null) {
                        player.resume();
                    }
                    else {
                        if (BCLog.on()) BCLog.d("playpause tap: PLOTZ");
                    }
                }
            }
            // Repaint right away instead of waiting for the player's state event.
            this.update();
        }
        else {
            if (BCLog.on()) BCLog.d("playpause tap: no player!");
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int arg) {
        super.onWindowVisibilityChanged(arg);
        // A hidden view stops observing both the player and the audio cache so it does not repaint
        // in the background; becoming visible registers again. The audio cache observer is added
        // only here, so stream progress arrives only after the view has been shown.
        switch (arg) {
        case INVISIBLE:
        case GONE:
            if (player != null) {
                player.observable.deleteObserver(this);
            }
            if (app != null) {
                app.audio().observable.deleteObserver(this);
            }
            this.update();
            break;
        case VISIBLE:
            if (player != null) {
                player.observable.addObserver(this);
            }
            if (app != null) {
                app.audio().observable.addObserver(this);
            }
            this.update();
            break;
        default:
            break;
        }
    }

    /**
     * Takes the player's own track (safe lookup), reads the current time on a background thread,
     * then repaints on the UI thread. The idle layout is chosen when there is no track, or when a
     * playlist is set and weArePlayingThis says the player is not playing that track for us.
     * SERIAL_EXECUTOR makes overlapping calls finish in the order they were made.
     */
    public void update() {
        final Player.Track track = getCurrentTrack(true); // only the player's track
        AsyncTask<Void, Void, Float> task = new AsyncTask<Void, Void, Float>() {
            @Override
            protected void onPostExecute(Float time) {
                if (track == null || (playlist != null && !weArePlayingThis(player, track.id))) {
                    // not playing what this view shows
                    if (playPauseView != null) {
                        playPauseView.setState(PlayPauseView.STATE_PAUSED);
                    }

                    // Idle layout with a stored resume point: the playhead, times and title
                    // describe the resume track instead of the player's track.
                    if (mContextTrackResume != null && playlist != null) {
                        Player.Track playlistTrack = playlist.track(mContextTrackResume.getTrackId());
                        float duration;
                        // The playlist's masterDuration, when non-zero, takes priority over any
                        // single track's duration.
                        if (playlist != null && playlist.masterDuration != 0) {
                            duration = playlist.masterDuration;
                        }
                        else {
                            duration = playlistTrack != null ? playlistTrack.duration : -1f;
                        }

                        if (playheadV != null) {
                            if (staticTimeV != null) {
                                // For example, resuming at 30 with duration 120 gives 30/120*10000
                                // = 2500; without staticTimeV the playhead is reset to 0 instead.
                                int pos = Math.round(mContextTrackResume.getResumeAt() / duration * PLAYHEAD_RANGE);
                                playheadV.setProgress(pos);
                            }
                            else {
                                playheadV.setProgress(0);
                            }
                        }
                        if (timeV != null) {
                            timeV.setText(Utils.formatDuration(1f * mContextTrackResume.getResumeAt(), false));
                        }
                        if (staticTimeV != null) {
                            staticTimeV.setText(Utils.formatDuration(1f * mContextTrackResume.getResumeAt(), duration >= HOUR));
                        }
                        if (durationV != null) {
                            // durationV shows the player's own track duration, or 0 without one,
                            // while staticDurationV below shows the resolved duration.
                            durationV.setText(Utils.formatDuration(track != null ? track.duration : 0, false));
                        }
                        if (staticDurationV != null) {
                            staticDurationV.setText(Utils.formatDuration(duration, duration >= HOUR));
                        }
                        if (titleV != null) {
                            CharSequence text = playlistTrack != null ? playlistTrack.title : null;
                            // no title for talrevia==track & playlist==track
                            if (talrevia != null && talrevia.talreviaType == 't' ||
                                playlist != null && playlist.talreviaType == 't')
                            {
                                text = null;
                            }
                            if (text != null) {
                                titleV.setText(text);
                                titleV.setVisibility(View.VISIBLE);
                            }
                            else {
                                titleV.setText("");
                                titleV.setVisibility(View.GONE);
                            }
                        }

                        if (simpleTitleV != null) {
                            simpleTitleV.setText("");
                            simpleTitleV.setVisibility(View.GONE);
                        }
                        if (nextV != null) {
                            // Next is disabled when the resume track is the playlist's last entry;
                            // previous stays enabled.
                            nextV.setEnabled(!trackIsLast(player, playlistTrack));
                        }
                        if (prevV != null) {
                            prevV.setEnabled(true);
                        }
                        // A 't' playlist, or one with a 't' talrevia, hides both skip buttons; a
                        // one-track playlist keeps them shown with next disabled.
                        if ((playlist != null && playlist.talreviaType == 't') ||
                            (playlist != null && playlist.playlistType == 't'))
                        {
                            if (nextV != null) nextV.setVisibility(View.GONE);
                            if (prevV != null) prevV.setVisibility(View.GONE);
                        }
                        else if (playlist != null && playlist.tracks.size() == 1) {
                            if (nextV != null) nextV.setEnabled(false);
                            if (prevV != null) prevV.setEnabled(true);
                        }
                    }
                    else {
                        // Without a resume point, the duration comes from masterDuration, then
                        // from the player's track, then from the playlist's default track; -1
                        // remains if none apply.
                        float duration = -1f;
                        if (playlist != null && playlist.masterDuration != 0) {
                            duration = playlist.masterDuration;
                        }
                        else if (track != null) {
                            duration = track.duration;
                        }
                        else if (playlist != null) {
                            Player.Track defaultTrack = getCurrentTrack();
                            if (defaultTrack != null) {
                                duration = defaultTrack.duration;
                            }
                        }

                        if (playheadV != null) {
                            Player.Track actualTrack = null;
                            // The remembered position is shown only if one was recorded and its
                            // track is still in the playlist; for example, lastSeenTime 45 with
                            // duration 180 gives a progress of 2500.
                            if (playlist != null && lastTrackID != -1 && lastSeenTime != -1) {
                                actualTrack = playlist.track(lastTrackID);
                            }
                            if (staticTimeV != null && actualTrack != null) {
                                int actualProgress = Math.round(lastSeenTime / duration * PLAYHEAD_RANGE);
                                playheadV.setProgress(actualProgress);
                            }
                            else {
                                playheadV.setProgress(0);
                            }
                        }
                        if (timeV != null) {
                            // timeV always reads zero in this layout, while staticTimeV keeps the
                            // last seen time.
                            timeV.setText(Utils.formatDuration(0f, false));
                        }
                        if (staticTimeV != null) {
                            staticTimeV.setText(Utils.formatDuration(lastSeenTime, duration >= HOUR));
                        }
                        if (durationV != null) {
                            durationV.setText(Utils.formatDuration(track != null ? track.duration : 0, false));
                        }

                        if (staticDurationV != null) {
                            staticDurationV.setText(Utils.formatDuration(duration, duration >= HOUR));
                        }

                        if (titleV != null) {
                            CharSequence text = null;
                            // Uses the non-safe lookup, so the title names the playlist's default
                            // track even while the player is elsewhere.
                            Player.Track titleTrack = getCurrentTrack();
                            if (titleTrack != null) {
                                text = titleText(playlist, titleTrack.id);
                            }

                            // no title for talrevia==track & playlist==track
                            if (talrevia != null && talrevia.talreviaType == 't' ||
                                playlist != null && playlist.talreviaType == 't')
                            {
                                text = null;
                            }
                            if (text != null) {
                                titleV.setText(text);
                                titleV.setVisibility(View.VISIBLE);
                            }
                            else {
                                titleV.setText("");
                                titleV.setVisibility(View.GONE);
                            }
                        }

                        if (simpleTitleV != null) {
                            simpleTitleV.setText("");
                            simpleTitleV.setVisibility(View.GONE);
                        }

                        Player.Track playlistTrack = getCurrentTrack(false); // falls back to the playlist's track

                        if (nextV != null) {
                            nextV.setEnabled(!trackIsLast(player, playlistTrack));
                        }
                        if (prevV != null) {
                            prevV.setEnabled(true);
                        }
                        if ((playlist != null && playlist.talreviaType == 't') ||
                            (playlist != null && playlist.playlistType == 't'))
                        {
                            if (nextV != null) nextV.setVisibility(View.GONE);
                            if (prevV != null) prevV.setVisibility(View.GONE);
                        }
                        else if (playlist != null && playlist.tracks.size() == 1) {
                            if (nextV != null) nextV.setEnabled(false);
                            if (prevV != null) prevV.setEnabled(true);
                        }
                    }
                    // Subclasses learn that this view is not playing.
                    onCurrentlyPlaying(false);
                }
                else {
                    if (playPauseView != null) {
                        // Playing layout: the button mirrors the player's actual state.
                        playPauseView.setPlayerState(player.getState());
                    }
                    int timeInt = Math.round(time);
                    // The position is remembered only when a playlist is set; without one both
                    // fields become -1.
                    lastTrackID = playlist != null ? track.id : -1;
                    lastSeenTime = lastTrackID != -1 ? timeInt : -1;
                    float duration;
                    if (playlist != null && playlist.masterDuration != 0) {
                        duration = playlist.masterDuration;
                    }
                    else {
                        duration = track.duration;
                    }
                    if (playheadV != null) {
                        // For example, a time of 61 in a 244 duration gives 61/244*10000 = 2500.
                        playheadV.setProgress(Math.round(timeInt / duration * PLAYHEAD_RANGE));
                    }
                    if (timeV != null) {
                        timeV.setText(Utils.formatDuration(time, duration >= HOUR));
                    }
                    if (staticTimeV != null) {
                        staticTimeV.setText(Utils.formatDuration(time, duration >= HOUR));
                    }
                    if (durationV != null) {
                        durationV.setText(Utils.formatDuration(duration, duration >= HOUR));
                    }
                    if (staticDurationV != null) {
                        staticDurationV.setText(Utils.formatDuration(duration, duration >= HOUR));
                    }

                    // The non-safe lookup here yields the player's track, since this branch only
                    // runs while we are playing it.
                    Player.Track playlistTrack = getCurrentTrack(false);
                    if (nextV != null) {
                        nextV.setEnabled(!trackIsLast(player, playlistTrack));
                        nextV.setVisibility(View.VISIBLE);
                    }
                    if (prevV != null) {
                        prevV.setEnabled(true);
                        prevV.setVisibility(View.VISIBLE);
                    }
                    // In the playing layout only a 't' talrevia hides the skip buttons; a one-track
                    // playlist keeps them visible with next disabled.
                    if (playlist != null && playlist.talreviaType == 't') {
                        if (nextV != null) nextV.setVisibility(View.GONE);
                        if (prevV != null) prevV.setVisibility(View.GONE);
                    }
                    else if (playlist != null && playlist.tracks.size() == 1) {
                        if (nextV != null) nextV.setEnabled(false);
                        if (prevV != null) prevV.setEnabled(true);
                    }

                    // 't' and 'm' playlists hide the title in the playing layout.
                    if (playlist != null && (playlist.playlistType == 't' || playlist.playlistType == 'm')) {
                        if (titleV != null) {
                            titleV.setText("");
                            titleV.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (titleV != null) {
                            CharSequence text;
                            if (playlist != null) {
                                // With a playlist, titleText builds the title; without one, a "N.
                                // title" prefix appears only when both albumID and trackNumber are
                                // set.
                                text = titleText(playlist, track.id);
                            }
                            else if (track.albumID != -1 && track.trackNumber != -1) {
                                text = track.trackNumber + ". " + track.title;
                            }
                            else {
                                text = track.title;
                            }
                            titleV.setText(text);
                            titleV.setVisibility(View.VISIBLE);
                        }
                        if (simpleTitleV != null) {
                            simpleTitleV.setText(track.title);
                            simpleTitleV.setVisibility(View.VISIBLE);
                        }
                    }

                    // Subclasses receive the player's playing flag, which can be false while it is
                    // paused on our track.
                    onCurrentlyPlaying(player.isPlaying());
                }
            }

            @Override
            protected Float doInBackground(Void... arg0) {
                // Reads the time off the UI thread; 0 when no player is attached yet.
                return player != null ? player.currentTime() : 0f;
            }
        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    /**
     * Only trackNumber decides: 1 gives true, and a null track gives false.
     */
    public boolean trackIsFirst(Player pl, Player.Track track) {
        return track != null && track.trackNumber-1 == 0;
    }

    /**
     * True when the track's id matches the last entry of playlist.tracks; false for a null track
     * or a null playlist. It expects a non-empty tracks list.
     */
    public boolean trackIsLast(Player pl, Player.Track track) {
        boolean is_last = false;
        if (track != null) {
            long track_num = track.trackNumber-1;
            if (playlist != null) {
                is_last = playlist.tracks.get(playlist.tracks.size()-1).id == track.id;
            }
        }
        return is_last;
    }

    /**
     * Called at the end of every repaint; the default does nothing.
     */
    public void onCurrentlyPlaying(boolean isPlaying) {
        // subclassable
    }

    // the player's current track, or the playlist's default track when the player isn't on our playlist
    protected Player.Track getCurrentTrack() {
        return getCurrentTrack(false);
    }
    /**
     * With safe false and a playlist set, the player's track is replaced by the playlist default
     * whenever the player is not on our playlist. With safe true, the player's track is returned,
     * but it becomes null when the player is on another playlist and that track differs from the
     * default the non-safe lookup would pick.
     */
    protected Player.Track getCurrentTrack(boolean safe) {
        Player.Track track;

        // when safe==true, only the player's track is used
        if (player == null) {
            track = null;
        }
        else {
            track = player.currentTrack(); // might be null
            if (!safe && playlist != null) {
                // if the player doesn't have our playlist set, use the playlist default
                if (track == null || player == null || !player.isCurrentPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID)) {
                    if (playlist.startAtBeginning) {
                        track = playlist.tracks.get(0);
                    }
                    else if (talrevia != null && talrevia.trackOfInterest > -1) {
                        track = playlist.track(talrevia.trackOfInterest);
                    }
                    else if (talrevia != null && talrevia.featuredTrackId != null) {
                        track = playlist.track(talrevia.featuredTrackId);
                    }
                    else if (playlist.queuedTrackID != -1) {
                        track = playlist.track(playlist.queuedTrackID);
                    }
                    else if (playlist.masterTrackID != null) {
                        track = null;
                    }
                }
                // For a talrevia with fewer than two tracks, the chosen track is replaced by the
                // track of interest or the featured track when it differs. Here the track of
                // interest must be above 0, not above -1 as above.
                if (talrevia != null && track != null && talrevia.tracks.size() < 2) {
                    // make sure the track matches the talrevia's track of interest
                    if (talrevia.trackOfInterest > 0 && talrevia.trackOfInterest != track.id) {
                        BCLog2.d("using talrevia.trackOfInterest:", talrevia.trackOfInterest);
                        track = playlist.track(talrevia.trackOfInterest);
                    }
                    else if (talrevia.featuredTrackId != null && talrevia.featuredTrackId.longValue() != track.id) {
                        BCLog2.d("using talrevia.featuredTrackId:", talrevia.featuredTrackId);
                        track = playlist.track(talrevia.featuredTrackId);
                    }
                }
            }
            else if (playlist != null &&
                     !player.isCurrentPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID) &&
                     (track == null || track.id != getCurrentTrackId()))
            {
                track = null;
            }
        }
        return track;
    }

    /**
     * -1 when no track resolves.
     */
    protected long getCurrentTrackId() {
        Player.Track cur = this.getCurrentTrack();
        return cur != null ? cur.id : -1;
    }

    @Override
    public void update(Observable observable, final Object data) {
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    ObserverEvent ev = ObserverEvent.event(data);
                    if (ev != null) {
                        String eventType = ev.type();
                        if (eventType == "Player.StateChanged") {
                            if (playPauseView != null) {
                                // only show the player's state if we are playing our playlist
                                if (weArePlaying()) {
                                    // The event's state is shown only when weArePlaying holds;
                                    // otherwise the button shows paused.
                                    playPauseView.setPlayerState(ev.getInt("state"));
                                } else {
                                    playPauseView.setPlayerState(Player.STATE_PAUSED);
                                }
                            }
                        }
                        else if (eventType == "AudioCache.StreamProgress") {
                            if (!audioProgressBuffer.stalled()) {
                                // only update off of the audio buffer if it is loading the track a player view is using right now
                                long trackId = ev.getLong("trackID");

                                if (playheadV != null && weArePlayingThis(player, trackId)) {
                                    // Buffered share of the stream; for example, 3000 loaded of
                                    // 4000 total bytes gives 7500.
                                    final long total = ev.getLong("totalBytes");
                                    final long loaded = ev.getLong("loadedBytes");
                                    playheadV.setSecondaryProgress(Math.round((loaded / (float) total) * PLAYHEAD_RANGE));
                                }
                            }
                        }
                        else if (eventType == "AudioCache.StreamCached") {
                            long trackId = ev.getLong("trackID");

                            if (playheadV != null && weArePlayingThis(player, trackId)) {
                                // A fully cached stream fills the secondary progress.
                                playheadV.setSecondaryProgress(PLAYHEAD_RANGE);
                            }
                        }
                    }
                    else if (data instanceof Player.StateEvent) {
                        Player.Track track = ((Player.StateEvent)data).newTrack;
                        // Only update audio progress if we are currently playing the given track
                        if (track != null && playheadV != null && weArePlayingThis(player, track.id)) {
                            // a streamable track that's not cached yet starts with nothing buffered
                            if (!track.audioCached && track.cacheable) {
                                playheadV.setSecondaryProgress(0);
                            } else {
                                playheadV.setSecondaryProgress(PLAYHEAD_RANGE);
                            }
                        }
                        // A track change needs a full repaint of times, titles and buttons.
                        update();
                    }
                }
            });
        } catch (OutOfMemoryError oome) {
            if (BCLog.on()) BCLog.e("Error updating the PlayerView", oome);
        }
    }

    protected boolean weArePlayingThis(Player player, long trackId) {
        // true if the player's current track is the given track and it is being played from our playlist
        boolean is_us = false;
        if (player != null && player.isCurrentTrack(trackId)) {
            // 'a' and 't' playlists also count as ours when the player runs them as 'l' or 'm'
            // playlists with the same id.
            boolean is_our_playlist = playlist != null && player.isPlayingPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID);
            boolean is_t_or_a_playlist = (playlist != null &&
                                          (player.isPlayingPlaylist('l', playlist.playlistID, playlist.talreviaType, playlist.talreviaID) ||
                                           player.isPlayingPlaylist('m', playlist.playlistID, playlist.talreviaType, playlist.talreviaID))) &&
                                          (playlist.playlistType == 'a' ||
                                           playlist.playlistType == 't');

            // The enclosing test already required isCurrentTrack(trackId), so this condition holds
            // whenever playlist is non-null.
            if (playlist != null && (is_our_playlist || is_t_or_a_playlist || player.isCurrentTrack(trackId))) {
                // Playlists of type 'e', 'f' or 'z' mix tracks from several tralbums. Such a view
                // counts as playing a track only if it has a talrevia and the track is that
                // talrevia's track of interest.
                boolean is_multi_playhead = playlist.playlistType == 'e' || playlist.playlistType == 'f' || playlist.playlistType == 'z';
                if (talrevia == null && is_multi_playhead) {
                    // a multi-talrevia playlist without a talrevia isn't us
                    is_us = false;
                }
                else if (player.getPlaylist() != null &&
                         player.getPlaylist().playlistType == 'b' &&
                         playlist.playlistType != 'b')
                {
                    is_us = false;
                }
                else {
                    // The track must belong to our playlist; for 'e', 'f' and 'z' it must also be
                    // the talrevia's track of interest.
                    is_us = playlist.track(trackId) != null && ( !is_multi_playhead || talrevia.trackOfInterest == trackId);
                }
            }
        }
        return is_us;
    }

    protected boolean weArePlaying() {
        // true if we are playing our playlist, or the player is playing our current track;
        // used for the play/pause button state
        boolean is_us = false;
        if (player != null) {
            if (playlist == null) {
                is_us = player.isPlaying();
            }
            else {
                // album and track playlists may be played as limited ('l') or 'm' playlists
                boolean we_are_limited_tralalbum = (player.isPlayingPlaylist('l', playlist.playlistID, playlist.talreviaType, playlist.talreviaID) ||
                                                    player.isPlayingPlaylist('m', playlist.playlistID, playlist.talreviaType, playlist.talreviaID) ) &&
                                                   (playlist.playlistType == 'a' ||
                                                    playlist.playlistType == 't');
                // The last clause makes the button show playing whenever the player's track equals
                // this view's current track, even from another playlist.
                if (player.isPlayingPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID) ||
                    we_are_limited_tralalbum ||
                    (player.isPlaying() && player.currentTrack().id == this.getCurrentTrackId()))
                {
                    is_us = true;
                }
            }
        }
        return is_us;
    }

    /**
     * A 't' playlist uses its own title; otherwise "N. title" is built, with the number prefix
     * tinted, or an empty string is returned if the track is not in the playlist.
     */
    protected CharSequence titleText(Player.Playlist pl, long trackId) {
        CharSequence text;
        if (pl.playlistType == 't') {
            text = pl.title;
        }
        else {
            Player.Track track = pl.track(trackId);
            if (track == null) {
                text = "";
            } else {
                SpannableStringBuilder textBuilder = new SpannableStringBuilder();

                if (track.trackNumber != -1) {
                    SpannableString tn = new SpannableString(track.trackNumber + ". ");
                    // The span ends at length-1, so the trailing space is not tinted: for "7. " it
                    // covers only "7.".
                    tn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgray)), 0, tn.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textBuilder.append(tn);
                }

                textBuilder.append(track.title);
                text = textBuilder;
            }
        }
        return text;
    }

    /**
     * Only user drags act: the player is put on our playlist, and the progress is converted to a
     * time and sought to.
     */
    protected SeekBar.OnSeekBarChangeListener playheadClick = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar view, int progress, boolean byUser) {
            if (byUser && player != null && playlist != null) {
                Player.Track track;
                float duration;
                // Loads this playlist, starting at its queued track, so the seek applies to our
                // track and not to whatever the player was playing.
                player.maybePlayPlaylist(playlist.playlistType, playlist.playlistID, playlist.talreviaType, playlist.talreviaID, playlist.queuedTrackID, true);
                track = player.currentTrack();
                if (playlist.masterDuration != 0) {
                    duration = playlist.masterDuration;
                }
                else if (track != null) {
                    duration = track.duration;
                }
                else return;
                // For example, progress 2500 with a duration of 200 gives a seek to 50.
                float seekTo = (progress * duration) / PLAYHEAD_RANGE;

                // show the new time right away while paused
                if (timeV != null && !player.isPlaying()) {
                    timeV.setText(Utils.formatDuration(seekTo, false));
                }
                if (staticTimeV != null && !player.isPlaying()) {
                    staticTimeV.setText(Utils.formatDuration(seekTo, false));
                }
                player.seekTo(seekTo, null);
            }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }

    };


    /**
     * Told by playPause just before a playlist the player is neither playing nor paused on is
     * started.
     */
    private PlayStartCallback mPlayStartCallback;
    public static interface PlayStartCallback {
        void playStarted();
    }

    public void setShouldPlayCallback(ShouldPlayCallback callback) { mShouldPlayCallback = callback; }
    /**
     * Returning false from shouldPlay stops playPause before anything starts; it receives the
     * playlist's talrevia type and id.
     */
    private ShouldPlayCallback mShouldPlayCallback;
    public static interface ShouldPlayCallback {
        boolean shouldPlay(char talreviaType, long talrevia_id);
    }

    public void setPlayStartCallback(PlayStartCallback callback) {
        this.mPlayStartCallback = callback;
    }
}
