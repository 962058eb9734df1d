/*
 * Turns a TalreviaInfo and an optional DiscoverSpec into one flat RecyclerView list.
 * updateIndexViewTypes gives each position a view type id, onCreateViewHolder picks a holder class
 * for each id, and onBindViewHolder hands every holder the same shared state plus its position.
 * setDetails resets that state, lays the rows out at once, and starts an async collectors fetch
 * whose result builds a SupportersManager and lays the rows out again. Every notification from the
 * adapter's own WeakObservable, the queue's event target and, between onResume and onPause, the
 * player's event target arrives in update(), so callers must pair onResume with onPause.
 */
package com.mivevex.android.talrevia;

import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.view.AboutHolder;
import com.mivevex.android.talrevia.view.BandBioHolder;
import com.mivevex.android.talrevia.view.CollectedByHeaderHolder;
import com.mivevex.android.talrevia.view.CreditsHolder;
import com.mivevex.android.talrevia.view.DiscoverFollowHolder;
import com.mivevex.android.talrevia.view.FanReviewExpanderHolder;
import com.mivevex.android.talrevia.view.FanReviewHolder;
import com.mivevex.android.talrevia.view.LegalHolder;
import com.mivevex.android.talrevia.view.PlayerBoxHolder;
import com.mivevex.android.talrevia.view.SupportersHolder;
import com.mivevex.android.talrevia.view.TagsHolder;
import com.mivevex.android.talrevia.view.TrackHolder;
import com.mivevex.android.talrevia.view.ViewHolder;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.WeakObservable;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Lays the talrevia page out as one flat list of rows. Each adapter position maps to a view type id
 * in mViewTypes. Queue track changes and SupportersManager show-all events both reach update().
 */
public class LimitedTalreviaRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements Observer {

    private final PlayerApplication mApp;
    /**
     * The adapter observes this itself and passes it to each SupportersManager it builds, so
     * notifications posted on it reach update().
     */
    private final WeakObservable mObservable;
    private TalreviaInfo mDeets;
    private DiscoverSpec mDiscoverSpec;
    private SupportersManager mSupportersManager = null;
    private Player mPlayer;
    /**
     * Maps each position to a view type id and is replaced wholesale by updatePositions. Its size
     * is the item count, and its keys run from 0 to size-1 without gaps because every put uses
     * index++.
     */
    private Map<Integer, Integer> mViewTypes = new HashMap<>();

    // Data in the individual track holderViews
    private boolean[] mLyricStates;

    // Where the main track list starts in the hierarchy
    // Used to determine which holder and what data it gets
    private int mTrackListStartIndex;

    public LimitedTalreviaRecyclerAdapter(final PlayerApplication app) {
        mApp = app;

        mObservable = new WeakObservable("limited talrevia recycler adapter");
        mObservable.addObserver(this);

        // Records whether a player service existed before the callback was registered. If it did
        // not, the rows are laid out again once the service is ready, provided details were
        // already set by then.
        final Player oldP = app.playerService() != null ? app.playerService().getPlayer() : null;
        // onReady stores the player and subscribes to the queue's events, so track-change events
        // reach update() from then on.
        app.getPlayerService(new PlayerServiceProvider.Callback() {
            @Override
            public void onReady(PlayerService service) {
                mPlayer = service.getPlayer();
                service.getQueue().getEventTarget().addObserver(LimitedTalreviaRecyclerAdapter.this);

                if (oldP == null && mDeets != null) {
                    updatePositions();
                }

            }
        });

    }

