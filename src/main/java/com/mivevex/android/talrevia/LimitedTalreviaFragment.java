/*
 * Shows one talrevia on a list screen, loaded from a VIEW intent's extras. onCreateView and
 * onActivityCreated pick a bundle (saved state first, then arguments) and wrap it in an intent.
 * applyIntent asks the talreviaInfo controller for a promise, and setTalrevia then fills the
 * adapter, prefetches band and collected-by data, precaches art, reveals the list and sets the
 * header. While resumed, the fragment acts as the now-playing navigation strategy, runs a matching
 * pending static runnable, and slides an art icon into the action bar once the list scrolls past
 * its first item. IntentBuilder writes the extras onto a RootActivity intent, and
 * PushNotificationHandlerImpl schedules such an intent for a new-release push.
 */
package com.mivevex.android.talrevia;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.google.android.material.appbar.AppBarLayout;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.NavController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.util.DoneAnimatorListener;
import com.mivevex.android.shared.widget.recyclerview.TopSmoothScroller;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.model.UnownedTalreviaTrack;
import com.mivevex.android.talrevia.widget.TalreviaTitleView;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

public class LimitedTalreviaFragment extends BCFragment implements NowPlayingNavigationStrategy {

    private static final BCLog log = BCLog.uiLog;
    /**
     * One pending runnable shared by all instances. It is cleared only after it runs, so one meant
     * for another talrevia stays pending until a matching fragment resumes or a new one replaces
     * it.
     */
    private static OnResumeRunnable sOnResumeRunnable;

    /**
     * IntentBuilder.build writes these keys, in this form, as extras on the intent it builds.
     */
    public static final String ARG_BAND_ID = "bandID";
    public static final String ARG_TALREVIA_TYPE = "talreviaType";
    public static final String ARG_TALREVIA_ID = "talreviaID";
    public static final String ARG_FROM_DISCOVER = "fromDiscover"; // boolean: whether intent was built using a DiscoverSpec
    public static final String ARG_DISCOVER_SPEC = "discover_spec"; // string: key result of DiscoverSpec.toKey()

    /**
     * Pairs a deferred action with the band, type and id of the talrevia it belongs to, so
     * onResume can match it against the loaded talrevia before running it.
     */
    public static abstract class OnResumeRunnable {
        private final long mBandId;
        private final char mTalreviaType;
        private final long mTalreviaId;

        public OnResumeRunnable(long bandId, char talreviaType, long talreviaId) {
            mBandId = bandId;
            mTalreviaType = talreviaType;
            mTalreviaId = talreviaId;
        }

        /**
         * Verifies this OnResumeRunnable is still valid for TalreviaInfo deets,
         * i.e. that it was set for the same band, talrevia type and talrevia id.
         * This keeps a runnable meant for one talrevia from running while
         * another talrevia is displayed.
         *
         * @param deets can be null to handily avoid another if statement
         */
        public boolean isValidFor(@Nullable TalreviaInfo deets) {
            return (deets != null)
                    && (deets.getBandId() == mBandId)
                    && (deets.getTalreviaType() == mTalreviaType)
                    && (deets.getTalreviaId() == mTalreviaId);
        }

        /**
         * onResume passes the fragment's context. The method is package-private, so only
         * subclasses in this package can implement it.
         */
        abstract void run(Context context);
    }

    /**
     * The three ids are fixed at create. The setters return this for chaining, and build turns the
     * collected values into extras on an ACTION_VIEW intent aimed at RootActivity.
     */
    public static class IntentBuilder {
        private final long mBandId;
        private final char mItemType;
        private final long mItemId;
        private boolean mFromDiscover;
        private int mNavStackId;
        private DiscoverSpec mDiscoverSpec;
        private String mReferrer;

        private IntentBuilder(long bandId, char itemType, long itemId) {
            mBandId = bandId;
            mItemType = itemType;
            mItemId = itemId;
            mFromDiscover = false;
            // -1 stands for no stack chosen, and build still writes it under RootActivityStackID.
            mNavStackId = -1;
        }

        public static IntentBuilder create(long bandId, char itemType, long itemId) {
            return new IntentBuilder(bandId, itemType, itemId);
        }

        public IntentBuilder setNavStackId(int navStackId) {
            mNavStackId = navStackId;
            return this;
        }

