/*
 * Shows the player's current track as a bar that slides up from below when a track is playing or
 * paused, and slides down and collapses when there is none. After inflation, init finds the child
 * views, subscribes to PlayerStateNotifier and runs update(), which every state or track
 * notification also reaches through the main looper. update() keeps a tag built from track ID and
 * player state so it only refreshes when one of them changes or the bar must be shown. Window
 * visibility changes add or remove the observer and the click listener, and a click opens the
 * track's origin and then notifies observers of the public observable.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.util.Utils;
import com.mivevex.common.eventing.WeakObservable;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.Observable;
import java.util.Observer;

public class NowPlaying extends LinearLayout implements Observer {

    /**
     * Payload passed to observers of observable on a click, carrying the track that was current
     * when the bar was tapped.
     */
    public static class NowPlayingClickEvent {
        public TrackInfo track;
        public NowPlayingClickEvent(TrackInfo track){
            this.track = track;
        }
    }

    /**
     * Receives a NowPlayingClickEvent for each click that finds a current track, whether or not
     * the origin was opened.
     */
    public WeakObservable observable = new WeakObservable();

    PlayerController player;

    PlayPauseView dingusV;
    TextView labelV;
    TextView titleV;
    TextView artistV;
    CachedImageView imageV;

    /**
     * Flips as soon as a slide starts, so it holds the target state of the bar rather than what is
     * drawn mid-animation.
     */
    boolean visible;

    /**
     * Once true, update shows the bar for any current track even if the player is neither playing
     * nor paused.
     */
    boolean everShown; // set once the view has displayed a track

    /**
     * Kept so a new slide can cancel one still running and the two translations don't fight.
     */
    ViewPropertyAnimator transitionAnimation;

    private ShouldUseIntentCallback mShouldUseIntentCallback;

    /**
     * While true, update slides a visible bar out and skips refreshing content and tags.
     */
    private boolean mAlwaysHidden = false;

    public NowPlaying(Context context) {
        super(context);
    }

    public NowPlaying(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see View#onFinishInflate()
     */
    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        init();
    }

    /**
     * If this is set to true, it will stay hidden even when a track is playing or paused, until set to false.
     */
    public void setAlwaysHidden(boolean alwaysHidden) {
        mAlwaysHidden = alwaysHidden;
        // Applies the flag at once: true slides a shown bar down, false lets this call bring the
        // current track back on screen.
        update();
    }

    /**
     * Must run after inflation because children are found by ID; a missing child or one of the
     * wrong type leaves its field null, and update skips it.
     */
    public void init(){
        View v = findViewById(R.id.nowplaying_dingus);
        if(v instanceof PlayPauseView) dingusV = (PlayPauseView)v;
        v = findViewById(R.id.nowplaying_label);
        if(v instanceof TextView) labelV = (TextView)v;
        v = findViewById(R.id.nowplaying_title);
        if(v instanceof TextView) titleV = (TextView)v;
        v = findViewById(R.id.nowplaying_artist);
        if(v instanceof TextView) artistV = (TextView)v;
        v = findViewById(R.id.nowplaying_art);
        if(v instanceof CachedImageView) imageV = (CachedImageView)v;

        player = PlayerController.getInstance();
        PlayerStateNotifier.getInstance().observable.addObserver(this);

        // Seeds visible from the inflated visibility so the first update knows whether it has to
        // slide the bar in.
        visible = (getVisibility() == View.VISIBLE);
        update();
    }

    /**
     * @see View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        // The player is observed only while the window is visible; hiding drops the observer and
        // the click listener.
        switch(visibility){
            case View.VISIBLE:
                if(player != null) PlayerStateNotifier.getInstance().observable.addObserver(this);
                setOnClickListener(showWhatsPlaying);
                update();
                break;
            case View.INVISIBLE:
            case View.GONE:
                if(player != null) PlayerStateNotifier.getInstance().observable.deleteObserver(this);
                setOnClickListener(null);
                update();
                break;
        }
    }

    @Override
    public void update(Observable observable, final Object data){
        // Notifications may arrive off the main thread, so the refresh is posted to the main
        // looper. Events other than state and track changes are ignored.
        if(data == PlayerStateNotifier.NotificationType.STATE_CHANGED || data == PlayerStateNotifier.NotificationType.TRACK_CHANGED){
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new Runnable() {
                @Override
                public void run() {
                    NowPlaying.this.update();
                }
            });
        }
    }

    /**
     * Shows the player's current track.
     */
    public void update(){
        TrackInfo t = null;
        if(player != null) t = player.getCurrentTrack();
        if(t == null){

            if (visible) { // transition away (if we're currently shown)
                // Slides down by its own height, so the bar ends just below the spot it occupied.
                int h1 = getHeight();
                if (transitionAnimation != null) transitionAnimation.cancel();
                transitionAnimation = animate().translationY(h1);
                visible = false;
                // Clearing the texts, resetting the art and setting GONE happen only in this end
                // action, which is attached on Jelly Bean and later.
                if (Utils.apiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) transitionAnimation.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (titleV != null) titleV.setText("");
                        if (artistV != null) artistV.setText("");
                        if (imageV != null) imageV.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blank_art));
                        setVisibility(View.GONE);
                        // Translation is reset after hiding so the next slide-in starts from a
                        // known offset.
                        setTranslationY(0);
                    }
                });
            }

        }else{
            boolean needSetup = !visible; // the view has to be brought on screen

            // never shown yet and the player is neither playing nor paused: stay hidden
            if (needSetup && !everShown && player != null && !player.isPlaying() && player.getState() != PlayerTrackFactory.PlayerState.PAUSED) {
                return;
            }

            // Jumps to offset 0, then slides down over 150 ms; visibility stays as it is and the
            // content and tag are kept.
            if (mAlwaysHidden && visible) {
                int target = getHeight();
                setTranslationY(0);
                transitionAnimation = animate().setDuration(150).translationY(target);
                visible = false;
            }

            if (!mAlwaysHidden) {

                everShown = true;

                Object tag = getTag();
                // For track 42 while playing the tag reads "42 PLAYING"; an equal tag means the
                // same track and state, so nothing is rebuilt unless the bar must be brought on
                // screen.
                if (!needSetup && tag != null && tag.equals(t.getTrackID() + " " + player.getState())) {
                    // haven't changed state or track -- do nothing
                } else {
                    setTag(t.getTrackID() + " " + player.getState());
                    String talreviaID;
                    // Album ID null or -1 means no album: album 7 gives "a7", otherwise track 42
                    // gives "t42". It is stored under its own tag key so it doesn't overwrite the
                    // state tag.
                    if (t.getAlbumID() != null && t.getAlbumID() != -1) {
                        // if this track has an album ID, the ID for this talrevia should be an 'a'.
                        talreviaID = "a" + t.getAlbumID();
                    } else {
                        talreviaID = "t" + t.getTrackID();
                    }
                    setTag(R.id.item_tag_talrevia_id, talreviaID);
                    // Any state other than playing shows the paused icon and label.
                    if (dingusV != null) dingusV.setState(player.isPlaying() ? PlayPauseView.STATE_PLAYING : PlayPauseView.STATE_PAUSED);
                    if (labelV != null) labelV.setText(getResources().getString(player.isPlaying() ? R.string.nowplaying_label_playing : R.string.nowplaying_label_paused));
                    if (titleV != null) titleV.setText(t.getTitle());
                    if (artistV != null) artistV.setText(getContext().getString(R.string.util_talrevia_by) + " " + t.getArtist());
                    // Art is only replaced when the track has an art ID; otherwise the previous
                    // image stays.
                    if (imageV != null && t.getArtID() != null) {
                        imageV.setImageCache("ephemeral_art");
                        imageV.setThumbSize(100);
                        imageV.setImageId(t.getArtID());
                    }

                    // Starts one full height down and animates to 0 to slide up; if the view has
                    // not been laid out yet, getHeight is 0 and the bar simply appears.
                    if (needSetup) {
                        setVisibility(View.VISIBLE);
                        visible = true;
                        if (transitionAnimation != null) transitionAnimation.cancel();
                        int h1 = getHeight();
                        setTranslationY(h1);
                        transitionAnimation = animate().translationY(0);
                    }
                }
            }
        }
    }

    /**
     * Installed only while the window is visible, so clicks while hidden do nothing.
     */
    protected View.OnClickListener showWhatsPlaying = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            TrackInfo t = player != null ? player.getCurrentTrack() : null;
            if (t != null) {
                // A fan's collection plays as playlist 'z' with the fan's id; else the track's talrevia.
                char playlistType = t.isFanProfile() ? 'z' : t.getTalreviaType().charAt(0);
                long playlistID = t.isFanProfile() ? t.getFanProfileMetadata().getFanID() : t.getTalreviaID();
                // With no callback the origin is always opened; the callback receives the same
                // playlist type and ID computed above.
                if (mShouldUseIntentCallback == null
                        || mShouldUseIntentCallback.shouldUseIntent(playlistType, playlistID, t)) {
                    // Without metadata nothing is opened, but observers are still notified below.
                    if (t.getMetadata() != null)
                    TellaTo.getInstance().openTrackOrigin(t, t.getMetadata());
                }
                observable.notifyObservers(new NowPlayingClickEvent(t));
            }
        }
    };

    /**
     * If {@link com.mivevex.android.widget.NowPlaying.ShouldUseIntentCallback#shouldUseIntent(char, long, TrackInfo)}
     * returns false, a click won't show what's playing.
     */
    public void setShouldUseIntentCallback(ShouldUseIntentCallback callback) {
        mShouldUseIntentCallback = callback;
    }

    public boolean isAlwaysHidden() {
        return mAlwaysHidden;
    }

    /**
     * Lets the host decide per click whether the bar should open the track's origin itself.
     */
    public interface ShouldUseIntentCallback {
        boolean shouldUseIntent(char playlistType, long playlistID, TrackInfo track);
    }

}