    /**
     * Nothing happens unless a new deets or discoverSpec reference is passed. Passing the same
     * pair again keeps the lyric states and supporters and does not refetch.
     */
    public void setDetails(final TalreviaInfo deets, final DiscoverSpec discoverSpec) {
        if (mDeets != deets || mDiscoverSpec != discoverSpec) {
            mDiscoverSpec = discoverSpec;
            mDeets = deets;
            // Clearing this hides every supporters row until the new collectors response arrives.
            mSupportersManager = null;
            // Holds one lyric flag per track. It resets on every new talrevia and is empty when
            // deets is null.
            mLyricStates = new boolean[deets != null ? deets.getTracks().length : 0];

            // Get fan reviews and thumbs data async from api
            if (deets != null) {
                // Fetches the reviews and thumbs for this talrevia. The listener below runs on the
                // main thread, as the adapter does.
                Promise<TalreviaCollectors> collectorsPromise = Controllers.collectedBy().getCollectedByDeetsAsync(deets.getTalreviaType(), deets.getTalreviaId(), null);
                collectorsPromise.addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaCollectors>() {
                    @Override
                    public void onSuccessOnMainThread(TalreviaCollectors data) {
                        // Drops a response that belongs to a talrevia replaced by a later
                        // setDetails call while the request was pending.
                        if (deets != mDeets) {
                            return;
                        }
                        mSupportersManager = new SupportersManager(mObservable, deets, data.getReviews(), data.getThumbs(), 0);
                        updatePositions();
                    }
                });
            }

            // Lays the page out at once without supporters rows. The success listener lays it out
            // again when the data arrives.
            updatePositions();
        }
    }

    /**
     * Build a map of indexes for view types you want in your adapter
     */
    private Map<Integer, Integer> updateIndexViewTypes() {
        // Rows come in a fixed order, and only some are optional. For example, 3 tracks, a
        // non-empty about, no supporters and a followable spec give: player box 0, tracks 1 to 3
        // (start index 1), about 4, credits 5, tags 6, band bio 7, follow 8, legal 9, which is 10
        // items. With null details, only band bio 0 and legal 1 remain.
        Map<Integer, Integer> result = new HashMap<>();

        int index = 0;

        if (mDeets != null) {
            // Holder for playing the entire talrevia
            result.put(index++, R.id.limited_talrevia_player_box_holder);

            // Track List, only if there is more than one track on the talrevia
            if (mDeets.getTracks().length > 1) {
                // Records the first track row so that onBindViewHolder can turn a position into a
                // track index.
                mTrackListStartIndex = index;
                for (int i = 0, len = mDeets.getTracks().length; i < len; i++) {
                    result.put(index++, R.id.limited_talrevia_track_holder);
                }
            }

            // About holder
            if (!TextUtils.isEmpty(mDeets.getAbout())) {
                result.put(index++, R.id.limited_talrevia_about_holder);
            }

            // Credits holder
            result.put(index++, R.id.limited_talrevia_credits_holder);

            // Talrevia Supporters
            if (mSupportersManager != null && mSupportersManager.getSupportersCount() > 0) {
                result.put(index++, R.id.talrevia_collected_by_header);

                // Fan reviews
                mSupportersManager.setJustifiedSupportersStartIndex(index);
                int endIndex = mSupportersManager.getJustifiedSupportersEndIndex();
                while (index <= endIndex) {
                    result.put(index++, R.id.talrevia_collected_by_review);
                }
                // Reviews Expander
                if (mSupportersManager.shouldShowExpander()) {
                    result.put(index++, R.id.talrevia_collected_by_expander);
                }

                // Not Justified View
                if (!mSupportersManager.getUnjustifiedSupporters().isEmpty()) {
                    result.put(index++, R.id.talrevia_collected_by_supporters);
                }
            }

            // Tags holder
            result.put(index++, R.id.limited_talrevia_tags_holder);
        }

        // Band bio holder
        result.put(index++, R.id.limited_talrevia_band_bio_holder);

        // Discover Follow Holder
        if (mDeets != null && mDiscoverSpec != null && mDiscoverSpec.isFollowable()) {
            result.put(index++, R.id.limited_talrevia_discover_follow_holder);
        }

        // Legal holder - should always be there
        result.put(index++, R.id.limited_talrevia_legal_holder);

        return result;
    }

    private void updatePositions() {
        // Any change can shift every later row, so the whole map is rebuilt and the full data set
        // is reported as changed.
        mViewTypes = updateIndexViewTypes();
        LimitedTalreviaRecyclerAdapter.this.notifyDataSetChanged();
    }

    /**
     * Resubscribes to the player and rebinds the track rows, because player events are not
     * observed while paused.
     */
    public void onResume() {
        // Start listening to playerstate events
        if (mPlayer != null) {
            mPlayer.getEventTarget().addObserver(this);
        }

        // Repaint the tracks
        if (mTrackListStartIndex >= 0 && (mDeets != null && mDeets.getTracks() != null)) {
            // The range length is the track count, so it covers exactly the rows laid out from
            // mTrackListStartIndex.
            notifyItemRangeChanged(mTrackListStartIndex, mDeets.getTracks().length);
        }
    }

    public void onPause() {
        // Stop listening to playerstate events
        if (mPlayer != null) {
            mPlayer.getEventTarget().deleteObserver(this);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holderView;

        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Any id not listed, including the track holder id, gets a TrackHolder.
        switch (viewType) {
            case R.id.limited_talrevia_band_bio_holder:
                holderView = new BandBioHolder(inf.inflate(R.layout.talrevia_bio_view, parent, false));
                break;
            case R.id.limited_talrevia_discover_follow_holder:
                holderView = new DiscoverFollowHolder(inf.inflate(R.layout.limited_talrevia_discover_follow, parent, false));
                break;
            case R.id.limited_talrevia_player_box_holder:
                holderView = new PlayerBoxHolder(inf.inflate(R.layout.limited_talrevia_player_view_item, parent, false));
                break;
            case R.id.limited_talrevia_about_holder:
                holderView = new AboutHolder(inf.inflate(R.layout.limited_talrevia_about, parent, false));
                break;
            case R.id.limited_talrevia_credits_holder:
                holderView = new CreditsHolder(inf.inflate(R.layout.limited_talrevia_credits, parent, false));
                break;
            case R.id.limited_talrevia_tags_holder:
                holderView = new TagsHolder(inf.inflate(R.layout.limited_talrevia_tags_view, parent, false));
                break;
            case R.id.limited_talrevia_legal_holder:
                holderView = new LegalHolder(inf.inflate(R.layout.legal_holder, parent, false));
                break;
            case R.id.talrevia_collected_by_header:
                holderView = new CollectedByHeaderHolder(inf.inflate(R.layout.talrevia_collected_by_header, parent, false));
                break;
            case R.id.talrevia_collected_by_review:
                holderView = new FanReviewHolder(inf.inflate(R.layout.talrevia_collected_by_fan_review, parent, false));
                break;
            case R.id.talrevia_collected_by_supporters:
                holderView = new SupportersHolder(inf.inflate(R.layout.talrevia_collected_by_supporters_recycler, parent, false));
                break;
            case R.id.talrevia_collected_by_expander:
                holderView = new FanReviewExpanderHolder(inf.inflate(R.layout.talrevia_collected_by_expander, parent, false));
                break;
            default:
                holderView = new TrackHolder(inf.inflate(R.layout.talrevia_tracklist_item_view, parent, false));
                break;
        }

        return holderView;
    }

    @Override
    public void onBindViewHolder(ViewHolder holderView, int position) {
        // For track rows, position minus mTrackListStartIndex is the track index: with a start of
        // 1, position 3 binds track 2. Other rows get the same offset, which can be negative,
        // alongside the raw position.
        holderView.setLimitedTalreviaData(mDeets, mDiscoverSpec, mSupportersManager, mLyricStates, position - mTrackListStartIndex, position);
    }

    @Override
    public int getItemViewType(int position) {
        return mViewTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return mViewTypes.size();
    }

    // Respond to state events by telling this recyclerview to repaint the whole track list.
    private void playerStateEvent(final QueueCurrentTrackChangedEvent data) {
        if (mPlayer != null) {
            // Posts to the main looper so the adapter is notified on the UI thread, whatever
            // thread delivered the event.
            final Handler uiHandler = new Handler(Looper.getMainLooper());

            // Notify the tracks have changed
            Runnable updateTracks = new Runnable() {
                @Override
                public void run() {
                    // The checks run when the runnable executes, not when it is posted, so details
                    // cleared in between skip the notify.
                    if ((mDeets != null) && (mTrackListStartIndex >= 0) && (mDeets.getTracks().length > 0)) {
                        notifyItemRangeChanged(mTrackListStartIndex, mDeets.getTracks().length);
                    }
                }
            };
            uiHandler.post(updateTracks);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Dispatches by event type. Queue track changes repaint only the track rows, while a
        // show-all event rebuilds every position because the review rows change in number. Any
        // other data is ignored.
        if (data instanceof QueueCurrentTrackChangedEvent) {
            playerStateEvent((QueueCurrentTrackChangedEvent) data);
        }

        if (data instanceof SupportersManager.ShowAllEvent) {
            updatePositions();
        }
    }
}
