/*
 * Drives the detail screen for an owned collection item as a RecyclerView adapter. The screen is a
 * flat list of row view types, and each row is bound from fields shared across the adapter. bind()
 * stores the item, looks up its download entry and resume point, and starts three async loads
 * (collectors, tags, band info). It then builds the rows at once. Each load callback posts to the
 * main thread, stores its result and rebuilds the rows. Events from the player, the audio cache,
 * the collection controller and the adapter's own notifier go through update(). There they become
 * targeted row refreshes that rely on the row indices recorded by rebuildRows(), or a full
 * rebuild.
 */
package app.collection.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import api.Controllers;
import app.band2.BandFollowController;
import app.collectors.CollectorPager;
import app.collectors.CollectorsCache;
import app.collection.model.TimedEntry;
import events.DownloadItemEvent;
import events.CacheEvent;
import app.support2.Throttle;
import app.talrevia.access.TalreviaAlerts;
import app.talrevia.holders.ArtOverlayHolder;
import app.talrevia.holders.BandPreviewHolder;
import app.talrevia.holders.BaseTalreviaViewHolder;
import app.talrevia.holders.BlankItemHolder;
import app.talrevia.holders.DescriptionHolder;
import app.talrevia.holders.EmptyItemHolder;
import app.talrevia.holders.ExpandableViewHolder;
import app.talrevia.holders.FollowHolder;
import app.talrevia.holders.NoOpViewHolder;
import app.talrevia.holders.OwnedTalreviaViewHolder;
import app.talrevia.holders.PlaceholderViewHolder;
import app.talrevia.holders.PlayerHolder2;
import app.talrevia.holders.PreorderHolder;
import app.talrevia.holders.ReleaseInfoHolder;
import app.talrevia.holders.SupportedByViewHolder;
import app.talrevia.holders.SupporterReviewViewHolder;
import app.talrevia.holders.TagsViewHolder;
import app.talrevia.holders.TrackActionsViewHolder;
import app.talrevia.holders.TrackHolder;
import app.talrevia.holders.TrackLyricsHolder;

/**
 * Acts as its own observer and as the callback target for track rows and for the collectors, tags
 * and band-info loaders, so all results land in one place.
 */
public class OwnedTalreviaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Observer, TrackHolder.TrackCallbacks, CollectorsCache.CollectorsCallback, CollectorsCache.TagsCallback, BandFollowController.BandInfoCallback {

    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Handed to the CollectorPager built in onResult, so pager changes come back to this adapter
     * through update().
     */
    public final WeakObservable talreviaObservable;

    @Nullable public BandInfo bandInfo;

    /**
     * One entry per adapter position, holding that row's R.id view type. getItemCount and
     * getItemViewType read it, and rebuildRows replaces the whole list.
     */
    public List<Integer> rowTypes = new ArrayList<>();

    /**
     * Row indices of the player row and the first track row; -1 until rebuildRows adds those rows.
     * rebuildRows assigns each one only when it adds the matching row.
     */
    public int playerRow = -1;
    public int trackRowStart = -1;
    /**
     * Boxed so notifyDownloadRow can null-check it; it starts at -1 and rebuildRows sets it when
     * it adds the download controls row.
     */
    public Integer downloadRow = -1;
    /**
     * Null until the first rebuildRows, which sets it to 0; it is exposed through
     * getCollectedByRow.
     */
    @Nullable public Integer collectedByRow;
    /**
     * Null until the collectors load succeeds; while it is null, or its total count is zero,
     * rebuildRows adds no collected-by section.
     */
    @Nullable public CollectorPager collectedBy = null;

    /**
     * Whether track rows draw cache progress; resumeListeners syncs it with the track cache
     * indicator setting.
     */
    public boolean showProgress = false;

    // limits how often download progress refreshes the track rows
    public final Throttle progressThrottle = new Throttle(100L);
    /**
     * Lyrics toggle per track ID, recreated empty on every bind; a missing key is bound as lyrics
     * hidden.
     */
    public Map<Long, Boolean> lyricsStates;

    /**
     * Computed in bind; when false, getPlaybackRate always returns 1.
     */
    public boolean isSpeedAdjustable;

