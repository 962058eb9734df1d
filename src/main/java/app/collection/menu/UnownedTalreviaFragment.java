/*
 * Shows a talrevia the fan does not own. It reads the type, ID and band ID from the arguments or
 * saved state, asks CollectorsCache for the details, and fills a RecyclerView adapter and the
 * title view with the result. The lifecycle sets the order: onCreateView finds the views,
 * onActivityCreated builds an ACTION_VIEW intent and parses it into talreviaKey and bandId, and
 * onStart either rebinds details it already has or calls startLoading. onResult gets the outcome
 * of the fetch and switches between the list, the progress view and the offline message. Network
 * observation is added in onResume and removed in onDestroyView, and the online flag it keeps is
 * passed to the adapter.
 */
package app.collection.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.collectors.CollectorsCache;
import app.stats.StatsController;
import app.support2.LayoutMetrics;
import app.ui.recyclerview.FixedOrientationLayoutManager;

import com.mivevex.android.R;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.talrevia.widget.TalreviaTitleView;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import platform.NetworkMonitor;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import util.StringUtils;

/**
 * Fragment for a talrevia the fan does not own. It listens to platform events to track connectivity
 * and receives fetched details through the CollectorsCache callback.
 */
public class UnownedTalreviaFragment extends CastMenuFragment implements Observer, CollectorsCache.DetailsCallback {
    public static final BCLog LOG = BCLog.UI_LOG;

    public View progressView;
    public UnownedTalreviaAdapter adapter;
    public RecyclerView recyclerView;
    public UnownedTalreviaDetails details;
    public TrackMetadata origin;
    public String referrer;
    public DiscoverSpec discoverSpec;

    public View offlineMessageHolder;
    /**
     * Starts true until onActivityCreated or onResume reads the connection. onResult sets it to
     * false when the fetch fails with an IOException.
     */
    public boolean online = true;

    /**
     * Built by loadFromIntent as the type string followed by the numeric ID. For example, type "a"
     * with ID 42 gives "a42".
     */
    public String talreviaKey;
    public long bandId;
    /**
     * Bundle of arguments or saved state. It is replaced in onCreateView, onActivityCreated and
     * loadFromIntent, and copied into outState by onSaveInstanceState so the same extras come back
     * on recreation.
     */
    public Bundle instanceState;
    public Intent intent;

    /**
     * Set by startLoading and cleared by onResult, so at most one detail request is in flight.
     */
    public boolean loading = false;

    /**
     * Retries only when there is something to load: online, an intent has been built and a talrevia
     * key was parsed. Otherwise the settings manager handles the reload. The offline dialog is
     * shown in both cases.
     */
    public final View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // reload function retries if we have any further info
            if (online && intent != null && !StringUtils.isEmpty(talreviaKey)) {
                startLoading();
            } else {
                Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
            }
            OfflineMessageView.showOfflineDialog();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes priority here over the bundle that onCreateView stored.
        if (savedInstanceState != null) {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - received savedInstanceState");
            instanceState = savedInstanceState;
        }

        online = Platform.getNetwork().isConnected();

        // check if we have an intent
        intent = new Intent(Intent.ACTION_VIEW);
        // At this point instanceState holds either the saved state or, as set in onCreateView, the
        // fragment arguments, so this branch usually runs.
        if (instanceState != null) {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - loading from mInstanceState");
            intent.putExtras(instanceState);
        } else {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - loading from activity intent");
            intent.putExtras(getArguments());
        }

