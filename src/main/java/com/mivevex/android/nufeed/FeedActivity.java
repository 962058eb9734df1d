/*
 * Hosts two feed lists in one portrait screen, the main feed and a suggested-fans feed, and treats
 * one as active according to getApp().feed().isFirstTimeFinished(). Both fragments publish scroll
 * events and a string notice through their observable. The activity subscribes in onAttachFragment
 * and onResume and unsubscribes in onPause. Scroll distances drive hiding and showing of the
 * action bar. An incoming intent with a track id scrolls the active feed to a matching story;
 * otherwise the saved scroll position is restored. Once the initial feed is done, the suggested
 * fragment is removed and the title switches to the music feed.
 */
package com.mivevex.android.nufeed;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.Player;
import com.mivevex.android.R;
import com.mivevex.android.controller.FeedController;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.NowPlaying;

import java.util.Observable;
import java.util.Observer;

public class FeedActivity extends BCActivity implements Observer {
    /**
     * Tags let onAttachFragment and hideSuggestedFeedFragment find the fragments again, including
     * ones the framework restored after the activity was recreated.
     */
    private static final String FEED_TAG = "Feed";
    private static final String SUGGESTED_FANS_TAG = "Suggested Fans";
    private FeedFragment mFeedFragment;
    private FeedFragment mSuggestedFeedFragment;
    /**
     * Running offset of the action bar, kept between -actionBarHeight and 0 once a bar exists. The
     * gap between -height and -height/2 keeps the bar from flickering on small scrolls.
     */
    private int mScrollPosForActionBarHide = 0;
    /**
     * True only while onNewIntent runs handleIntent, so scrollToFirstTrackStory can tell a repeat
     * intent from the launch intent.
     */
    private boolean mIntentWasFromSameActivity;
    private View mActionBar;
    private NowPlaying mNowPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.nu_feed_activity);
        getWindow().setBackgroundDrawable(null);

        // Fragments are added only on first creation. On recreation the fragment manager restores
        // them and onAttachFragment reassigns the fields, so adding them again would create
        // duplicates.
        if (savedInstanceState == null) {
            mFeedFragment = new FeedFragment();
            mSuggestedFeedFragment = new SuggestedFeedFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.feed_container, mFeedFragment, FEED_TAG);
            ft.add(R.id.suggested_fans_container, mSuggestedFeedFragment, SUGGESTED_FANS_TAG);
            ft.commit();
        }

        mActionBar = getApp().views().setupActionBar(this, R.layout.feed_action_bar);
        mActionBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field can still be null if no fragment with FEED_TAG has been attached.
                if (mFeedFragment != null) {
                    mFeedFragment.scrollToTop();
                }
            }
        });
        mNowPlaying = (NowPlaying) this.findViewById(R.id.nowplaying);
        setupActionBarTitle();

        Player.Playlist currentPlaylist = null;
        if (getApp().player() != null) {
            currentPlaylist = getApp().player().getPlaylist();
        }
        // With no playlist, or a playlist of type 'f' or 'e', the now-playing bar is hidden. The
        // currently active fragment is passed as the source so that hideNowPlaying's active-source
        // check passes.
        if (currentPlaylist == null || currentPlaylist.playlistType == 'f' ||
            currentPlaylist.playlistType == 'e') {
            hideNowPlaying(getApp().feed().isFirstTimeFinished() ? mFeedFragment : mSuggestedFeedFragment);
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFeedFragment != null) {
            // java.util.Observable ignores an observer that is already registered, so registering
            // again after onAttachFragment does not cause duplicate callbacks.
            mFeedFragment.observable.addObserver(this);
        }
        if (mSuggestedFeedFragment != null){
            mSuggestedFeedFragment.observable.addObserver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFeedFragment != null) {
            // Unsubscribing while paused stops scroll events from moving the action bar of an
            // activity that is not in front.
            mFeedFragment.observable.deleteObserver(this);
        }
        if (mSuggestedFeedFragment != null){
            mSuggestedFeedFragment.observable.deleteObserver(this);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        if (BCLog.on()) {
            BCLog.i("FeedActivity.onNewIntent()");
        }
        // The flag is set only for the duration of this call and cleared straight after, so later
        // handleIntent calls see false.
        mIntentWasFromSameActivity = true;
        handleIntent(intent);
        mIntentWasFromSameActivity = false;
    }

    private void handleIntent(Intent intent) {
        if (BCLog.on()) {
            BCLog.d(getClass().getSimpleName() + ".handleIntent() entered");
        }

        if (intent == null) {
            if (BCLog.on()) {
                BCLog.d(getClass().getSimpleName() + ".handleIntent() exited");
            }
            return;
        }

        // The suggested feed is the one scrolled until the first-time flow is finished.
        FeedFragment feedToScroll = mFeedFragment;
        if (!getApp().feed().isFirstTimeFinished()) {
            feedToScroll = mSuggestedFeedFragment;
        }


        String trackIdString = intent.getStringExtra(FeedController.FEED_INTENT_TRACKID);
        if (BCLog.on()) {
            BCLog.d(getClass().getSimpleName() + ".handleIntent() feedToScroll = " +
                    feedToScroll.getClass().getSimpleName() + ", trackIdString = " + trackIdString);
        }

        if (trackIdString != null) {
            // The id must be a decimal string, or parseLong throws. The playlist-type extra must
            // be present and non-empty whenever a track id is sent.
            long trackId = Long.parseLong(trackIdString, 10);
            char playlistType = intent.getStringExtra(FeedController.FEED_INTENT_PLAYLIST_TYPE)
                    .charAt(0);
            // Only the track id is filled in; every other field is empty, zero or null.
            Player.Track t = new Player.Track(trackId, "", "", 0, 0, 0.0f, 0, "", 0, null);

            // Type 'f' scrolls to the first track story, 'e' to the first fan story; any other
            // type does no scrolling but still schedules the hide below.
            if (playlistType == 'f') {
                if (BCLog.on()) {
                    BCLog.d(getClass().getSimpleName() + 
                            ".handleIntent() scrolling to first Track Story");
                }
                feedToScroll.scrollToFirstTrackStory(t, mIntentWasFromSameActivity);
            } else if (playlistType == 'e') {
                if (BCLog.on()) {
                    BCLog.d(getClass().getSimpleName() + 
                            ".handleIntent() scrolling to first Fan Story");
                }
                feedToScroll.scrollToFirstFanStory(t);
            }

            // After 200 ms, and on the now-playing view's UI thread, the action bar and the
            // now-playing bar are hidden once the scroll has been requested.
            mNowPlaying.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getActionBar().isShowing()) {
                        getActionBar().hide();
                    }
                    hideNowPlaying(getApp().feed().isFirstTimeFinished() ? mFeedFragment :
                        mSuggestedFeedFragment);
                }
            }, 200L);
        }
        else {
            // Without a track id, the feed returns to the saved item index and pixel offset from
            // the feed controller.
            feedToScroll.setSelectionFromTop(getApp().feed().getResumeScrollItemIndex(),
                    getApp().feed().getResumeScrollPosition());
        }
        if (BCLog.on()) {
            BCLog.d(getClass().getSimpleName() + ".handleIntent() exited");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs both for fragments added in onCreate and for restored ones, so the fields and
        // observers stay tied to the live instances.
        if (FEED_TAG.equals(fragment.getTag())) {
            mFeedFragment = (FeedFragment) fragment;
            mFeedFragment.observable.addObserver(this);
        } else if (SUGGESTED_FANS_TAG.equals(fragment.getTag())) {
            mSuggestedFeedFragment = (FeedFragment) fragment;
            mSuggestedFeedFragment.observable.addObserver(this);
            // When the first-time flow is already finished, the suggested feed is dropped
            // immediately. fromAction false keeps playback running. The view event recorded tells
            // which mode the screen opened in.
            if (getApp().feed().isFirstTimeFinished()) {
                hideSuggestedFeedFragment(false);
                getApp().stats().recordEvent("feed_full_view");
            } else {
                getApp().stats().recordEvent("feed_initial_view");
            }
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.artist_compose_message) {
            getApp().views().showArtistMessageComposer(this);
            result = true;
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu with the compose item is only inflated when isBandWithSubscription is
        // true.
        if (getApp().subscriptions().isBandWithSubscription()) {
            getMenuInflater().inflate(R.menu.feed_options, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void setupActionBarTitle() {
        View v = mActionBar.findViewById(R.id.music_feed_action_bar_title);
        if (v instanceof TextView) {
            ((TextView)v).setText(getApp().feed().isFirstTimeFinished() ? 
                    R.string.action_bar_music_feed : R.string.action_bar_suggested_fans);
        }
    }

    public void showNowPlaying(FeedFragment source) {
        // Acts only when the source is the active fragment. For example, if isFirstTimeFinished is
        // true, a SuggestedFeedFragment source fails both clauses and is ignored, while a plain
        // FeedFragment passes the second clause.
        if (source instanceof SuggestedFeedFragment && !getApp().feed().isFirstTimeFinished() || 
            !(source instanceof SuggestedFeedFragment) && getApp().feed().isFirstTimeFinished()) {
            mNowPlaying.setAlwaysHidden(false);
            triggerNowPlayingVisibilityChange();
        }
    }

    public void hideNowPlaying(FeedFragment source) {
        if (source instanceof SuggestedFeedFragment && !getApp().feed().isFirstTimeFinished() || 
            !(source instanceof SuggestedFeedFragment) && getApp().feed().isFirstTimeFinished()) {
            mNowPlaying.setAlwaysHidden(true);
            triggerNowPlayingVisibilityChange();
        }
    }

    private void triggerNowPlayingVisibilityChange() {
        if (mFeedFragment != null) {
            // Only the main feed is told about the new visibility; the suggested feed gets no
            // notice.
            mFeedFragment.handleNowPlayingVisibilityChange(mNowPlaying.getVisibility());
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FeedFragment.FeedScrollEvent) {
            FeedFragment.FeedScrollEvent fse = (FeedFragment.FeedScrollEvent)data;
            showHideActionBar(fse);
        }
        // This string notice from the suggested feed triggers its removal with fromAction true,
        // which may also stop playback.
        if (data == "initial feed is done") {
            // Hide suggested fans feed.
            hideSuggestedFeedFragment(true);
        }
    }

    private void hideSuggestedFeedFragment(boolean fromAction) {
        // Unsubscribe before removal so the detached fragment cannot send further events here.
        mSuggestedFeedFragment.observable.deleteObserver(this);
        // Playback is stopped only when the removal comes from the notice and a type 'e' playlist
        // is playing.
        if (fromAction && getApp().player().isPlaying() && getApp().player().getPlaylist().playlistType == 'e') {
            getApp().player().stop(true);
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(getFragmentManager().findFragmentByTag(SUGGESTED_FANS_TAG));
        ft.commit();
        setupActionBarTitle();
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    protected void showHideActionBar(FeedFragment.FeedScrollEvent event) {
        // A zero step changes nothing, so the method returns before resolving theme attributes.
        int distance = event.stepDistance;
        if (distance == 0) {
            return;
        }

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar height to pixels. If the attribute does not resolve, the
        // height stays 0 and the hide threshold collapses to 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                    .getDisplayMetrics());
        }
        int newTop = mScrollPosForActionBarHide + distance;
        ActionBar bar = getActionBar();
        if (bar == null) {
            // Without an action bar the offset still accumulates, but it is not clamped.
            mScrollPosForActionBarHide = newTop;
            return;
        }
        // Example with height 96: from 0, a step of -60 gives -60 and no change. A further -50
        // gives -110, which is clamped to -96 and hides the bar. Then +40 gives -56, which is not
        // above -48, so the bar stays hidden. A +10 gives -46 and the bar is shown again.
        if (newTop < -actionBarHeight) {
            newTop = -actionBarHeight;
            // hide it
            if (bar.isShowing()) {
                bar.hide();
                mFeedFragment.slideNewStoriesUp();
            }
        } else if (newTop > -actionBarHeight / 2) {
            if (newTop > 0) {
                newTop = 0;
            }
            // show it
            if (!bar.isShowing()) {
                bar.show();
                mFeedFragment.slideNewStoriesDown();
            }
        }
        mScrollPosForActionBarHide = newTop;
    }
}