        public IntentBuilder setDiscoverSpec(@Nullable DiscoverSpec spec) {
            // The flag is derived from the spec, so passing null clears both. For example,
            // setDiscoverSpec(spec) followed by setDiscoverSpec(null) yields ARG_FROM_DISCOVER
            // false and no spec key.
            mFromDiscover = (spec != null);
            mDiscoverSpec = spec;
            return this;
        }

        public IntentBuilder setReferrer(@Nullable String referrerFrom) {
            mReferrer = referrerFrom;
            return this;
        }

        public @NonNull Intent build(@NonNull Context context) {
            Intent result = new Intent(context, RootActivity.class);
            result.setAction(Intent.ACTION_VIEW);
            result.putExtra(NavController.DATATYPE_KEY, "talrevia_preview");
            result.putExtra("RootActivityStackID", mNavStackId);
            result.putExtra(LimitedTalreviaFragment.ARG_BAND_ID, mBandId);
            result.putExtra(LimitedTalreviaFragment.ARG_TALREVIA_TYPE, mItemType);
            result.putExtra(LimitedTalreviaFragment.ARG_TALREVIA_ID, mItemId);
            // ARG_FROM_DISCOVER is always written, even as false, while ARG_DISCOVER_SPEC appears
            // only when a spec was set.
            result.putExtra(LimitedTalreviaFragment.ARG_FROM_DISCOVER, mFromDiscover);
            if (mDiscoverSpec != null && mFromDiscover) {
                result.putExtra(LimitedTalreviaFragment.ARG_DISCOVER_SPEC, mDiscoverSpec.toKey());
            }
            // A null or empty referrer leaves out the referrer_from extra entirely.
            if (!TextUtils.isEmpty(mReferrer)) {
                result.putExtra("referrer_from", mReferrer);
            }
            return result;
        }
    }

    /**
     * Null until onActivityCreated, and applyIntent refuses to load anything while it is null.
     */
    @Nullable PlayerApplication mApp;
    RecyclerView mRecyclerView;
    LimitedTalreviaRecyclerAdapter mAdapter;
    /**
     * Copied from the loaded talrevia by setActionBarTalrevia. While it is null, the scroll
     * listener keeps the action bar icon hidden.
     */
    Long mActionBarArtID;

    /**
     * The talrevia last passed to setTalrevia, null until a promise delivers one. Share, the
     * navigation strategy and the pending runnable all do nothing or fall back while it is null.
     */
    private TalreviaInfo mDeets;
    private DiscoverSpec mDiscoverSpec;
    /**
     * Extras that describe what to show. They start as saved state or arguments, are replaced by
     * the intent's extras in applyIntent, are merged with new args in updateArguments, and are
     * written out in onSaveInstanceState.
     */
    private Bundle mInstanceState;
    private View progressView;

