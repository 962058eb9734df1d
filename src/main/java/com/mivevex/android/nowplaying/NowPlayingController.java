package com.mivevex.android.nowplaying;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.mivevex.android.nowplaying.widget.NowPlayingView;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.root.RootActivity;

import java.lang.ref.WeakReference;

/**
 * Holds only weak references to the now-playing bar and the switcher button, so this controller
 * never keeps them alive. The strategy is kept here so a view registered later still receives it.
 */
public class NowPlayingController {

    private boolean mHasCurrentTrack;
    private NowPlayingNavigationStrategy mCurrentStrategy;
    /**
     * Starts as a reference to null, so get() returns null before anything is registered.
     */
    private WeakReference<NowPlayingView> mNowPlayingBar = new WeakReference<>(null);
    private WeakReference<SwitcherButton> mNowPlayingSwitcherButton = new WeakReference<>(null);


    /**
     * Stores the navigation strategy and supplies it to the registered {@link NowPlayingView}, if any.
     *
     * @param strategy        the new strategy, may be null
     */
    public void setNavigationStrategy(@Nullable NowPlayingNavigationStrategy strategy) {
        mCurrentStrategy = strategy;
        NowPlayingView view = mNowPlayingBar.get();
        if (view != null) {
            view.setNavigationStrategy(mCurrentStrategy);
        }
    }

    /**
     * Can be called to ensure the {@link NowPlayingView} automatically conforms to the most recent strategy.
     */
    public void checkStrategy() {
        NowPlayingView view = mNowPlayingBar.get();
        if (view != null) {
            view.activateNavigationStrategy();
        }
    }

    void nowPlayingSwitcherClicked() {
        NowPlayingView view = mNowPlayingBar.get();

        // Toggles only after setHasCurrentTrack(true) and while a view is registered. Otherwise
        // the click is ignored.
        boolean readyForSwitching = (view != null) && mHasCurrentTrack;
        if (readyForSwitching) {
            view.toggleShow();
        }
    }

    /**
     * Register the {@link NowPlayingView} and hand it the current navigation strategy. Registering the view that is
     * already registered does nothing.
     */
    public void registerNowPlayingView(NowPlayingView nowPlayingView) {
        NowPlayingView existing = mNowPlayingBar.get();
        // Compares identity, so registering the same instance again does not re-apply the
        // strategy.
        boolean hostMatchFound = existing == nowPlayingView;
        if (!hostMatchFound) {
            mNowPlayingBar = new WeakReference<>(nowPlayingView);
            nowPlayingView.setNavigationStrategy(mCurrentStrategy);
        }
    }

    /**
     * Un-Register the {@link NowPlayingView}.
     */
    public void unregisterNowPlayingView() {
        mNowPlayingBar = new WeakReference<>(null);
    }

    /**
     * Replaces any previously registered button without comparing it to the old one.
     */
    public void registerNowPlayingSwitcherButton(SwitcherButton switcherButton) {
        mNowPlayingSwitcherButton = new WeakReference<>(switcherButton);
    }

    @Nullable
    public SwitcherButton getNowPlayingSwitcherButton() {
        return mNowPlayingSwitcherButton.get();
    }

    /**
     * The screens reach the registered panel as the class that the root screen holds.
     */
    @Nullable
    public com.mivevex.android.nowplaying.NowPlayingView getNowPlayingView() {
        NowPlayingView view = mNowPlayingBar.get();
        return view instanceof com.mivevex.android.nowplaying.NowPlayingView ? (com.mivevex.android.nowplaying.NowPlayingView) view : null;
    }

    public void findTrack(Context context, FindableTrack track) {
        Intent trackLocator = new Intent(context, RootActivity.class);
        trackLocator.setAction(Intent.ACTION_VIEW);
        int stackId = track.getPreferredStackId();
        // The track's extras are added after this one, so they overwrite this value if they use
        // the same key.
        trackLocator.putExtra("RootActivityStackID", stackId);
        trackLocator.putExtras(track.getTrackLocatorIntentExtras());
        context.startActivity(trackLocator);
        // The bar is hidden after the activity is started.
        NowPlayingView view = mNowPlayingBar.get();
        if (view != null) {
            view.hide();
        }
    }

    public void setHasCurrentTrack(boolean hasCurrentTrack) {
        mHasCurrentTrack = hasCurrentTrack;
    }

}