    /**
     * Held weakly so the adapter does not keep its host's listeners alive. get() may return null,
     * and setListeners must run before the download row is bound or a track's more button is
     * tapped, since those paths dereference these references.
     */
    public WeakReference<OnClickListener> primaryClickListener;
    public WeakReference<OnClickListener> secondaryClickListener;
    public WeakReference<OnClickListener> tertiaryClickListener;
    public WeakReference<OnLongClickListener> longClickListener;
    public WeakReference<TalreviaFragment.OnTrackClickListener> trackClickListener;
    public WeakReference<TalreviaFragment.TrackActionListener> collectorListener;
    public WeakReference<TalreviaFragment.ArtRefreshListener> artRefreshListener;

    /**
     * Shared by the art row and the player row; a tap either toggles the current playback or
     * starts this item.
     */
    public final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            startPlayback(view.getContext());
        }
    };

    public CollectionItem collectionItem;
    @Nullable public TrackMetadata trackMetadata;
    public DiscoverSpec discoverSpec;
    /**
     * Track to start playback from, taken from the saved resume entry or the bind argument. Both
     * playback paths clear it after showing the confirm dialog, so it applies at most once.
     */
    public Long trackId;
    // position to resume playback from; null when starting fresh
    public Float cacheProgress;
    /**
     * Download entry for this item, or null when there is none; bound into the download controls
     * row.
     */
    @Nullable public DownloadItem audioCache;
    public boolean isDownloading = false;

    public List<Tag> tags;

    /**
     * Both derived from the item in bind; together they key the audio cache lookup.
     */
    public DownloadItem.ItemType cacheType;
    public long talreviaId;

    /**
     * Registration happens in the constructor, so the adapter listens before bind runs;
     * unregisterListeners removes the external observers.
     */
    public OwnedTalreviaAdapter(@Nullable TrackMetadata trackMetaData) {
        this.trackMetadata = trackMetaData;
        talreviaObservable = new WeakObservable("talrevia recycler adapter");
        // The adapter observes its own notifier. The CollectorPager built in onResult
        // reports changes through this notifier, which arrive in update() as ChangeEvent and
        // trigger a rebuild.
        talreviaObservable.addObserver(this);
        // Adds the player, audio cache and collection controller observers, all of which feed
        // update().
        registerObservers();
    }

    /**
     * Each source delivers through update(), which handles player notifications, cache events and
     * download-item events by type.
     */
    private void registerObservers() {
        PlayerStateNotifier.getInstance().getObservable().register(this);
        AudioCache.getInstance().getObservableEvents().addObserver(this);
        Controllers.getCollectionController().observable.addObserver(this);
    }

    /**
     * Mirrors registerObservers; the self-observation through talreviaObservable added in the
     * constructor stays in place.
     */
    private void unregisterObservers() {
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        AudioCache.getInstance().getObservableEvents().deleteObserver(this);
        Controllers.getCollectionController().observable.deleteObserver(this);
    }

    /**
     * Order matters: fields and the resume point are set before the async loads and the first
     * rebuildRows, because rows and playback read them.
     */
    public void bind(Context context, CollectionItem collectionItem, DiscoverSpec manageSpec, @Nullable Long trackId, boolean tryPlay) {
        this.collectionItem = collectionItem;
        this.discoverSpec = manageSpec;

        int size = this.collectionItem.getTracks().size();
        // Sized to the track count; rebinding discards earlier lyrics toggles.
        lyricsStates = new HashMap<Long, Boolean>(size);

        // The item's type string is mapped to a cache item type, and with the item ID it finds any
        // existing download entry.
        cacheType = DownloadItem.ItemType.fromString(collectionItem.getTalreviaType());
        talreviaId = collectionItem.getTalreviaID();
        audioCache = AudioCache.getInstance().findEntry(cacheType, talreviaId);
        // Speed controls show when the podcast controls setting is on or the band's genre is
        // spoken word.
        isSpeedAdjustable = Controllers.getSettingsStore().isShowPodcastPlayerControls() || Genre.isSpokenWord(collectionItem.getBandInfo().getGenreID());
        TimedEntry timedEntry = ModelController.getInstance().getContextResume(collectionItem.getCollectionID());
        // When a resume entry exists, its end time is used as the track ID and its count as the
        // start position, and the bind argument is ignored. Otherwise the given track is used and
        // playback starts at 0.
        if (timedEntry != null) {
            this.trackId = timedEntry.getEndTime();
            this.cacheProgress = (float) timedEntry.getCount();
        }
        else {
            this.trackId = trackId;
            this.cacheProgress = null;
        }

        // These loaders answer through the onResult and onBandInfo callbacks below, each of which
        // posts to the main thread and rebuilds the rows.
        CollectorsCache.getInstance().loadCollectors(collectionItem.getCollectionID(), this);
        CollectorsCache.getInstance().loadTags(collectionItem.getCollectionID(), collectionItem.getBandID(), this);
        BandFollowController.getInstance().fetchBandName(collectionItem.getBandID(), this);

        // Builds rows from what is known now, so the screen shows before the async results arrive;
        // each result triggers another rebuild.
        rebuildRows();

        // Playback only starts when this item is not already playing, since startPlayback would
        // otherwise pause it.
        if (tryPlay && !isCurrentlyPlaying()) {
            startPlayback(context);
        }
    }

    /**
     * Only the download controls row depends on this flag, so only that row is refreshed.
     */
    public void setDownloading(boolean downloading) {
        this.isDownloading = downloading;
        notifyDownloadRow();
    }

    public void clearAudioCache() {
        audioCache = null;
        notifyDownloadRow();
    }

    public void setListeners(OnClickListener primaryClick, OnClickListener secondaryListener, OnClickListener tertiaryListener,
                             OnLongClickListener longClick, TalreviaFragment.OnTrackClickListener onTrackClicked,
                             TalreviaFragment.TrackActionListener collectorListener, TalreviaFragment.ArtRefreshListener artRefreshListener) {
        this.primaryClickListener = new WeakReference<>(primaryClick);
        this.secondaryClickListener = new WeakReference<>(secondaryListener);
        this.tertiaryClickListener = new WeakReference<>(tertiaryListener);
        this.longClickListener = new WeakReference<>(longClick);
        this.trackClickListener = new WeakReference<>(onTrackClicked);
        this.collectorListener = new WeakReference<>(collectorListener);
        this.artRefreshListener = new WeakReference<>(artRefreshListener);
    }

    public void unregisterListeners() {
        unregisterObservers();
    }

    /**
     * Re-registers the observers and re-reads the cache indicator setting. If the setting is
     * unchanged, track rows are refreshed only when they exist. If it changed, for example from
     * off to on while the screen was paused, showProgress flips and all track rows are rebound
     * with progress shown.
     */
    public void resumeListeners() {
        registerObservers();

        boolean progressEnabled = Controllers.getSettingsStore().isTrackCacheIndicators();
        if (progressEnabled == showProgress) {
            if (trackRowStart >= 0 && collectionItem != null) {
                notifyItemRangeChanged(trackRowStart, collectionItem.getTracks().size());
            }
        } else {
            showProgress = progressEnabled;
            notifyItemRangeChanged(trackRowStart, collectionItem.getTracks().size());
        }
    }

    /**
     * Radio and playlist playback never count. A single-track item matches on track ID; an album
     * matches when the current track's album ID equals this item's ID.
     */
    public boolean isCurrentlyPlaying() {
        TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();

        if (currentTrack != null && !currentTrack.isRadio() && !currentTrack.isPlaylist()) {
            if (collectionItem.isTrack()) {
                return currentTrack.getTrackID() == this.collectionItem.getTalreviaID();
            }
            else if (collectionItem.isAlbum() &&
                    currentTrack.getAlbumID() != null &&
                    currentTrack.getAlbumID() == this.collectionItem.getTalreviaID()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private TrackInfo getCurrentTrackInfo() {
        // Chooses the track shown in the player row: the pending or resume track when one is set,
        // else the first streamable track. Returns null when neither index is found.
        Integer firstTrackIndex;
        if (trackId != null) {
            firstTrackIndex = this.collectionItem.getIndexForTrackID(trackId);
        }
        else {
            firstTrackIndex = this.collectionItem.firstStreamableTrackIndex();
        }
        if (firstTrackIndex != null && this.collectionItem.getTracks().get(firstTrackIndex) != null) {
            return this.collectionItem.getTracks().get(firstTrackIndex).toTrackInfo(collectionItem.getShareURL());
        }

        return null;
    }

    public Integer getCollectedByRow() {
        return collectedByRow;
    }

    public long getTalreviaId() {
        return talreviaId;
    }

    public DownloadItem getAudioCache() {
        return this.audioCache;
    }

    public DownloadItem.ItemType getCacheType() {
        return cacheType;
    }

    /**
     * True only when a download entry exists and its state is STOPPED.
     */
    public boolean isDownloadStopped() {
        DownloadItem item = audioCache;
        return item != null && item.getState() == DownloadItem.DownloadState.STOPPED;
    }

    public boolean isDownloadable() {
        CollectionItem item = this.collectionItem;
        return item != null && item.isDownloadable();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the row's view type. Each case binds from the shared fields, and every
        // type without its own case goes through the BaseTalreviaViewHolder binding with the row
        // position.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case R.id.talrevia_band_bio_holder:
                ((BandPreviewHolder)viewHolder).bind(this.bandInfo, this.collectionItem.getTalreviaType(), this.collectionItem.getTalreviaID(), true);
                break;

            case R.id.talrevia_tags_holder:
                ((TagsViewHolder)viewHolder).setTags(this.tags, "discover_limited_talrevia_tag_tap");
                break;

            case R.id.talrevia_track_lyrics_holder: {
                ((TrackLyricsHolder)viewHolder).bindCollectionTrack(this.collectionItem.getTracks().get(0));
                break;
            }

            case R.id.talrevia_track_holder: {
                TrackHolder holder = (TrackHolder)viewHolder;
                // The track index is the position minus the first track row; for example, with
                // trackRowStart 4, position 6 binds the third track.
                CollectionTrack collectionTrack = this.collectionItem.getTracks().get(position - trackRowStart);

                TrackInfo currentTrackInfo = PlayerController.getInstance().getCurrentTrack();
                // A row shows as playing only when this item is the current one and the current
                // track ID equals the row's track.
                boolean isPlaying = isCurrentlyPlaying() && currentTrackInfo != null && currentTrackInfo.getTrackID() == collectionTrack.getID();
                Boolean isShowingLyrics = lyricsStates.get(collectionTrack.getID());
                // A cache state of -1 marks a failed download, and otherwise it is a fraction from
                // 0 to 1, so 0.37 becomes 37 percent.
                boolean failed = collectionTrack.getCacheState() == -1f;
                int cacheProgress = (int) (collectionTrack.getCacheState() * 100);

                holder.bindTrack(collectionTrack, isPlaying, isShowingLyrics != null ? isShowingLyrics.booleanValue() : false, this);
                holder.setCacheProgress(showProgress, failed, cacheProgress);
                break;
            }

            case R.id.talrevia_art_holder: {
                ArtOverlayHolder overlayHolder = (ArtOverlayHolder)viewHolder;
                overlayHolder.bindArt(this.collectionItem, clickListener);
                break;
            }
            case R.id.talrevia_player_holder: {
                PlayerHolder2 playerHolder = (PlayerHolder2)viewHolder;
                TrackInfo trackInfo = getCurrentTrackInfo();
                // Shows play or pause state and the chosen track, and shares the click listener
                // that starts or toggles playback.
                playerHolder.bindPlayer(isCurrentlyPlaying(), trackInfo, isSpeedAdjustable, clickListener);
                break;
            }

            case R.id.talrevia_download_controls_holder: {
                TrackActionsViewHolder actionsHolder = (TrackActionsViewHolder)viewHolder;
                // Binds download state and queue action, then attaches the host's click listeners,
                // any of which may now be null.
                actionsHolder.updateDownload(cacheType, audioCache, isDownloading);
                actionsHolder.updateQueue(TalreviaAlerts.getQueueAction(this.collectionItem.getTalreviaKey()));
                actionsHolder.setListeners(primaryClickListener.get(), secondaryClickListener.get(), tertiaryClickListener.get(), longClickListener.get());
                break;
            }

            default:
                ((BaseTalreviaViewHolder) viewHolder).bindCollectionItem(this.collectionItem, discoverSpec, collectedBy, position);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type maps to one holder and layout; unknown types fall back to a separator
        // row.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case R.id.talrevia_art_holder:
                return new ArtOverlayHolder(inflater.inflate(R.layout.talrevia_art_view, parent, false));

            case R.id.talrevia_player_holder:
                return new PlayerHolder2(inflater.inflate(R.layout.owned_talrevia_player, parent, false));

            case R.id.talrevia_band_bio_holder:
                return new  BandPreviewHolder(inflater.inflate(R.layout.talrevia_bio_view, parent, false));

            case R.id.talrevia_tags_holder:
                return new TagsViewHolder(inflater.inflate(R.layout.owned_talrevia_tags_view, parent, false));

            case R.id.talrevia_discover_follow_holder:
                return new FollowHolder(inflater.inflate(R.layout.unowned_talrevia_discover_follow, parent, false));

            case R.id.talrevia_credits_holder:
                return new ReleaseInfoHolder(inflater.inflate(R.layout.owned_talrevia_credits, parent, false));

            case R.id.talrevia_about_holder:
                return new DescriptionHolder(inflater.inflate(R.layout.owned_talrevia_about, parent, false));

            case R.id.talrevia_separator_holder:
                return new EmptyItemHolder(inflater.inflate(R.layout.talrevia_separator, parent, false));

            case R.id.talrevia_double_line_separator_holder:
                return new PlaceholderViewHolder(inflater.inflate(R.layout.talrevia_double_line_separator, parent, false));

            case R.id.talrevia_collected_by_header:
                return new BlankItemHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_header, parent, false));

            case R.id.talrevia_collected_by_supporters:
                return new SupportedByViewHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_supporters_recycler, parent, false));

            case R.id.talrevia_collected_by_review:
                return new SupporterReviewViewHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_fan_review, parent, false));

            case R.id.talrevia_collected_by_expander:
                return new ExpandableViewHolder(inflater.inflate(R.layout.talrevia_collected_by_expander, parent, false));

            case R.id.talrevia_download_controls_holder:
                return new TrackActionsViewHolder(inflater.inflate(R.layout.talrevia_download_controls_view, parent, false));

            case R.id.talrevia_track_holder:
                return new TrackHolder(inflater.inflate(R.layout.talrevia_tracklist_item_view, parent, false));

            case R.id.talrevia_preorder_note_holder:
                return new PreorderHolder(inflater.inflate(R.layout.talrevia_preorder_note, parent, false));

            case R.id.talrevia_track_lyrics_holder:
                return new TrackLyricsHolder(inflater.inflate(R.layout.owned_talrevia_track_lyrics, parent, false));

            case R.id.talrevia_fan_controls_holder:
                return new OwnedTalreviaViewHolder(inflater.inflate(R.layout.talrevia_fan_controls_view, parent, false));

            case R.id.talrevia_legal_holder:
                return new NoOpViewHolder(inflater.inflate(R.layout.legal_holder, parent, false));

            default:
                return new EmptyItemHolder(inflater.inflate(R.layout.talrevia_separator, parent, false));
            }
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return rowTypes.size();
    }

    /**
     * With timerLimited set, the update is skipped while the progress throttle is active. Returns
     * true only when a track with this ID was found and its state was set.
     */
    public final boolean updateTrackCacheState(long trackId, float progress, boolean timerLimited) {
        if (!timerLimited || !progressThrottle.isThrottled()) {
            CollectionTrack track = collectionItem.getTrackByID(trackId);
            if (track != null) {
                track.setCacheState(progress);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns early when there is no item, no tracks, or no purged-ID list on the event.
     */
    public final void applyCacheEvent(CacheEvent event) {
        if (this.collectionItem == null || this.collectionItem.getTracks().isEmpty() || event.getPurgedTrackIds() == null) {
            return;
        }

        boolean updated = true;
        switch (event.getType()) {
            case CACHED:
                // Completion is stored as 1 and errors as -1, matching what onBindViewHolder reads
                // as full and failed.
                updated = updateTrackCacheState(event.getTrackId(), 1f, false);
                break;
            case ERROR:
                updated = updateTrackCacheState(event.getTrackId(), -1f, false);
                break;
            case PROGRESS:
                // Progress is bytes cached over total bytes, so 512 of 2048 gives 0.25; these
                // updates go through the throttle.
                float progress = (float) event.getBytesCached() / event.getTotalBytes();
                updated = updateTrackCacheState(event.getTrackId(), progress, true);
                break;
            case PURGED:
                // Each purged track is reset to 0. updated stays true even when none of the IDs
                // matched a track here.
                List<Long> purged = event.getPurgedTrackIds();
                if (purged != null) {
                    for (Long id : event.getPurgedTrackIds()) {
                        updateTrackCacheState(id, 0f, false);
                    }
                }
                else {
                    updated = false;
                }
                break;

            default:
                updated = false;
        }
        // Every track row is rebound, because one event can touch several tracks.
        if (updated) {
            notifyItemRangeChanged(trackRowStart, collectionItem.getTracks().size());
        }
    }

    /**
     * Events for other collections are ignored. A removal clears the entry, and any other type
     * re-reads the entry from the cache by key.
     */
    public void onAudioCacheChanged(DownloadItemEvent cacheEvent) {
        if (!cacheEvent.getKey().equals(collectionItem.getCollectionID())) {
            return;
        }

        if (cacheEvent.getType() == DownloadItemEvent.Type.REMOVED) {
            this.audioCache = null;
        }
        else {
            this.audioCache = AudioCache.getInstance().getEntryByKey(collectionItem.getCollectionID());
        }
        notifyDownloadRow();
    }

    /**
     * Forwards the track to the host's listener when it is still alive.
     */
    @Override
    public void onMoreClicked(CollectionTrack track) {
        if (trackClickListener.get() != null) {
            trackClickListener.get().onTrackSelected(track);
        }
    }

    @Override
    public void onLyricsToggled(long trackId, boolean isEnabled) {
        // Stored so that rebinding a recycled row keeps its lyrics state.
        lyricsStates.put(trackId, isEnabled);
    }

    /**
     * Does nothing for an unknown track, or when offline and the track is not cached. Otherwise it
     * asks to confirm clearing the queue and plays this track from 0.
     */
    @Override
    public void onTrackClicked(Context context, long id) {
        CollectionTrack track = this.collectionItem.getTrackByID(id);

        if (track == null) {
            return;
        }

        if (!Platform.getNetwork().isConnected() && !track.isCached()) {
            return;
        }

        TalreviaAlerts.showClearQueueOwnedDialog(context, new TalreviaAlerts.ConfirmCallback() {
            @Override
            public void onResult(boolean success) {
                PlayerController controller = PlayerController.getInstance();
                if (success) {
                    controller.playCollectionItem(
                            OwnedTalreviaAdapter.this.collectionItem.getCollectionID(),
                            track.getID(), 0f, getPlaybackRate(), trackMetadata
                    );
                }
            }
        });

        // The pending track and resume position are cleared right after the dialog is shown, so a
        // later start uses the defaults.
        this.trackId = null;
        this.cacheProgress = null;
    }

    /**
     * Toggles pause when this item is already playing. Otherwise it starts playback after
     * confirmation when a track is cached or the network is up, and shows the offline snackbar
     * when neither holds.
     */
    public final void startPlayback(final Context context) {
        PlayerController controller = PlayerController.getInstance();

        if (isCurrentlyPlaying()) {
            controller.playPause();
        }
        else if (collectionItem != null && (hasCachedTrack() || Platform.getNetwork().isConnected())) {
            // Start position, rate and track are captured before the dialog because the fields are
            // cleared right after it is shown; a null resume position means start at 0.
            final float startPosition = this.cacheProgress == null ? 0f : this.cacheProgress;
            final float playbackRate = getPlaybackRate();
            final Long trackIdValue = this.trackId;

            TalreviaAlerts.showClearQueueOwnedDialog(context, new TalreviaAlerts.ConfirmCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        controller.playCollectionItem(
                            OwnedTalreviaAdapter.this.collectionItem.getCollectionID(),
                            trackIdValue,
                            startPosition,
                            playbackRate,
                            trackMetadata
                        );
                        if (artRefreshListener.get() != null) {
                            artRefreshListener.get().onArtVisible();
                        }
                    }
                }
            });

            this.trackId = null;
            this.cacheProgress = null;
        }
        else {
            Controllers.getViewUtils().showOfflineSnackbar(context);
        }
    }

    /**
     * Uses the player's current rate only for speed-adjustable items, so music always plays at
     * rate 1.
     */
    public final float getPlaybackRate() {
        if (isSpeedAdjustable) {
            return PlayerController.getInstance().getPlaybackRateValue();
        }
        return 1f;
    }

    /**
     * False without an item; otherwise true as soon as any track reports it is cached.
     */
    public final boolean hasCachedTrack() {
        if (collectionItem == null) {
            return false;
        }

        for (CollectionTrack track : collectionItem.getTracks()) {
            if (track.isCached()) {
                return true;
            }
        }

        return false;
    }
    /**
     * Lays out rows in a fixed order. For example, a streamable three-track album with no about
     * text, collectors, tags, band info or follow option, from the user's own band, gives art 0,
     * player 1, download 2, separator 3, tracks 4 to 6, credits 7, double separator 8 and legal 9.
     */
    public final void rebuildRows() {
        int preOrderViewType = R.id.talrevia_preorder_note_holder;
        List<Integer> typeList = new ArrayList<Integer>();

        typeList.add(R.id.talrevia_art_holder);
        collectedByRow = 0;

        // Streaming counts as restricted unless at least one track has an audio URL and a positive
        // duration.
        boolean isStreamingRestricted = true;
        List<CollectionTrack> tracks = collectionItem.getTracks();
        for (int i = 0, n = tracks.size(); i < n; i ++) {
            CollectionTrack track = tracks.get(i);
            if (!TextUtils.isEmpty(track.getAudioURL()) && track.getDuration() > 0f) {
                isStreamingRestricted = false;
            }
        }

        // When restricted there is no player or download row, and a preorder note takes their
        // place; when streamable, the note goes after the tracks instead.
        if (isStreamingRestricted) {
            if (collectionItem.isPreorder()) {
                typeList.add(preOrderViewType);
            }
        }
        else {
            playerRow = typeList.size();
            typeList.add(R.id.talrevia_player_holder);
        }

        if (!isStreamingRestricted) {
            downloadRow = typeList.size();
            typeList.add(R.id.talrevia_download_controls_holder);
        }

        typeList.add(R.id.talrevia_separator_holder);

        // A single-track item gets a lyrics row only if it has lyrics, and an item with several
        // tracks lists them. An album with exactly one track gets neither.
        if (collectionItem.isTrack() && collectionItem.getTracks().size() == 1) {
            if (!TextUtils.isEmpty(collectionItem.getTracks().get(0).getLyrics())) {
                typeList.add(R.id.talrevia_track_lyrics_holder);
            }
        }
        else if (collectionItem.getTracks().size() > 1){
            trackRowStart = typeList.size();

            for (int size = collectionItem.getTracks().size(), i = 0; i < size; i++) {
                typeList.add(R.id.talrevia_track_holder);
            }
        }

        if (!isStreamingRestricted && collectionItem.isPreorder()) {
            typeList.add(preOrderViewType);
        }

        if (!TextUtils.isEmpty(collectionItem.getAbout())) {
            typeList.add(R.id.talrevia_about_holder);
        }

        typeList.add(R.id.talrevia_credits_holder);

        // Header, then the visible reviews, then an expander when the pager has more, then a
        // supporters row when it has secondary items.
        if (collectedBy != null && collectedBy.getTotalCount() > 0) {
            typeList.add(R.id.talrevia_collected_by_header);

            // Tells the pager the position of its first review row so it can map positions to its
            // own items.
            collectedBy.setOffset(typeList.size());

            for (int size = collectedBy.getVisibleCount(), i = 0; i < size; i++) {
                typeList.add(R.id.talrevia_collected_by_review);
            }

            if (collectedBy.hasMore()) {
                typeList.add(R.id.talrevia_collected_by_expander);
            }

            if (!collectedBy.getSecondaryItems().isEmpty()) {
                typeList.add(R.id.talrevia_collected_by_supporters);
            }
        }

        if (tags != null && !tags.isEmpty()) {
            typeList.add(R.id.talrevia_tags_holder);
        }

        typeList.add(R.id.talrevia_double_line_separator_holder);

        if (bandInfo != null) {
            typeList.add(R.id.talrevia_band_bio_holder);
        }
        if (this.discoverSpec != null && this.discoverSpec.isFollowable()) {
            typeList.add(R.id.talrevia_discover_follow_holder);
        }

        // Fan controls appear only for other artists' items that have a page URL or a gift sender.
        if (!Controllers.getSubscriptionsController().isOwnBand(collectionItem.getBandID())) {
            if (collectionItem.getPageURL() != null || collectionItem.getGiftSenderName() != null) {
                typeList.add(R.id.talrevia_fan_controls_holder);
            }
        }

        typeList.add(R.id.talrevia_legal_holder);

        this.rowTypes = typeList;
        // Positions may shift after any rebuild, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * On player state changes, only rows whose look depends on playback are rebound: the player
     * row, the track rows and the download row.
     */
    public final void updateRowPositions() {
        if (playerRow >= 0) {
            notifyItemChanged(playerRow);
        }

        if (trackRowStart >= 0 && !collectionItem.getTracks().isEmpty()) {
            notifyItemRangeChanged(trackRowStart, collectionItem.getTracks().size());
        }

        if (downloadRow >= 0) {
            notifyItemChanged(downloadRow);
        }
    }

    /**
     * Posts to the main looper so it can be called from any thread, since adapter notifications
     * must run there.
     */
    public final void notifyDownloadRow() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Integer row = downloadRow;
                if (row != null) {
                    notifyItemChanged(row.intValue());
                }
            }
        });
    }

    @Override
    public void onResult(final TalreviaCollectors collectors, Throwable t) {
        if (t != null) {
            LOG.error("OwnedTalreviaAdapter - error requesting talrevia collectors for " +  collectionItem.getCollectionID() + ": " + t.getLocalizedMessage());
        }
        else {
            if (collectors != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        collectedBy = new CollectorPager(talreviaObservable, null, collectors.getReviews(), collectors.getThumbs(), 0L);
                        rebuildRows();
                    }
                });
            }
        }
    }

    @Override
    public void onResult(final List<Tag> tags, Throwable t) {
        if (t != null) {
            LOG.error("OwnedTalreviaAdapter - error loading tags for " + collectionItem.getCollectionID() + ": " + t.getLocalizedMessage());
        }
        else {
            if (tags != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OwnedTalreviaAdapter.this.tags = tags;
                        rebuildRows();
                    }
                });
            }
        }
    }

    //region follow controller callbacks
    @Override
    public void onBandInfo(final BandInfo bandInfo, Throwable t) {
        // Band info arrives from the follow controller. Errors are logged, and a non-null result
        // is stored on the main thread and rebuilt into the band bio row.
        if (t != null) {
            LOG.error("OwnedTalreviaAdapter - error requesting band info for " + collectionItem.getBandID() + ": " + t.getLocalizedMessage());
        }

        else if (bandInfo != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OwnedTalreviaAdapter.this.bandInfo = bandInfo;
                    rebuildRows();
                }
            });
        }
    }
    //endregion

    //region observer & callbacks
    @Override
    public void update(Observable observable, final Object object) {
        // Observers may be called on any thread, so each event is handled on the main looper and
        // routed by its runtime type; unknown types are ignored.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Player notifications only rebind the playback-dependent rows.
                if (object instanceof PlayerStateNotifier.NotificationType) {
                    updateRowPositions();
                }

                else if (object instanceof CacheEvent) {
                    applyCacheEvent((CacheEvent)object);
                }

                else if (object instanceof DownloadItemEvent) {
                    onAudioCacheChanged((DownloadItemEvent)object);
                }

                else if (object instanceof CollectorPager.ChangeEvent) {
                    // A pager change can add or remove collected-by rows, so the whole layout is
                    // rebuilt.
                    rebuildRows();
                }
            }
        });
    }
    //endregion
}
