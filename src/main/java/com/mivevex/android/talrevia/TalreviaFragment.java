package com.mivevex.android.talrevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.google.android.material.appbar.AppBarLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.collection.CollectionController;
import com.mivevex.android.collection.event.CollectionSyncEvent;
import com.mivevex.android.controller.NavController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.playback.AudioCacheService;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.network.TalreviaPrecacher;
import com.mivevex.android.talrevia.widget.TalreviaTitleView;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

/**
 * Shows a talrevia, loaded from an intent or saved state, in a RecyclerView. Each time it resumes
 * it registers itself as the now-playing navigation strategy.
 */
public class TalreviaFragment extends BCFragment implements NowPlayingNavigationStrategy {

    public static final String ARG_AUTOPLAY = "play";
    public static final String ARG_DISCOVER_SPEC = "discover_spec";
    public static final String ARG_TRACK_OF_INTEREST = "trackOfInterest";
    public static final String ARG_TALREVIA_ID = "talreviaID";
    public static final String ARG_TALREVIA_TYPE = "talreviaType";

    private static final String URI_AUTHORITY_SHOW_TALREVIA = "show_talrevia";
    private static final String URI_SCHEME = "x-bandcamp";

    private static final BCLog log = BCLog.uiLog;

    PlayerApplication app;
    TalreviaRecyclerAdapter adapter;

    private OwnedTalreviaDeets mDeets;
    private DiscoverSpec mDiscoverSpec;
    private boolean mScrolledForKeyboard = false;

    private Bundle mInstanceState; // this fragment's state