        // The intent built above always has ACTION_VIEW, so loadFromIntent gets past its action
        // check whenever a context is attached.
        loadFromIntent(intent);
    }

    @Override
    public void onAfterCreate(Bundle arguments) {
        super.onAfterCreate(arguments);
        // Merges the new arguments into the current state so that onSaveInstanceState later keeps
        // them.
        if (instanceState != null) {
            instanceState.putAll(arguments);
        }

        if (recyclerView != null) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
            FixedOrientationLayoutManager fixedOrientationLayoutManager = new FixedOrientationLayoutManager(getContext(), 0);
            if (layoutManager != null) {
                layoutManager.startSmoothScroll(fixedOrientationLayoutManager);
            }
        }
    }

    /**
     * Does nothing when detached or when the action is not ACTION_VIEW. A valid intent needs a
     * non-empty type and both IDs other than -1. On failure bandId still takes the read value and
     * talreviaKey keeps its previous value.
     */
    public void loadFromIntent(Intent intent) {
        if (getContext() == null || intent == null) {
            return;
        }

        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        // A fresh bundle replaces the old state, so keys from earlier bundles are dropped. Copying
        // the extras lets a recreated fragment parse the same values again.
        instanceState = new Bundle();
        instanceState.putAll(intent.getExtras());

        String talreviaTypeArg = intent.getStringExtra("talreviaType");
        // -1 marks a missing ID. For example, type "a", ID 42 and band 7 pass the check below. A
        // missing bandID leaves bandId at -1 and talreviaKey unchanged.
        long talreviaIdArg = intent.getLongExtra("talreviaID", -1);
        bandId = intent.getLongExtra("bandID", -1);
        if (!StringUtils.isEmpty(talreviaTypeArg) && talreviaIdArg != -1L && bandId != -1L) {
            talreviaKey = talreviaTypeArg + talreviaIdArg;

            // Origin and referrer stay null when the extras lack them. Both are later passed to
            // the adapter.
            origin = (TrackMetadata)intent.getSerializableExtra("origin");
            referrer = intent.getStringExtra("referrer_from");

            discoverSpec = Controllers.getDiscoverController().getSpecFromIntent(intent);
        } else {
            LOG.info("UnownedTalreviaFragment - failed to obtain a valid talrevia type or ID from intent");
        }
    }

    public String getTalreviaKey() {
        return talreviaKey;
    }

    /**
     * The flag stops duplicate requests while one is in flight; onResult clears it. This
     * needs onCreateView to have run, because both views are used.
     */
    public void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        // The list is hidden and the spinner shown until onResult or the artwork precache in
        // bindDetails reverses this.
        recyclerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // This fragment is the callback, so the result arrives in onResult.
        CollectorsCache.getInstance().loadUnownedDetails(talreviaKey, bandId, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.talrevia_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void scrollToTop(boolean animate) {
        recyclerView.scrollToPosition(0);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unowned_talrevia_fragment, container, false);

        progressView = view.findViewById(R.id.progress);

        recyclerView = view.findViewById(R.id.talrevia_view);
        // Vertical, non-reversed list.
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // With a null item animator, adapter updates appear without change animations.
        recyclerView.setItemAnimator(null);
        // Keeps at most one recycled view for the view type with this ID.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(R.id.talrevia_art_holder, 1);

        TalreviaTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setRecyclerView(recyclerView);

        offlineMessageHolder = view.findViewById(R.id.offline_message_holder);

        TextView offlinePrompt = view.findViewById(R.id.offline_message_reload_prompt);
        // The layout may lack the reload prompt, so the listener is attached only when it is
        // found.
        if (offlinePrompt != null) {
            offlinePrompt.setOnClickListener(reloadClickListener);
        }

        // Saved state wins. Without it, the fragment arguments are used, and the state may still
        // be null if there are none.
        instanceState = savedInstanceState;
        if (instanceState == null) {
            instanceState = getArguments();
            if (instanceState != null) {
                LOG.debug("UnownedTalreviaFragment.onCreateView: no instanceState, but have arguments");
            } else {
                LOG.debug("UnownedTalreviaFragment.onCreateView: no instanceState, and no arguments");
            }
        } else {
            LOG.debug("UnownedTalreviaFragment.onCreateView: using savedInstanceState");
        }

        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        // The status bar height becomes the app bar's top padding so that its content sits below
        // the status bar.
        int statusBarHeight = LayoutMetrics.getStatusBarHeight(getContext());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), statusBarHeight, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

        return view;
    }

    public void showDetails(UnownedTalreviaDetails details) {
        if (details == null) {
            return;
        }
        // A null art ID becomes 0, the same value the offline path in onResult passes to
        // showTitleInfo.
        long artId = details.getArtID() == null ? 0 : details.getArtID();
        showTitleInfo(details.getTitle(), details.getTalreviaArtist(), artId);
    }

    public void showTitleInfo(String title, String talreviaArtist, long artId) {
        View view = getView();
        // getView is null once the view is destroyed, so a late call does nothing.
        if (view == null) {
            return;
        }
        TalreviaTitleView talreviaTitleView = view.findViewById(R.id.title_view);
        talreviaTitleView.setTitle(title, talreviaArtist, artId);
    }

    public void bindDetails(final UnownedTalreviaDetails details) {
        if (getContext() == null) {
            return;
        }

        // Kept so onStart can rebind without a new fetch and the options menu can read the share
        // URL.
        this.details = details;

        StatsController statsController = StatsController.getInstance();
        // A page view is recorded on every bind, including the rebind from onStart.
        statsController.recordUnownedPageView(details.getBandcampUrl(), referrer);

        // The adapter is reused across binds. It takes the online flag as it is at creation, and
        // later changes reach it through setStreamingEnabled and updateStreamingEnabled.
        if (adapter == null) {
            adapter = new UnownedTalreviaAdapter(origin, online);
        }

        recyclerView.setAdapter(adapter);
        adapter.setTalrevia(details, discoverSpec, referrer);

        // With artwork, the list stays hidden until the image is precached at screen width, so the
        // art is already loaded when the list appears. The completion listener runs on the main
        // thread.
        if (details.getArtID() != null) {
            Artwork.PrecacheRequest request = new Artwork.PrecacheRequest(details.getArtID(), (int)LayoutMetrics.getScreenWidth(getContext()));
            Controllers.getImager().precacheAll("unowned-talrevia-art", request).addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    showDetails(details);
                }
            });
        } else {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            showDetails(details);
        }

        // Rebuilds the menu so onPrepareOptionsMenu can show the share item for the new details.
        getBaseActivityOrNull().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While there are no details, every item is reported as handled and nothing else happens.
        if (details == null) {
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            // Without a URL there is nothing to share. The item is consumed anyway.
            if (details.getBandcampUrl() == null) {
                return true;
            }
            Controllers.getViewUtils().startShare(getContext(), details.getBandcampUrl(), getString(R.string.share_description, details.getTitle(), details.getTalreviaArtist()), "share_talrevia");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
        }
        // Matches the addObserver call in onResume.
        Platform.getNetwork().removeObserver(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_share);
        // The share item is visible only when details with a URL are present.
        if (details == null) {
            item.setVisible(false);
        } else {
            item.setVisible(details.getBandcampUrl() != null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only network events are handled here. Any other data goes to the superclass.
        if (data instanceof NetworkMonitor.PlatformEvent) {
            online = Platform.getNetwork().isConnected();
            if (adapter != null) {
                adapter.updateStreamingEnabled(online);
            }
        } else {
            super.update(observable, data);
        }
    }

    @Override
    public void onResult(UnownedTalreviaDetails details, Throwable error) {
        // Cleared before the context check so that a later startLoading can start a new request
        // even if this result arrives while detached.
        loading = false;
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Details take precedence over the error. If both are null, the views are left as they
        // are.
        if (details != null) {
            offlineMessageHolder.setVisibility(View.GONE);
            bindDetails(details);
            return;
        }

        if (error != null) {
            progressView.setVisibility(View.GONE);
            // The extras of the original intent supply a fallback title and artist when no details
            // arrived.
            Bundle args = intent.getExtras();
            // An IOException is treated as being offline. The list is hidden and the offline
            // message with the reload prompt is shown.
            if (error instanceof IOException) {
                online = false;
                recyclerView.setVisibility(View.GONE);
                if (args != null) {
                    // we might be offline, but we are still able to populate our title bar baseed on data we already have
                    String talreviaTitle = args.getString("talreviaTitle");
                    String talreviaArtist = args.getString("talreviaArtist");
                    showTitleInfo(talreviaTitle, talreviaArtist, 0);
                }
                offlineMessageHolder.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                String talreviaType = intent.getStringExtra("talreviaType");
                // A null type or "a" picks the album message. Any other type, such as "t", picks
                // the track message.
                final Toast toast = Toast.makeText(context, (talreviaType != null && !talreviaType.equals("a")) ? R.string.talrevia_label_load_error_track : R.string.talrevia_label_load_error_album, Toast.LENGTH_SHORT);
                // The toast is shown centred, 100 dp above the bottom.
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (int)Controllers.getViewUtils().dpToPx(100));
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added on each resume and removed in onDestroyView. The connection is
        // read again so the adapter matches the current state.
        Platform.getNetwork().addObserver(this);
        online = Platform.getNetwork().isConnected();

        if (adapter != null) {
            adapter.setStreamingEnabled(online);
        }

        View view = getView();
        if (view == null) {
            return;
        }

        // The title is blanked because the title view shows the talrevia title instead.
        getBaseActivityOrNull().setTitle("");

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        getBaseActivityOrNull().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getBaseActivityOrNull().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // just making sure we set everything we need and then use it in on create
        if (getArguments() != null) {
            // Arguments are copied first, so values in instanceState replace them where the keys
            // are the same.
            outState.putAll(getArguments());
        }
        if (instanceState != null) {
            outState.putAll(instanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When returning with details already held, they are bound again without a fetch.
        // Otherwise a load starts, which startLoading ignores while a request is in flight.
        if (details != null) {
            bindDetails(details);
        } else {
            startLoading();
        }
    }
}