    public LimitedTalreviaFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.limited_talrevia_fragment, container, false);
        progressView = view.findViewById(R.id.progress);
        // Saved state takes priority, and the arguments are used only when the fragment is created
        // fresh.
        mInstanceState = savedInstanceState;
        if (mInstanceState == null) {
            mInstanceState = getArguments();
            if (mInstanceState != null) {
                log.d("LimitedTalreviaFragment.onCreateView: no instanceState, but have arguments");
            } else {
                log.d("LimitedTalreviaFragment.onCreateView: no instanceState, and no arguments");
            }
        } else {
            log.d("LimitedTalreviaFragment.onCreateView: using savedInstanceState");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Arguments go in first and mInstanceState second, so for any key present in both, the
        // later putAll overwrites the value and mInstanceState wins.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }
        if (mInstanceState != null) {
            outState.putAll(mInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before applyIntent runs, because applyIntent returns early while mApp is null. The
        // cast requires the application to be a PlayerApplication.
        mApp = (PlayerApplication) getActivity().getApplication();

        if (savedInstanceState != null) {
            log.d("LimitedTalreviaFragment.onActivityCreated - received savedInstanceState");
            mInstanceState = savedInstanceState;
        }

        // Wrapping the bundle in an ACTION_VIEW intent sends restored state and fresh arguments
        // through the same applyIntent path as a real intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mInstanceState != null) {
            log.d("LimitedTalreviaFragment.onActivityCreated - loading from mInstanceState");
            intent.putExtras(mInstanceState);
        } else {
            log.d("LimitedTalreviaFragment.onActivityCreated - loading from activity intent");
            intent.putExtras(getArguments());
        }
        applyIntent(intent);
    }

    /**
     * Sets a one-shot runnable that is run on the next resume if it is valid for the displayed talrevia.
     */
    public static void setOnResumeRunnable(OnResumeRunnable r) {
        // Overwrites any earlier pending runnable, so only the most recent one is kept.
        sOnResumeRunnable = r;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until applyIntent has created it.
        if (this.mAdapter != null) {
            this.mAdapter.onResume();
        }
        // Registered on every resume, so while this fragment is in front,
        // getNowPlayingNavigationStrategy answers for it.
        Controllers.nowPlaying().setNavigationStrategy(this);
        Controllers.talreviaInfo().setNagDialogContext(this);

        // if there is a pending runnable for this fragment (and valid for the content being display) run it
        if (sOnResumeRunnable != null && mDeets != null && sOnResumeRunnable.isValidFor(mDeets)) {
            sOnResumeRunnable.run(getContext());
            sOnResumeRunnable = null;
        }

        // force an initial scroll to set the state.
        if (mRecyclerView != null) {
            // Added here and removed in onPause, so the listener only reacts while resumed.
            mRecyclerView.addOnScrollListener(scrollListener);
            if (mDeets != null) {
                // 0 is RecyclerView.SCROLL_STATE_IDLE. This syncs the action bar icon with the
                // current scroll position without waiting for the user to scroll.
                scrollListener.onScrollStateChanged(mRecyclerView, 0);
            }
        }

        applyStatusBarInsetsToAppBar();

        View view = getView();
        if (view != null) {
            // The title is cleared because the header view shows the talrevia's title. The
            // fragment's toolbar becomes the action bar on every resume.
            getBCActivity().setTitle("");
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            getBCActivity().setSupportActionBar(toolbar);
            setHasOptionsMenu(true);
            getBCActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.mAdapter != null) {
            this.mAdapter.onPause();
        }
        if (mRecyclerView != null) {
            this.mRecyclerView.removeOnScrollListener(this.scrollListener);
        }
    }

    private void applyStatusBarInsetsToAppBar() {
        View view = getView();
        if (view != null) {
            AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
            int statusBarHeight = WindowUtils.getStatusBarHeight(getContext());
            // Sets the top padding to the status bar height rather than adding to it, so repeated
            // resumes do not stack padding. The other three paddings are kept.
            appbar.setPadding(appbar.getPaddingLeft(), statusBarHeight, appbar.getPaddingRight(), appbar.getPaddingBottom());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item counts as consumed even when mDeets is null and nothing is started.
        boolean consumed = true;
        if (item.getItemId() == R.id.action_share) {
            if (mDeets != null) {
                startActivity(Controllers.views().shareIntent(mDeets.getUrl(),
                        getString(R.string.share_description,
                                mDeets.getTitle(),
                                mDeets.getTalreviaArtist())));
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Loads the talrevia described by a VIEW intent.
     */
    public void applyIntent(Intent intent) {
        // A null intent or an intent with another action is ignored without logging.
        if ((intent == null) || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        if (mApp == null) {
            log.w("LimitedTalreviaFragment.applyIntent called too early - not set up");
            return;
        }

        // The extras are copied into a fresh bundle, replacing the old state, so a later save
        // restores this talrevia.
        mInstanceState = new Bundle();
        mInstanceState.putAll(intent.getExtras());

        log.d("LimitedTalreviaFragment.applyIntent");
        final Promise<TalreviaInfo> promise = Controllers.talreviaInfo().intentTalreviaInfo(intent);
        final DiscoverSpec spec = Controllers.discover().intentDiscoverSpec(intent);

        // With no promise, nothing is reset, and the previously shown talrevia stays on screen.
        if (promise == null) {
            return;
        }

        // Without a view the extras are kept but no load starts, and the promise is dropped.
        View view = getView();
        if (view != null) {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.talrevia_view);
            // Each call builds a new layout manager and adapter, so a second applyIntent resets
            // the list before the new data arrives.
            mRecyclerView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            mRecyclerView.setItemAnimator(null);

            TalreviaTitleView headerView = (TalreviaTitleView) view.findViewById(R.id.title_view);
            headerView.setRecyclerView(mRecyclerView);

            if (mRecyclerView != null) {
                this.mAdapter = new LimitedTalreviaRecyclerAdapter(mApp);
                mRecyclerView.setAdapter(this.mAdapter);
                // The list stays hidden and the spinner stays shown until setTalrevia finishes. If
                // the promise yields null, the spinner is never hidden.
                mRecyclerView.setVisibility(View.GONE);
            }

            progressView.setVisibility(View.VISIBLE);

            // A null result is dropped here, so setTalrevia only ever sees a loaded talrevia.
            promise.done(new Promise.MainThreadDoneListener<TalreviaInfo>() {
                @Override
                public void onPromiseDoneMain(TalreviaInfo deets) {
                    if (deets != null) {
                        setTalrevia(deets, spec);
                    }
                }
            });
        }
    }


    /**
     * Must run after applyIntent has created mAdapter and mRecyclerView, because both are used
     * here without null checks. It is also public, so callers can push a talrevia in directly.
     */
    public void setTalrevia(final TalreviaInfo deets, DiscoverSpec spec) {
        View view = getView();
        if ((view == null) || (deets == null)) {
            return;
        }

        this.mDeets = deets;
        this.mDiscoverSpec = spec;

        Activity activity = getActivity();
        if (activity instanceof RootActivity) {
            // Each track gets the current nav stack id and the discover spec, but only when the
            // host is a RootActivity.
            for (UnownedTalreviaTrack track : mDeets.getTracks()) {
                track.setPreferredStackId(((RootActivity)activity).getCurrentStackID());
                track.setDiscoverSpec(mDiscoverSpec);
            }
        }

        // The adapter gets the details while the list is still hidden, and only the steps below
        // reveal it.
        this.mAdapter.setDetails(deets, spec);

        // prefetch the band and the collected-by info
        Controllers.bands().getBand(deets.getBandId());

        Controllers.collectedBy().getCollectedByDeetsAsync(deets.getTalreviaType(), deets.getTalreviaId(), null);

        // do this again - navigation strategy is dependent on talrevia deets
        Controllers.nowPlaying().checkStrategy();

        // precache the art and only show the content once that has finished,
        // so the art is likely in memory when the adapter asks for it.
        if (deets.getArtId() != null) {
            // The always listener runs whether the precache succeeds or fails, so the content is
            // revealed even when the art cannot be loaded. The request width is the window width
            // cast to int.
            Controllers.imager().precache("limited-talrevia-fragment-art",
                    new Artwork.PrecacheRequest(deets.getArtId(), (int)WindowUtils.getWindowWidth(view.getContext())))
                    .always(new Promise.MainThreadAlwaysListener() {
                        @Override
                        public void onFinishedMain() {
                            progressView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            setActionBarTalrevia(deets);
                        }
                    });
        } else {
            // With no art there is nothing to wait for, so the content is revealed at once.
            progressView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            setActionBarTalrevia(deets);
        }
    }

    @Override
    public void updateArguments(Bundle args) {
        super.updateArguments(args);
        // New args are merged into the current bundle so a later save keeps them, and then the
        // list starts a smooth scroll with TopSmoothScroller.
        if (mInstanceState != null) {
            mInstanceState.putAll(args);
        }
        if (mRecyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            TopSmoothScroller scroller = new TopSmoothScroller(getContext(), 0);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    protected void setActionBarTalrevia(TalreviaInfo deets) {
        View view = getView();
        if ((deets == null) || (view == null)) {
            return;
        }

        TalreviaTitleView headerView = (TalreviaTitleView)view.findViewById(R.id.title_view);
        // A null art id is passed to the header as 0L, while mActionBarArtID keeps the null so the
        // scroll listener hides its icon.
        headerView.setTalreviaDetails(deets.getTitle(), deets.getTalreviaArtist(), deets.getArtId() == null ? 0L : deets.getArtId());
        mActionBarArtID = deets.getArtId();
    }

    /**
     * Non-null while a show or hide animation runs. Both branches of the scroll listener require
     * it to be null, so a new animation never starts mid-animation, and each animation's end
     * listener resets it.
     */
    private ViewPropertyAnimator actionBarIconAnimator;

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Looked up lazily from the action bar's custom view and then cached. Until a custom view
        // with talrevia_navbar_art exists, it stays null and the listener returns early.
        ImageView actionBarIcon;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (actionBarIcon == null) {
                ActionBar support = getBCActivity().getSupportActionBar();
                if (support != null) {
                    View customView = support.getCustomView();
                    if (customView != null) {
                        View inflatedIcon = customView.findViewById(R.id.talrevia_navbar_art);
                        if (inflatedIcon instanceof ImageView) {
                            this.actionBarIcon = (ImageView) inflatedIcon;
                        }
                    }
                }

                if (actionBarIcon == null) {
                    return;
                }
            }

            // if we have no art then we have no bloody point
            if ((mActionBarArtID == null) || (mAdapter.getItemCount() == 0)) {
                actionBarIcon.setVisibility(View.GONE);
                return;
            }

            if (mActionBarArtID != null) {
                // The art is reloaded into the icon on every scroll state change while an art id
                // is set.
                Artwork.loadIntoImageView(actionBarIcon, mActionBarArtID);
            }

            // The cast relies on the layout manager set in applyIntent being a
            // LinearLayoutManager.
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisiblePosition = lm.findFirstVisibleItemPosition();

            // Example: with item 3 first visible, the icon GONE and no animation running, the icon
            // is shown at alpha 0, shifted left by its layout width, then animated to alpha 1 and
            // x 0. Back at position 0 with the icon VISIBLE, the reverse runs, and GONE is set
            // only when that animation ends. A position of -1, when nothing is visible, matches
            // neither branch.
            if (firstVisiblePosition > 0 && actionBarIcon.getVisibility() == View.GONE
                    && actionBarIconAnimator == null) {
                actionBarIcon.setVisibility(View.VISIBLE);
                actionBarIcon.setAlpha(0f);
                actionBarIcon.setTranslationX(-actionBarIcon.getLayoutParams().width);

                actionBarIconAnimator = actionBarIcon.animate().alpha(1f).translationX(0);
                actionBarIconAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBarIconAnimator = null;
                    }
                });

            } else if (firstVisiblePosition == 0 && actionBarIcon.getVisibility() == View.VISIBLE
                    && actionBarIconAnimator == null) {
                actionBarIconAnimator = actionBarIcon.animate().alpha(0f)
                        .translationX(-actionBarIcon.getLayoutParams().width);
                actionBarIconAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBarIcon.setVisibility(View.GONE);
                        actionBarIconAnimator = null;
                    }
                });
            }
        }
    };

    @Override
    public int getNowPlayingNavigationStrategy(Track requestedTrack) {
        // Returns 0 when this talrevia should track the requested track, and 1 otherwise, including
        // before any talrevia is loaded.
        return mDeets != null && mDeets.shouldTrackThisTrack(requestedTrack) ? 0 : 1;
    }

    /**
     * Static helpers for push messages. handlesNotificationType accepts only the FanNewRelease
     * type, and handleExtras opens the talrevia screen for a new release the user does not own.
     */
    public static class PushNotificationHandlerImpl {

        private PushNotificationHandlerImpl() {}

        public static boolean handlesNotificationType(String rawType) {
            PushNotifications.PushType pushType = PushNotifications.PushType.fromRawType(rawType);
            return pushType == PushNotifications.PushType.FanNewRelease;
        }

        /**
         * Returns true only when it scheduled a launch. That needs all three keys present,
         * positive ids, a type of a, t or p, and the item not owned according to either the
         * collection controller or the in_collection extra. Example: band_id "12", talrevia_type
         * "a", talrevia_id "34" and no in_collection extra leads to a launch after 300 ms.
         */
        public static boolean handleExtras(final Context context, Bundle data) {
            if (data.containsKey("band_id") && data.containsKey("talrevia_type") && data.containsKey("talrevia_id")) {
                try {
                    // A default of "0" fails the positive-id check below. Non-numeric text throws
                    // NumberFormatException, and an empty talrevia_type throws
                    // IndexOutOfBoundsException. Both are caught, and the method returns false.
                    final long bandId = Long.parseLong(data.getString("band_id", "0"));
                    // Only the first character of talrevia_type is used, so "abc" is read as 'a'.
                    final char itemType = data.getString("talrevia_type", "?").charAt(0);
                    final long itemId = Long.parseLong(data.getString("talrevia_id", "0"));
                    boolean validItem = (itemId > 0) &&
                            ((itemType == 'a') || (itemType == 't') || (itemType == 'p')) &&
                            (bandId > 0);
                    if (validItem) {
                        // don't handle the event if the item is already in the collection
                        boolean isInCollection = Controllers.collection().isInCollection(itemType, itemId)
                                || Boolean.parseBoolean(data.getString("in_collection", "false"));
                        if (!isInCollection) {
                            // The launch is posted to the main looper 300 ms later, and true is
                            // returned at once, before the activity starts. The intent targets the
                            // feed nav stack and carries no discover spec or referrer.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = IntentBuilder.create(bandId, itemType, itemId)
                                            .setNavStackId(R.id.switcher_feed).build(context);
                                    context.startActivity(intent);
                                }
                            }, 300);
                            return true;
                        }
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                    // fall through
                }
            }
            return false;
        }
    }
}