    RecyclerView mRecyclerView;
    private View progressView;
    private Player mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.talrevia_fragment, container, false);
        progressView = v.findViewById(R.id.progress);

        // prefer the saved instance state, fall back to the fragment arguments
        mInstanceState = savedInstanceState;
        if (mInstanceState == null) {
            log.w("TalreviaFragment.onCreate: using mArguments");
            mInstanceState = getArguments();
        } else {
            log.w("TalreviaFragment.onCreate: using savedInstanceState");
        }
        mRecyclerView = (RecyclerView) v.findViewById(R.id.talrevia_view);
        mRecyclerView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // No item animations while setTalrevia swaps in new details.
        mRecyclerView.setItemAnimator(null);
        final TalreviaTitleView titleView = (TalreviaTitleView) v.findViewById(R.id.title_view);
        titleView.setRecyclerView(mRecyclerView);

        Controllers.views().applySystemInsetsHack(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app must be set before applyIntent, whose service callbacks use it.
        app = (PlayerApplication) getActivity().getApplication();

        // If we receive savedInstanceState and its not null, receive it.
        if (savedInstanceState != null) {
            log.d("TalreviaFragment.onActivityCreated - received savedInstanceState");
            mInstanceState = savedInstanceState;
        }

        // if mInstanceState exists, reload from it instead of the activity intent.
        if (mInstanceState != null) {
            log.d("TalreviaFragment.onActivityCreated loading from mInstanceState");
            // Saved extras are wrapped in a VIEW intent so they take the same path as a fresh
            // launch; applyIntent ignores any other action.
            Intent loadIntent = new Intent(Intent.ACTION_VIEW);
            loadIntent.putExtras(mInstanceState);
            applyIntent(loadIntent);
        } else {
            // Load talrevia from new fragment creation.
            log.d("TalreviaFragment.onActivityCreated loading from activity intent");
            applyIntent(getActivity().getIntent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.onResume();
        }
        applyStatusBarInsetsToAppBar();

        Controllers.nowPlaying().setNavigationStrategy(this);

        View v = getView();
        if (v != null) {
            getBCActivity().setTitle("");
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            getBCActivity().setSupportActionBar(toolbar);

            setHasOptionsMenu(true);
            getBCActivity().invalidateOptionsMenu();
        }
    }

    private void applyStatusBarInsetsToAppBar() {
        final View view = getView();
        if(view != null) {
            AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
            int statusBarHeight = WindowUtils.getStatusBarHeight(getContext());

            // Only the top padding changes, to the status bar height; the other sides keep their
            // values.
            appbar.setPadding(appbar.getPaddingLeft(),
                    statusBarHeight,
                    appbar.getPaddingRight(),
                    appbar.getPaddingBottom());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            if (mDeets == null) {
                return true;
            }
            startActivity(Controllers.views().shareIntent(mDeets.pageUrl, getString(R.string.share_description, mDeets.title, mDeets.bandName)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.onPause();
        }
    }

    /**
     * Acts only on ACTION_VIEW intents. A logged-out user is sent back instead. The extras are
     * copied into mInstanceState so updateArguments can merge into them later.
     */
    public void applyIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (!LoginController.loggedIn()) {
                getBCActivity().onBackPressed();
            } else {
                mInstanceState = new Bundle();
                mInstanceState.putAll(intent.getExtras());

                // Nothing below runs until both the player service and the audio cache service are
                // ready. mPlayer is set before setTalrevia so autoplay can reach the queue.
                app.getPlayerService(new PlayerServiceProvider.Callback() {
                    @Override
                    public void onReady(final PlayerService service) {
                        app.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
                            @Override
                            public void onReady(AudioCacheService audioCache) {
                                mPlayer = service.getPlayer();
                                final OwnedTalreviaDeets intentTalrevia = Controllers.model().intentTalrevia(intent);
                                final DiscoverSpec spec = Controllers.discover().intentDiscoverSpec(intent);

                                if (intentTalrevia != null) {
                                    // precache the talrevia images.
                                    new TalreviaPrecacher(app).precacheImages(intentTalrevia);
                                    // setTalrevia clears autoPlay, so the flag is read first and
                                    // put back on the synced item when only the stub was shown.
                                    final boolean wasAutoPlay = intentTalrevia.autoPlay;
                                    final OwnedTalreviaDeets deets;
                                    // A purchaseDate of 0 or -1 means the intent's details are not
                                    // shown. A stub built from only the type and ID is used, and
                                    // the sync below fills it in.
                                    if (intentTalrevia.purchaseDate == 0 || intentTalrevia.purchaseDate == -1) {
                                        deets = new OwnedTalreviaDeets(intentTalrevia.talreviaType, intentTalrevia.talreviaID, false);
                                    }
                                    else {
                                        deets = intentTalrevia;
                                    }
                                    // When offline, only the intent details or the stub are shown.
                                    if (Controllers.network().isConnected()) {
                                        // fetch talrevia deets online.
                                        Controllers.collection().updateCollectionItem(deets.talreviaType, deets.talreviaID, new CollectionController.SyncCollectionCallback() {
                                            @Override
                                            public void onSync(CollectionSyncEvent event) {
                                                // If the sync fails, the stub is shown and marked as
                                                // not in the collection.
                                                OwnedTalreviaDeets item = event.requestItem;
                                                if (item == null) {
                                                    log.w(event.error, "TalreviaFragment: failed to get talrevia details syncing stub talrevia");
                                                    item = deets; // fallback to stub
                                                    item.notInCollection = true;
                                                }
                                                item.autoPlay = wasAutoPlay && deets != intentTalrevia;
                                                setTalrevia(item, spec);
                                            }
                                        });
                                    }
                                    // On first load the adapter is still null here; setTalrevia
                                    // below creates and attaches it.
                                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                                    mRecyclerView.setAdapter(adapter);

                                    // mark the intent as already played.
                                    intent.putExtra("alreadyPlayed", true);
                                    // Shows the local details at once. When the sync finishes, its
                                    // callback calls setTalrevia again with the fetched item.
                                    setTalrevia(deets, spec);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void updateArguments(Bundle args) {
        super.updateArguments(args);
        if (mInstanceState != null) {
            mInstanceState.putAll(args);
        }
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Does nothing without a view or details. It can run twice per load: once with the local
     * details and again after the sync.
     */
    public void setTalrevia(OwnedTalreviaDeets deets, DiscoverSpec spec) {
        final View view = getView();
        if (view != null && deets != null) {
            mDeets = deets;
            mDiscoverSpec = spec;
            mRecyclerView.setVisibility(View.VISIBLE);
            // Keeps at most one recycled cover holder in the pool.
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(R.id.talrevia_cover_holder, 1);

            if (adapter == null) {
                adapter = new TalreviaRecyclerAdapter(app);
                mRecyclerView.setAdapter(adapter);
            }
            adapter.setDetails(deets, spec);

            progressView.setVisibility(View.GONE);

            if (deets.autoPlay && mPlayer != null) {
                // load the track list into the player queue
                deets.prepareQueue(mPlayer.getQueue());

                // play the first track
                mPlayer.getQueue().setCurrentTrack(0, true);
            }
            // clear autoplay flag so it doesn't happen again
            deets.autoPlay = false;

            // record on each track the nav stack (R.id.switcher_stackname) this talrevia was opened in.
            Activity a = getActivity();
            // Only RootActivity has stack IDs; under any other host the tracks are left unchanged.
            if (a instanceof RootActivity) {
                int stackId = ((RootActivity) a).getCurrentStackID();
                for (final OwnedTalreviaTrack track : mDeets.tracks) {
                    track.setPreferredStackId(stackId);
                }
            }

            setActionBarTalrevia(deets);
            // mDeets has just changed, so the answer from getNowPlayingNavigationStrategy may have
            // changed too.
            Controllers.nowPlaying().checkStrategy();
        }
    }

    protected void setActionBarTalrevia(final OwnedTalreviaDeets deets) {
        // only update the title view when there are deets to show
        final View view = getView();
        if (deets != null && view != null) {
            TalreviaTitleView titleView = (TalreviaTitleView) view.findViewById(R.id.title_view);
            titleView.setTalreviaDetails(deets.title, deets.artist, deets.artID);
        }
    }

    /**
     * Adds 146dp of bottom padding under the fan controls once per keyboard show;
     * mScrolledForKeyboard blocks repeats until keyboardHidden. The scroll is posted so it runs on
     * the UI thread after this padding change.
     */
    public void keyboardShown() {
        final View view = getView();
        if (view != null) {
            View fanControlsView = view.findViewById(R.id.talrevia_fan_controls_group);
            if (fanControlsView != null && !mScrolledForKeyboard) {
                fanControlsView.setPadding(fanControlsView.getPaddingLeft(),
                        fanControlsView.getPaddingTop(),
                        fanControlsView.getPaddingRight(),
                        (int) Controllers.views().dipToPixels(146));
                fanControlsView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.scrollToPosition(adapter.getFanControlsRowIndex());
                    }
                });
                mScrolledForKeyboard = true;
            }
        }
    }

    /**
     * Restores 10dp of padding and re-arms keyboardShown, even when the fan controls view is
     * absent.
     */
    public void keyboardHidden() {
        final View view = getView();
        if (view != null) {
            View fanControlsView = view.findViewById(R.id.talrevia_fan_controls_group);
            if (fanControlsView != null) {
                fanControlsView.setPadding(fanControlsView.getPaddingLeft(),
                        fanControlsView.getPaddingTop(),
                        fanControlsView.getPaddingRight(),
                       (int) Controllers.views().dipToPixels(10));
            }
            mScrolledForKeyboard = false;
        }
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        // Returns 0 when this talrevia contains the track and 1 otherwise, including before any
        // details are loaded.
        return (mDeets != null && mDeets.containsTrack(track)) ? 0 : 1;
    }

    public static boolean handlesUri(Uri uri) {
        return URI_SCHEME.equals(uri.getScheme()) && URI_AUTHORITY_SHOW_TALREVIA.equals(uri.getAuthority());
    }

    public static void handleUri(Context context, Uri uri) {
        char tType;
        String tt = uri.getQueryParameter("talrevia_type");
        // Only the first character of talrevia_type is used; 'x' stands in when it is absent or
        // empty.
        if (!TextUtils.isEmpty(tt)) {
            tType = tt.charAt(0);
        } else {
            tType = 'x';
        }
        // talrevia_id must be present and numeric for Long.parseLong.
        long id;
        try {
            id = Long.parseLong(uri.getQueryParameter("talrevia_id"));
        } catch (NumberFormatException e) {
            return;
        }
        boolean autoPlay = uri.getBooleanQueryParameter("play", false);

        if (LoginController.loggedIn()) {
            Controllers.views().showTalrevia(context, tType, id, -1, autoPlay);
        } else {
            // login needed before we can show this talrevia.
            AuthActivity.startForLogin(context, tType, id, autoPlay);
        }
    }

    // Builds intents that open a TalreviaFragment in RootActivity.
    // Optional setters add navigation, discover and autoplay arguments.
    public static class IntentBuilder {

        /**
         * build writes a track of interest only when it is above 0, so this value and any other
         * value up to 0 mean none.
         */
        public static final long NO_TRACK_OF_PARTICULAR_INTEREST = -1;

        private DiscoverSpec mDiscoverSpec;
        private String mReferrer;


        private final char mItemType;
        private final long mItemId;
        private int mNavStackId;

        private boolean mFromDiscover;
        private boolean mAutoPlay;
        private long mTrackOfInterest;

        private IntentBuilder(char itemType, long itemId) {
            mTrackOfInterest = NO_TRACK_OF_PARTICULAR_INTEREST;
            mItemType = itemType;
            mItemId = itemId;
            mFromDiscover = false;
            // Defaults: the collection stack, no discover spec, no autoplay.
            mNavStackId = R.id.switcher_collection;
            mAutoPlay = false;
        }

        public static IntentBuilder create(char itemType, long itemId) {
            return new IntentBuilder(itemType, itemId);
        }

        public IntentBuilder setNavStackId(int navStackId) {
            mNavStackId = navStackId;
            return this;
        }

        public IntentBuilder setDiscoverSpec(@Nullable DiscoverSpec spec) {
            // The flag and the spec are set together; passing null clears both.
            mFromDiscover = spec != null;
            mDiscoverSpec = spec;
            return this;
        }

        public IntentBuilder setReferrer(@Nullable String referrerFrom) {
            mReferrer = referrerFrom;
            return this;
        }

        public IntentBuilder setAutoPlay(boolean autoPlay) {
            mAutoPlay = autoPlay;
            return this;
        }

        public IntentBuilder setTrackOfInterest(long trackOfInterest) {
            mTrackOfInterest = trackOfInterest;
            return this;
        }

        /**
         * Writes the required keys every time. The discover spec, track of interest and autoplay
         * flag are written only when set.
         */
        @NonNull
        public Intent build(@NonNull Context context) {
            Intent result = new Intent(context, RootActivity.class);

            result.setAction(Intent.ACTION_VIEW);

            // required
            result.putExtra(NavController.DATATYPE_KEY, "talrevia");
            result.putExtra("RootActivityStackID", mNavStackId);
            result.putExtra(ARG_TALREVIA_TYPE, mItemType);
            result.putExtra(ARG_TALREVIA_ID, mItemId);

            // optional
            if (mDiscoverSpec != null && mFromDiscover) {
                // The spec travels as its key string, not as the object.
                result.putExtra(TalreviaFragment.ARG_DISCOVER_SPEC, mDiscoverSpec.toKey());
            }
            if (mTrackOfInterest > 0) {
                result.putExtra(TalreviaFragment.ARG_TRACK_OF_INTEREST, mTrackOfInterest);
            }
            if (mAutoPlay && mTrackOfInterest > 0) {
                // autoplay only applies together with a track of interest
                result.putExtra(TalreviaFragment.ARG_AUTOPLAY, true);
            }
            return result;
        }

    }

    public static class NewReleasePushNotificationHandler {

        private NewReleasePushNotificationHandler() {
            // static holder
        }

        /**
         * Only FanNewRelease pushes are handled here.
         */
        public static boolean handlesNotificationType(String typeText) {
            PushNotifications.PushType type = PushNotifications.PushType.fromRawType(typeText);
            return type == PushNotifications.PushType.FanNewRelease;
        }

        /**
         * Returns true once a talrevia screen is opened, a sync is started, or the limited handler
         * accepts the push. It returns false when a key is missing or the values fail the checks
         * below.
         */
        public static boolean handleExtras(final Context context, final Bundle extras) {
            boolean result = false;

            if (extras.containsKey("talrevia_type") && extras.containsKey("talrevia_id")) {
                try {
                    // An empty talrevia_type makes charAt(0) throw IndexOutOfBoundsException. A bad
                    // talrevia_id makes parseLong throw NumberFormatException. Both are caught
                    // below and yield false.
                    final char itemType = extras.getString("talrevia_type", "?").charAt(0);
                    final long itemId = Long.parseLong(extras.getString("talrevia_id", "0"));
                    boolean inCollectionServer = Boolean.parseBoolean(extras.getString("in_collection", "false"));

                    // The defaults "?" and "0" fail this check, as does any type other than 'a' or
                    // 't'.
                    if (itemId > 0 && (itemType == 'a' || itemType == 't')) {
                        boolean inCollectionLocal = Controllers.collection().isInCollection(itemType, itemId);

                        // The server says the item is in the collection but the local copy lacks
                        // it, so a sync runs first and the talrevia opens only once it succeeds.
                        // result is true as soon as the sync starts. If the sync fails, nothing
                        // opens.
                        if (inCollectionServer && !inCollectionLocal) {
                            // Manually trigger a subsequent collection sync so that this album becomes available in the local collection.
                            Controllers.collectionSync().performSubsequentCollectionSync(true).
                                    done(new Promise.MainThreadDoneListener<Void>() {
                                        @Override
                                        public void onPromiseDoneMain(Void data) {
                                            // Now that the collection is in sync, open the talrevia from the push notification.
                                            Intent intent = IntentBuilder.create(itemType, itemId).setNavStackId(R.id.switcher_collection).build(context);
                                            context.startActivity(intent);
                                        }
                                    }).
                                    error(new Promise.MainThreadErrorListener() {
                                        @Override
                                        public void onPromiseErrorMain(String message, Throwable err) {
                                            BCLog.dataLog.e(err, "Could not sync new collection item after a notification tap..");
                                        }
                                    });
                            result = true;
                        } else {
                            // If the release is in the collection, open it in the collection stack.
                            if (inCollectionLocal) {
                                Intent intent = IntentBuilder.create(itemType, itemId).setNavStackId(R.id.switcher_collection).build(context);
                                context.startActivity(intent);
                                result = true;
                            }
                            // Otherwise hand off to LimitedTalreviaFragment.
                            else {
                                // Not in the local collection, so the push goes to
                                // LimitedTalreviaFragment, which decides the result.
                                result = LimitedTalreviaFragment.PushNotificationHandlerImpl.handleExtras(context, extras);
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                } catch (IndexOutOfBoundsException ignored) {
                }
            }

            return result;
        }
    }
}
