/*
 * A playback control strip that mirrors the shared PlaybackController and turns taps, holds and
 * seek-bar scrubs into controller calls. After inflation, bindViews finds whichever optional child
 * controls exist and makes this view their listener. On attach it observes both the queue
 * observable and PlaybackEvents; update() re-resolves which track to show on each event and calls
 * refreshViews(), which recomputes every control from controller state. A TrackFilter decides
 * which controller tracks this view treats as its own, and a QueuePreparer supplies the track list
 * and fills the queue when playback must start or restart from here; both are held only weakly.
 */
package com.mivevex.android.shared.player.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivevex.android.shared.util.Utils;

import com.mivevex.android.shared.player.events.QueueEvent;

import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.PlaybackRate;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.TrackWithExtras;
import com.mivevex.android.shared.player.Track;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import com.mivevex.android.R;

import playback.PlaybackEvents;

import app.stats.StatsController;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlayerView extends LinearLayout implements View.OnClickListener,
                                                        SeekBar.OnSeekBarChangeListener,
                                                        PlaybackRateCycler.RateListener,
                                                        SeekControlListener,
                                                        Observer {
    private BCLog log = BCLog.PLAYER_LOG;
    /**
     * Shared singleton fetched at construction; every playback action and state query in this view
     * goes through it.
     */
    private PlaybackController playerController = PlaybackController.getInstance();

    /**
     * Passed to playTracks when this view starts a new queue; it stays null unless
     * setPlayStatEvent is called.
     */
    private String playStatEvent;

    protected TextView durationText;
    protected TextView positionText;
    protected SeekBar seekBar;

    private PlayPauseButton playPauseButton;
    private View prevButton;
    private View nextButton;
    private View rewindButton;
    private View forwardButton;

    private TextView trackTitleText;
    private PlaybackRateCycler rateCycler;

    /**
     * Track this view displays, which can differ from the controller's current track; while they
     * differ, the controls show an idle or playFromTime preview instead of live progress.
     */
    private Track currentTrack;
    /**
     * Start offset in milliseconds, shown as a preview before playback and handed to playTracks;
     * playPause resets it to 0 only on the restart-after-end path.
     */
    private long playFromTime = 0;
    private PlaybackRate playbackRate = PlaybackRate.DEFAULT;
    /**
     * Visibility given to the seek buttons when they are not needed; callers can pass INVISIBLE
     * instead of GONE to keep their layout space.
     */
    private int seekHiddenVisibility = View.GONE;
    /**
     * bindViews sets this and queuePreparerRef to empty references, so a filter or preparer set
     * before inflation finishes is overwritten.
     */
    private WeakReference<? extends TrackFilter> trackFilterRef;
    /**
     * -1 means no allowed track is current; prev/next navigation and playTracks start from this
     * index.
     */
    private int currentQueueIndex;

    private boolean singleTimecodeDisplay = false;
    private boolean connected = true;
    private boolean hideControlsWhenNotConnected = false;
    /**
     * When true, prev/next are disabled while offline, and clicks made offline with no allowed
     * track loaded show a dialog instead of acting.
     */
    private boolean requiresConnectivity = true;

    private WeakReference<? extends QueuePreparer> queuePreparerRef;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each child looked up by id is optional: a missing view or one of the wrong type leaves its
     * field null, and refreshViews checks each field before using it.
     */
    protected void bindViews() {
        trackFilterRef = new WeakReference<TrackFilter>(null);
        queuePreparerRef = new WeakReference<QueuePreparer>(null);

        // Play/pause
        View playPause = findViewById(R.id.play_pause_button);
        if (playPause instanceof PlayPauseButton) {
            playPauseButton = (PlayPauseButton) playPause;
            playPauseButton.setOnClickListener(this);
        }

        View prev = findViewById(R.id.prev_button);
        if (prev != null) {
            prevButton = prev;
            // Buttons of this type report holds and taps through SeekControlListener, so their
            // presses arrive in onSeekHeld/onSeekTapped rather than onClick.
            if (prev instanceof PrevTrackButton) {
                PrevTrackButton prevTrackButton = (PrevTrackButton) prev;
                prevTrackButton.setOnHeldOrClickedListener(this);
            } else {
                prevButton.setOnClickListener(this);
            }
        }

        View next = findViewById(R.id.next_button);
        if (next != null) {
            nextButton = next;
            if (nextButton instanceof NextTrackButton) {
                ((NextTrackButton) nextButton).setOnHeldOrClickedListener(this);
            } else {
                nextButton.setOnClickListener(this);
            }
        }

        View rewind = findViewById(R.id.seek_back_button);
        if (rewind != null) {
            rewindButton = rewind;
            // Holding rewind or forward seeks repeatedly by 15 seconds through SeekHoldListener,
            // which consumes the touch events; plain clicks are not used for these buttons.
            rewindButton.setOnTouchListener(new SeekHoldListener(rewind, -15000, this));
        }

        View forward = findViewById(R.id.seek_forward_button);
        if (forward != null) {
            forwardButton = forward;
            forwardButton.setOnTouchListener(new SeekHoldListener(forward, 15000, this));
        }

        View seek = findViewById(R.id.seek_bar);
        if (seek instanceof SeekBar) {
            seekBar = (SeekBar) seek;
            // Progress is the played fraction of the duration in thousandths, e.g. 30000 ms into a
            // 120000 ms track gives 250.
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(this);
            Drawable thumb = seekBar.getThumb();
            // Half a thumb width of padding on each side keeps the thumb from being clipped at
            // progress 0 or 1000.
            seekBar.setPadding(thumb.getIntrinsicWidth()/2, 0, thumb.getIntrinsicWidth()/2, 0);
        }

        View duration = findViewById(R.id.duration_text);
        if (duration instanceof TextView) {
            durationText = (TextView) duration;
        }

        View position = findViewById(R.id.position_text);
        if (position instanceof TextView) {
            positionText = (TextView) position;
        }

        View trackTitle = findViewById(R.id.track_title);
        if (trackTitle instanceof TextView) {
            trackTitleText = (TextView) trackTitle;
        }

        View rateCycler = findViewById(R.id.rate_cycler);
        if (rateCycler instanceof PlaybackRateCycler) {
            this.rateCycler = (PlaybackRateCycler) rateCycler;
            // Hidden until updateRateCycler finds a track that allows variable rates.
            this.rateCycler.setVisibility(View.GONE);
            this.rateCycler.addListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation is done, so binding cannot happen in the
        // constructors.
        bindViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Snapshot of connectivity; refreshViews takes a fresh one on each call.
        connected = Platform.getNetwork().isConnected();

        // We'll manage removal of Observer on onDetachedFromWindow
        playerController.getQueueObservable().addObserver(this);

        // get everything configured for current playback status
        Track t = playerController.getCurrentTrack();
        // The controller's track is adopted only if the filter allows it, so a view meant for one
        // set of tracks does not show another's.
        if (t != null && isTrackAllowed(t)) {
            setCurrentTrack(t);
        }

        // subscribe to playbackEvents object
        PlaybackEvents.getInstance().getObservable().addObserver(this);

        // get all views configured
        refreshViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes both observers added in onAttachedToWindow, so the long-lived singleton
        // observables stop updating and referencing a detached view.
        playerController.getQueueObservable().deleteObserver(this);
        PlaybackEvents.getInstance().getObservable().deleteObserver(this);
        super.onDetachedFromWindow();
    }

    public PlaybackController getPlayerController() {
        return playerController;
    }

    public void setCurrentTrack(Track t) {
        // Reference comparison: passing the same object again skips the refresh.
        if (currentTrack == t) {
            return;
        }

        currentTrack = t;
        refreshViews();
    }

    /**
     * An index of -1, or an index whose track the filter rejects, clears the display unless
     * shouldClearTrack is overridden to return false.
     */
    public void setCurrentQueueIndex(int currentIndex) {
        currentQueueIndex = currentIndex;

        // check to see if the passed-in index is actually playing.  if not, then clear the PlayerView
        if (currentQueueIndex == -1) {
            if (shouldClearTrack()) {
                setCurrentTrack(null);
            }
            return;
        }

        Track playing = playerController.getTrack(currentQueueIndex);
        if (isTrackAllowed(playing)) {
            setCurrentTrack(playing);
        } else if (shouldClearTrack()) {
            setCurrentTrack(null);
        }
    }

    public int getCurrentQueueIndex() {
        return currentQueueIndex;
    }

    public void setPlayFromTime(long playFromTime) {
        this.playFromTime = playFromTime;
        refreshViews();
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Every control is recomputed from the controller's position and from whether its track equals
     * (by equals, not identity) the track this view shows.
     */
    protected void refreshViews() {
        Track t = playerController.getCurrentTrack();
        long playbackTime = playerController.getCurrentPosition();

        boolean isCurrentTrack = (t != null) && t.equals(currentTrack);
        connected = Platform.getNetwork().isConnected();

        // A position of -1 is treated as no position, so prev/next are disabled just as when
        // nothing is loaded.
        if (t != null && playbackTime != -1) {
            if (prevButton != null) {
                // Enabled only when the controller is on this view's track and the device is
                // online or connectivity is not required.
                prevButton.setEnabled(isCurrentTrack && (connected || !requiresConnectivity));
            }

            if (nextButton != null) {
                nextButton.setEnabled(isCurrentTrack && (connected || !requiresConnectivity));
            }

        } else {
            if (prevButton != null) {
                prevButton.setEnabled(false);
            }
            if (nextButton != null) {
                nextButton.setEnabled(false);
            }
        }

        // set play/pause status: 2 while buffering, 1 while playing, 0 otherwise
        if (playPauseButton != null) {
            if (isCurrentTrack) {
                if (playerController.isBuffering()) {
                    playPauseButton.setState(2);
                } else {
                    if (playerController.isPlaying()) {
                        playPauseButton.setState(1);
                    } else {
                        playPauseButton.setState(0);
                    }
                }

            } else {
                playPauseButton.setState(0);
            }
            playPauseButton.setEnabled(true);
        }

        // update progress bar
        if (seekBar != null) {
            if (isCurrentTrack) {
                // isCurrentTrack implies currentTrack is non-null, so the division is reachable
                // only with a track; e.g. 45000 of 180000 ms gives 250.
                seekBar.setProgress((int) (((double) playbackTime / currentTrack.getDuration()) * 1000));
                seekBar.setSecondaryProgress(1000);
            } else {
                // if we have a playFromTime available, then show that.
                if (playFromTime > 0 && currentTrack != null) {
                    // Preview of a pending start offset, e.g. 60000 of 240000 ms gives 250.
                    seekBar.setProgress((int) ((playFromTime / (double) currentTrack.getDuration()) * 1000));
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setSecondaryProgress(0);
            }
            // Scrubbing is allowed only while the controller is on this view's track.
            seekBar.setEnabled(isCurrentTrack);
        }

        if (positionText != null) {
            if (isCurrentTrack) {
                // Position is passed in seconds; the flag asks for an hours field when the track
                // is longer than one hour.
                positionText.setText(Utils.formatDuration(((float) playbackTime / 1000), (currentTrack.getDuration() > DateUtils.HOUR_IN_MILLIS)));
            } else if (currentTrack != null) {
                if (playFromTime > 0) {
                    positionText.setText(Utils.formatDuration(((float) playFromTime / 1000), (currentTrack.getDuration() > DateUtils.HOUR_IN_MILLIS)));
                } else {
                    positionText.setText(Utils.formatDuration(((float) 0) / 1000, (currentTrack.getDuration() > DateUtils.HOUR_IN_MILLIS)));
                }
            } else {
                positionText.setText(Utils.formatDuration(((float) 0) / 1000, false));
            }
        }

        // With no current track the duration text is not cleared and keeps its last value.
        if (durationText != null && currentTrack != null) {
            durationText.setText(DateUtils.formatElapsedTime(currentTrack.getDuration() / 1000));
        }

        if (trackTitleText != null && currentTrack instanceof TrackWithExtras) {
            // The position is passed so tracks with several titles can show the one playing at
            // that moment.
            updateTrackTitle(trackTitleText, (TrackWithExtras) currentTrack, playbackTime);
        }
        if (rewindButton != null && forwardButton != null) {
            updateSeekButtons(rewindButton, forwardButton, currentTrack, playbackTime);
        }
        if (rateCycler != null) {
            updateRateCycler(rateCycler, currentTrack);
        }
    }


    /**
     * Live seek buttons get a one-second margin at each end, e.g. for a 600000 ms track forward is
     * disabled from 599000 ms on and rewind up to 1000 ms.
     */
    protected void updateSeekButtons(View rewindButton, View forwardButton, Track track, long playbackTime) {
        if (!(track instanceof TrackWithExtras)) {
            rewindButton.setVisibility(seekHiddenVisibility);
            forwardButton.setVisibility(seekHiddenVisibility);
            return;
        }

        TrackWithExtras t = (TrackWithExtras) track;
        if (t.needsSeekButtons()) {
            rewindButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            rewindButton.setEnabled(playbackTime > 1000);
            forwardButton.setEnabled(playbackTime < (track.getDuration()-1000));
        } else {
            rewindButton.setVisibility(seekHiddenVisibility);
            forwardButton.setVisibility(seekHiddenVisibility);
        }
    }


    /**
     * Changes visibility only when hiding is enabled, and then expects the play/pause button, seek
     * bar and both time texts to be bound. Controls stay visible offline while the controller
     * holds an allowed track; in single-timecode mode the position shows while a track is loaded,
     * otherwise the duration shows only when online.
     */
    public void setConnected(boolean newConnectivity) {
        connected = newConnectivity;

        if (hideControlsWhenNotConnected) {
            final boolean hasCurrentTrack = hasCurrentTrack();

            playPauseButton.setVisibility(connected || hasCurrentTrack ? View.VISIBLE : View.GONE);
            seekBar.setVisibility(connected || hasCurrentTrack ? View.VISIBLE : View.GONE);

            if (singleTimecodeDisplay) {
                if (hasCurrentTrack) {
                    durationText.setVisibility(View.GONE);
                    positionText.setVisibility(View.VISIBLE);
                } else {
                    durationText.setVisibility(connected ? View.VISIBLE : View.GONE);
                    positionText.setVisibility(View.GONE);
                }
            } else {
                durationText.setVisibility(connected || hasCurrentTrack ? View.VISIBLE : View.GONE);
                positionText.setVisibility(connected || hasCurrentTrack ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setRequiresConnectivity(boolean requiresConnectivity) {
        this.requiresConnectivity = requiresConnectivity;
    }

    public void setHideControlsWhenNotConnected(boolean hideControls) {
        this.hideControlsWhenNotConnected = hideControls;
    }

    public void setHasSingleTimecodeDisplay(boolean singleTimecodeDisplay) {
        this.singleTimecodeDisplay = singleTimecodeDisplay;
    }

    public void setSeekButtonHiddenVisibility(int visibility) {
        seekHiddenVisibility = visibility;
    }

    /**
     * Only visibility changes here; the cycler's selected rate is set through setPlaybackRate.
     */
    protected void updateRateCycler(final PlaybackRateCycler rateCycler, final Track track) {
        rateCycler.setVisibility(track instanceof TrackWithExtras && ((TrackWithExtras) track).isVariableRateAllowed()
                                ? View.VISIBLE : View.GONE);
    }


    protected void updateTrackTitle(TextView trackTitle, TrackWithExtras track, long playbackPosition) {
        // A track number of -1 means none applies at this position, so only the title is shown.
        if (track.getTrackNumber(playbackPosition) != -1) {
            trackTitle.setText(
                                    getResources().getString(R.string.track_number_and_title,
                                                                  track.getTrackNumber(playbackPosition),
                                                                  track.getTitle(playbackPosition))
                                );
        } else {
            trackTitle.setText(getResources().getString(R.string.track_title, track.getTitle(playbackPosition)));
        }
    }

    /**
     * The rate is kept for later playTracks and restart calls and reaches the controller now only
     * while it is playing an allowed track.
     */
    public void setPlaybackRate(PlaybackRate rate) {
        playbackRate = rate;
        if (this.rateCycler != null) {
            this.rateCycler.setRateAndNotify(rate, false);
        }

        if (isPlayingCurrentTrack()) {
            playerController.setPlaybackRate(rate);
        }
    }


    public void setPlayStatEvent(String event) {
        playStatEvent = event;
    }


    @Override
    public void update(Observable observable, Object arg) {
        // Queue events and playback-state events come from the two observables registered on
        // attach; each is handled by type.
        if (arg instanceof QueueEvent) {
            QueueEvent qe = (QueueEvent) arg;
            Queue q = qe.getQueue();
            // If the queue's current track is allowed, follow its index; otherwise report not
            // playing and clear the index.
            if ((q.getCurrentTrack() != null) && isTrackAllowed(q.getCurrentTrack())) {
                setCurrentQueueIndex(q.getCurrentIndex());
            } else {
                onPlayingChanged(false);
                setCurrentQueueIndex(-1);
            }


            // Refreshes even when setCurrentTrack returned early because the track object was
            // unchanged, so play state and position still update.
            refreshViews();
        }

        if (arg instanceof PlaybackEvents.PlaybackStateChange) {
            PlaybackEvents.PlaybackStateChange playbackState = (PlaybackEvents.PlaybackStateChange) arg;

            Track t = playerController.getCurrentTrack();
            if ((t != null) && isTrackAllowed(t)) {
                refreshViews();

                // States that are neither playing nor paused leave onPlayingChanged uncalled.
                if (playbackState.isPlaying()) {
                    onPlayingChanged(true);
                } else if (playbackState.isPaused()) {
                    onPlayingChanged(false);
                }
            } else {
                refreshViews();
                onPlayingChanged(false);
            }

            // if playback has stopped with nothing left to play, then reset this view
            if (playbackState.isStopped() && playbackState.getTrack() == null) {
                setCurrentQueueIndex(-1);
                refreshViews();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Offline, with connectivity required and no allowed track loaded, a tap shows a dialog
        // instead of acting; once a track is loaded the controls keep working offline.
        if (!connected && requiresConnectivity && !hasCurrentTrack()) {
            // display an alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(R.string.offline_message)
                    .setPositiveButton(R.string.ok, null);

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            // Buttons are matched by reference against the bound fields.
            if (v == playPauseButton) {
                playPause();
                trackPlayPauseTap();
            }

            if (v == prevButton) {
                prevTrack();
                trackPrevTap();
            }

            if (v == nextButton) {
                nextTrack();
                trackNextTap();
            }
        }
    }

    @Override
    public void onSeekHeld(View v) {
        // Each held tick moves one second and falls back to changing track at an end: at 5000 ms,
        // next-held seeks to 6000; at the duration, the clamp returns the same time so nextTrack
        // runs; at 0, prev-held calls prevTrack.
        if (hasCurrentTrack()) {
            int currentTime = playerController.getCurrentPosition();
            int duration = playerController.getDuration();

            if (v == nextButton) {
                int newTime = Utils.clamp(currentTime + 1000, 0, duration);
                if (newTime != currentTime) {
                    playerController.seekTo(newTime);
                } else {
                    nextTrack();
                }
            } else if (v == prevButton) {
                int newTime = Utils.clamp(currentTime - 1000, 0, duration);
                if (newTime != currentTime) {
                    playerController.seekTo(newTime);
                } else {
                    prevTrack();
                }
            }
        }
    }

    @Override
    public void onSeekTapped(View v) {
        // Taps from hold-capable buttons act like onClick's prev/next branches but skip its
        // offline check.
        if (v == nextButton) {
            nextTrack();
            trackNextTap();
        } else if (v == prevButton) {
            prevTrack();
            trackPrevTap();
        }
    }


    @Override
    public void onRateChanged(PlaybackRate rate) {
        setPlaybackRate(rate);
        trackRateTap();

    }

    /**
     * Checks the controller's track, not currentTrack, so it reflects what is actually loaded.
     */
    private boolean hasCurrentTrack() {
        Track t = playerController.getCurrentTrack();
        return ((t != null) && isTrackAllowed(t));
    }

    public boolean isPlayingCurrentTrack() {
        return hasCurrentTrack() && playerController.isPlaying();
    }


    /**
     * Three cases: nothing allowed loaded starts a new queue, playing pauses, and otherwise the
     * track is restarted, unbuffered or resumed. Exceptions, including the missing-preparer one
     * thrown here, are caught and logged only.
     */
    public void playPause() {
        try {
            if (!hasCurrentTrack()) {
                // we don't have a current track so, we probably aren't playing anything.  start a new queue.
                QueuePreparer preparer = queuePreparerRef.get();
                if (preparer == null) {
                    throw new IllegalStateException("Cannot initiate playback because no QueuePreparer was supplied to this PlayerView.");
                } else {
                    log.debug("PlayerView.playPause weAre~~NOT~~PlayingOrPausedOnCurrentTrack - calling playerController.playTracks");
                    // Playback starts at the current queue index from playFromTime, truncated to
                    // int, with the stored rate and stat event.
                    int queueIndex = getCurrentQueueIndex();
                    playerController.playTracks(preparer.getTrackList(),
                                                    queueIndex, (int) playFromTime,
                                                    playbackRate, playStatEvent);
                }
            } else if (playerController.isPlaying()) {
                // we're currently playing this track so, just pause it
                log.debug("PlayerView.playPause weArePlayingOrPausedOnCurrentTrack - calling pause()");
                playerController.pause();
            } else {
                long currentTime = playerController.getCurrentPosition();
                // A position at or past the duration means the track ended, so the queue is
                // rebuilt and the controller is moved to index 0.
                if (currentTrack != null && currentTime >= currentTrack.getDuration()) {
                    // we're on this track but it's over, so start the queue over
                    log.debug("PlayerView.playPause weArePlayingOrPausedOnCurrentTrack - calling prepareQueue() & setCurrentTrack");
                    prepareQueue2();
                    playerController.setCurrentTrack(0, true, 0);
                    playerController.setPlaybackRate(playbackRate);
                    // Cleared so the finished start offset is not shown or reused later.
                    if (playFromTime > 0) {
                        playFromTime = 0;
                    }
                } else {
                    // otherwise we assume that we just need to resume the current track
                    if (playerController.isBuffering()) {
                        log.debug("PlayerView.playPause weArePlayingOrPausedOnCurrentTrack but are buffering - calling pause()");
                        playerController.stopBuffering();
                    } else {
                        log.debug("PlayerView.playPause weArePlayingOrPausedOnCurrentTrack - calling resume()");
                        playerController.resume();
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            BCLog.PLAYER_LOG.error("Unable to modify player queue in playPause: ", e.getMessage());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Seeking happens only on release, since onProgressChanged is empty. Progress is converted
     * back to milliseconds, e.g. 250 on a 200000 ms track gives 50000; if no allowed track is
     * loaded, the queue is rebuilt and the current index selected before seeking.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (currentTrack == null) return;

        double currentPosition = (seekBar.getProgress() / (double) 1000) * currentTrack.getDuration();

        Track playing = playerController.getCurrentTrack();
        boolean trackIsAllowed = playing != null && isTrackAllowed(playing);
        if ((playing != null) && trackIsAllowed) {
            playerController.seekTo((int) currentPosition);

        } else {
            try {
                prepareQueue2();
                playerController.selectTrack(getCurrentQueueIndex(), true);
                playerController.seekTo((int) currentPosition);

            } catch (IllegalStateException e) {
                BCLog.PLAYER_LOG.error("Unable to modify player queue in onStopTrackingTouch: ", e.getMessage());
            }
        }

        trackScrubTap();
    }

    /**
     * Throws IllegalStateException when no preparer was set or it has been collected; every caller
     * in this class wraps the call in a try block.
     */
    protected void prepareQueue2() {
        QueuePreparer preparer = queuePreparerRef.get();
        if (preparer == null) {
            throw new IllegalStateException("Cannot prepare the queue because no QueuePreparer was supplied and/or no Player was supplied to this PlayerView.");

        } else {
            Queue playQueue = playerController.getQueue();
            preparer.prepareQueue(playQueue);
        }
    }

    protected boolean hasPreviousTrack() {
        // Index 0 or -1 both mean there is no previous track.
        return (getCurrentQueueIndex() > 0);
    }

    protected void prevTrack() {
        Track currentTrack = getCurrentTrack();

        // check to see if we're more than 3 seconds in.  if we are, then we just want to seek to 0.
        if (hasPreviousTrack() && (playerController.getCurrentPosition() <= 3000)) {
            Track prevTrack = playerController.getPreviousTrack();
            boolean trackIsAllowed = prevTrack != null && isTrackAllowed(prevTrack);

            boolean hasCurrentTrack = hasCurrentTrack();
            int newTrackIndex = getCurrentQueueIndex() - 1;

            // for seekable tracks, the previous index comes from the track number at the current position
            if (currentTrack instanceof TrackWithExtras) {
                // The track number at the current position is treated as one-based, e.g. 3 gives
                // index 2; a number of -1 gives -2, which takes the seek-to-0 branch below.
                newTrackIndex = ((TrackWithExtras) currentTrack).getTrackNumber(playerController.getCurrentPosition()) - 1;
            }

            // determine if we already have this track loaded up in our player and just need to seek,
            // or if we need to reset our player queue
            if ((hasCurrentTrack && trackIsAllowed) || queuePreparerRef == null || queuePreparerRef.get() == null) {
                playerController.skipToPrevious();

            } else {
                // A negative target restarts the current track instead of selecting an index.
                if (newTrackIndex < 0) {
                    playerController.seekTo(0);
                } else {
                    try {
                        prepareQueue2();
                        playerController.selectTrack(newTrackIndex, true);

                    } catch (IllegalStateException e) {
                        BCLog.PLAYER_LOG.error("Unable to modify player queue in prevTrack: ", e.getMessage());
                    }
                }
            }
        } else {
            playerController.seekTo(0);
            return;
        }

    }

    protected void nextTrack() {
        Track currentTrack = getCurrentTrack();

        Track nextTrack = playerController.getNextTrack();
        boolean trackIsAllowed = nextTrack != null && isTrackAllowed(nextTrack);

        boolean hasCurrentTrack = hasCurrentTrack();
        // Default target is the next index; for tracks with extras, the track number at the
        // position is used directly as the next index, e.g. within track 2 it becomes index 2, and
        // -1 keeps the default.
        int newTrackIndex = getCurrentQueueIndex() + 1;

        // for seekable tracks, the next index comes from the track number at the current position
        if (currentTrack instanceof TrackWithExtras) {
            TrackWithExtras track = (TrackWithExtras)currentTrack;
            int trackNumber = track.getTrackNumber(playerController.getCurrentPosition());
            if (trackNumber != -1) {
                newTrackIndex = trackNumber;
            }
        }

        // determine if we already have this track loaded up in our player and just need to seek,
        // or if we need to reset our player queue
        if ((hasCurrentTrack && trackIsAllowed) || queuePreparerRef == null || queuePreparerRef.get() == null) {
            playerController.skipToNext();

        } else {
            try {
                prepareQueue2();
                playerController.selectTrack(newTrackIndex, true);

            } catch (IllegalStateException e) {
                BCLog.PLAYER_LOG.error("Unable to modify player queue in nextTrack: ", e.getMessage());
            }
        }
    }

    /**
     * Subclasses can return false to keep the last track displayed when the queue moves away from
     * an allowed track.
     */
    protected boolean shouldClearTrack() {
        return true;
    }

    public void setQueuePreparer(QueuePreparer preparer) {
        queuePreparerRef = new WeakReference<QueuePreparer>(preparer);
    }

    /**
     * With no filter set, or once it is collected, every track is allowed.
     */
    private boolean isTrackAllowed(Track t) {
        TrackFilter filter = trackFilterRef.get();
        return (filter == null) || filter.shouldTrackThisTrack(t);
    }

    public void setTrackFilter(TrackFilter filter) {
        trackFilterRef = new WeakReference<TrackFilter>(filter);
    }

    /**
     * Decides which controller tracks this view treats as its own.
     */
    public interface TrackFilter {
        boolean shouldTrackThisTrack(Track t);
    }

    /**
     * prepareQueue fills the controller's queue; getTrackList supplies the tracks passed to
     * playTracks.
     */
    public interface QueuePreparer {
        void prepareQueue(Queue playQueue);
        List<Track> getTrackList();
    }

    /**
     * The stat hooks are overridable so subclasses can record other events or none.
     */
    protected void trackPrevTap() {
        StatsController.getInstance().recordEvent("tap_play_control_prev_talrevia");

    }

    protected void trackPlayPauseTap() {
        StatsController.getInstance().recordEvent("tap_play_control_playpause_talrevia");

    }

    protected void trackNextTap() {
        StatsController.getInstance().recordEvent("tap_play_control_next_talrevia");

    }

    protected void trackScrubTap() {
        StatsController.getInstance().recordEvent("tap_play_control_scrub_talrevia");

    }

    protected void trackRateTap() {
        StatsController.getInstance().recordEvent("tap_play_control_rate_talrevia");

    }

    protected void trackSeekBackTap() {
        StatsController.getInstance().recordEvent("tap_play_control_seek_back_talrevia");

    }

    protected void trackSeekForwardTap() {
        StatsController.getInstance().recordEvent("tap_play_control_seek_forward_talrevia");

    }

    /**
     * Hook with no default behaviour; called with false when the queue moves to a disallowed track
     * or playback of a disallowed track changes state.
     */
    protected void onPlayingChanged(boolean isPlaying) {

    }

    /**
     * On press it posts itself; each run seeks by the offset and reposts after 200 ms while the
     * position still moves, and release or cancel removes the pending run. Weak references keep a
     * pending callback from holding the views alive.
     */
    private static class SeekHoldListener implements OnTouchListener, Runnable {

        private final int seekOffsetMs;

        private final WeakReference<PlayerView> playerViewRef;
        private final WeakReference<View> viewRef;
        private boolean tapRecorded;

        SeekHoldListener(View view, int seekOffsetMs, PlayerView playerView) {
            this.seekOffsetMs = seekOffsetMs;
            playerViewRef = new WeakReference<PlayerView>(playerView);
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            View viewRef = this.viewRef.get();
            PlayerView playerViewRef = this.playerViewRef.get();
            // Either view being collected stops the repeat without rescheduling.
            if (viewRef == null || playerViewRef == null) {
                return;
            }
            if (playerViewRef.getPlayerController() == null) {
                return;
            }
            PlaybackController playerController = PlaybackController.getInstance();
            if (playerViewRef.hasCurrentTrack()) {
                int currentTime = playerController.getCurrentPosition();
                int duration = playerController.getDuration();
                // At an end the clamp stops the loop, e.g. at 10000 ms with -15000 the first run
                // seeks to 0, and the next sees no change and does not repost.
                int newTime = Utils.clamp(currentTime + seekOffsetMs, 0, duration);
                if (newTime != currentTime) {
                    playerController.seekTo(newTime);
                    viewRef.postDelayed(this, 200);
                }
            }

            // One stat event per press; ACTION_DOWN resets the flag.
            if (!tapRecorded) {
                tapRecorded = true;
                if (seekOffsetMs > 0) {
                    playerViewRef.trackSeekForwardTap();
                } else {
                    playerViewRef.trackSeekBackTap();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View viewRef = this.viewRef.get();
            // Ignores touches on any view other than the one it was built for.
            if (viewRef == null || v != viewRef) {
                return false;
            }

            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                viewRef.setPressed(false);
                viewRef.removeCallbacks(this);
            }
            if (action == MotionEvent.ACTION_DOWN) {
                viewRef.setPressed(true);
                tapRecorded = false;
                viewRef.post(this);
            }
            // Consuming every event for its view means normal click handling does not run for
            // these buttons.
            return true;
        }
    }
}
