package app.collection.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import api.Controllers;

import app.band2.BandFollowController;
import app.collectors.CollectorPager;
import app.collectors.CollectorsCache;
import app.talrevia.access.TalreviaAlerts;
import app.talrevia.holders.BaseTalreviaViewHolder;
import app.talrevia.holders.BandPreviewHolder;
import app.talrevia.holders.BlankItemHolder;
import app.talrevia.holders.DescriptionHolder;
import app.talrevia.holders.ExpandableViewHolder;
import app.talrevia.holders.FollowHolder;
import app.talrevia.holders.MerchImagesHolder;
import app.talrevia.holders.NoOpViewHolder;
import app.talrevia.holders.PlayerHolder;
import app.talrevia.holders.ReleaseInfoHolder;
import app.talrevia.holders.SupportedByViewHolder;
import app.talrevia.holders.SupporterReviewViewHolder;
import app.talrevia.holders.TagsViewHolder;
import app.talrevia.holders.TrackItemHolder;
import app.talrevia.holders.TrackLyricsHolder;
import app.talrevia.holders.TalreviaActionsHolder;
import app.talrevia.holders.TalreviaArtHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import util.StringUtils;

// managing the list of items
public class UnownedTalreviaAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements  Observer,
                    CollectorsCache.CollectorsCallback,
                    CollectorsCache.TagsCallback,
                    CollectorsCache.LyricsCallback,
                    BandFollowController.BandInfoCallback,
                    TrackItemHolder.TrackActionListener{

    public final static BCLog log = BCLog.UI_LOG;

    // metadata needed for play analytics events
    public TrackMetadata trackMetadata;

    public UnownedTalreviaDetails details;

    // for the Discover follow button
    public DiscoverSpec discoverSpec;

    // analytics property (page that clicked through to here)
    public String referrer;

    // for the band bio view
    public BandInfo bandInfo;

    /**
     * Stays null until the collectors load finishes; buildRows() leaves out the whole collectors
     * section while it is null or empty.
     */
    public CollectorPager collectors = null;

    public List<Tag> tags;

    // Which tracks have their lyrics expanded?
    public Map<Long, Boolean> selectedTracks;

    // the list of different viewholder types that we need, in ViewID form
    public List<Integer> holderTypes = new ArrayList<>();

    // row positions used for partial refreshes on player changes
    public int playerRow = -1;
    /**
     * -1 means the row is not in the current list; refreshPlaybackRows() and setStreamingEnabled()
     * skip a row while its index is below 0.
     */
    public int firstTrackRow = -1;

    // eventbus
    public final WeakObservable eventBus;

    // streaming enabled or disabled
    public boolean streamingEnabled = true;

    /**
     * Starts listening to two sources: its own eventBus, which the CollectorPager built in the
     * collectors callback posts to, and the shared player notifier. Call release() when done,
     * because the player notifier keeps a reference to this adapter.
     */
    public UnownedTalreviaAdapter(
            TrackMetadata trackMetadata,
            boolean streamingEnabled) {

        super();
        // The adapter observes its own bus, so a CollectorPager.ChangeEvent comes back through
        // update() and rebuilds the rows.
        eventBus = new WeakObservable("UnownedTalreviaAdapter");
        eventBus.addObserver(this);
        this.trackMetadata = trackMetadata;
        this.streamingEnabled = streamingEnabled;

        registerObserver();
    }

    private void registerObserver() {
        // listen for changes in the player (e.g. pause, stop, and track/album change) so we can update display accordingly
        PlayerStateNotifier.getInstance().getObservable().subscribe(this);
    }

    private void unregisterObserver() {
        // stop listening for player updates
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
    }

    public final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayClicked(view.getContext());
                }
            };

    // return the track that will be featured for tentative playback
    @Nullable
    private TrackInfo getFeaturedTrackInfo() {
        // grab the featured ID if any
        Long featuredId = details.getFeaturedTrackID();
        // find the associated index, otherwise return first index if no featured track
        Integer index = featuredId != null ? details.getIndexForTrackID(featuredId) : details.firstStreamableTrackIndex();

        // navigate tracklist if a featured track and one of its tracks IDs matches
        if (index != null && details.getTracks().get(index) != null) {
            return details.getTracks().get(index).toTrackInfo(details.getBandcampUrl());

            // album or track has no featured track designated
        } else {
            return null;
        }
    }

    /**
     * Tapping play toggles pause when this talrevia already owns the player. Otherwise it asks
     * before replacing the queue, or opens settings when there are no details or streaming is off.
     */
    private void onPlayClicked(Context context) {

        final PlayerController controller = PlayerController.getInstance();
        // is this current?
        boolean isCurrent = isCurrentTalreviaPlaying();

        // toggle pause if this talrevia is currently playing
        if (isCurrent) {
            controller.playPause();

            // otherwise play featured track (with autoplay)
        } else {
            // allow unowned streaming only if it's enabled
            if (details != null && streamingEnabled) {

                // verify that the user wants to clear the queue and play this album
                TalreviaAlerts.showClearQueueUnownedDialog(context, new TalreviaAlerts.ConfirmCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // if result, go for playing this track, otherwise assume cancel and do nothing
                        if (result) {
                            // for analytics tracking
                            ImageId bandArtId = bandInfo == null ?
                                    null :
                                    bandInfo.getBioImageID();

                            // Passes the featured ID as it stands, so it may be null when the
                            // talrevia has no featured track.
                            controller.playUnownedTalrevia(details,
                                    details.getFeaturedTrackID(),
                                    bandArtId,
                                    trackMetadata,
                                    referrer);
                        }
                    }
                });

            } else {
                com.mivevex.android.TellaTo.getInstance().openSettings();
            }
        }
    }

    //
    // Observer interface
    // react to player state/track change
    //

    @Override
    public void update(Observable observable, final Object arg) {

        // posting UI updates on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // special handling for player state changes to refresh state
                if (arg instanceof PlayerStateNotifier.NotificationType) {
                    refreshPlaybackRows();

                    // otherwise, check for some collectors data work to do
                } else if (arg instanceof CollectorPager.ChangeEvent) {
                    buildRows();
                }
            }
        });
    }

    // check the player state and refresh the playback indicator if needed, or update the featured track
    private void refreshPlaybackRows() {
        // specific updates when the player is available
        if (playerRow >= 0) {

            // always redraw the player row for state updates
            notifyItemChanged(playerRow);
        }

        // force a refresh on the list of tracks when the current item changes (help display playback order icons)
        if (firstTrackRow >= 0 && !details.getTracks().isEmpty()) {
            // Track rows are contiguous from firstTrackRow, with one row per track, so this range
            // covers every track row.
            notifyItemRangeChanged(firstTrackRow, details.getTracks().size());
        }
    }

    /**
     * CollectorsCallback
     */

    @Override
    public void onResult(final TalreviaCollectors result, Throwable error) {

        if (error != null) {
            // Relies on setTalrevia() having set details before the load was requested.
            log.error("UnownedTalreviaAdapter - error requesting talrevia collectors for " + details.getTalreviaKey() + ": " + error.getLocalizedMessage());

        } else if (result != null) {
            // The field updates and the rebuild go to the main thread, so buildRows() never runs
            // while a row list is being bound.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The pager is given eventBus so that later changes, such as expanding
                    // reviews, arrive as a ChangeEvent and rebuild the rows.
                    collectors = new CollectorPager(eventBus, null, result.getReviews(), result.getThumbs(), 0L);
                    buildRows();
                }
            });
        }
    }

    /**
     * TagsCallback
     */

    @Override
    public void onResult(final List<Tag> result, Throwable error) {

        if (error != null) {
            log.error("UnownedTalreviaAdapter - error loading tags for " + details.getTalreviaKey() + ": " + error.getLocalizedMessage());

        } else if (result != null) {

            // process tags on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tags = result;
                    buildRows();
                }
            });
        }
    }

    /**
     * Lyrics Callback
     */

    @Override
    public void onResult(final Map<String, String> result, Throwable error) {

        if (error != null) {
            log.error("UnownedTalreviaAdapter - error requesting talrevia lyrics for " + details.getTalreviaKey() + ": " + error.getLocalizedMessage());

        } else if (result != null) {

            // process lyrics on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // if we have a map, it can apply to the tracks in this talrevia
                    applyLyrics(result);
                    buildRows();
                }
            });
        }
    }

    /**
     *
     * API called by the view to manage lifecycle or view updates
     *
     */

    public boolean isCurrentTalreviaPlaying() {
        // Radio playback never counts as this talrevia. A track page compares track IDs and an
        // album page compares album IDs; a current track with no album ID gives false. Needs
        // details to be set.
        TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
        if (currentTrack != null && !currentTrack.isRadio() ) {
            if (details.isTrack()) {
                return (currentTrack.getTrackID() == details.getID());
            } else if (details.isAlbum()) {
                if (currentTrack.getAlbumID() != null) {
                    // Unboxed before comparing so the check compares values, not Long references.
                    return (currentTrack.getAlbumID().longValue() == details.getID());
                }
            }
        }
        return false;
    }

    /**
     * Remove any listeners that might retain references
     */
    public void release() {
        unregisterObserver();
    }



    //
    // UI Builders
    //

    public void setStreamingEnabled(boolean enabled) {

        // the player and registration of the notification interest is destroyed on release
        registerObserver();

        // Only the track rows are refreshed here, while updateStreamingEnabled() redraws every
        // row.
        streamingEnabled = enabled;
        // refresh the tracks view
        if (firstTrackRow >= 0 && details != null && details.getTracks() != null) {
            notifyItemRangeChanged(firstTrackRow, details.getTracks().size());
        }
    }

    @Override
    public void onBandInfo(final BandInfo result, Throwable error) {

        if (error != null) {
            log.error("UnownedTalreviaAdapter - error requesting band info for " + details.getBand().getID() + ": " + error.getLocalizedMessage());

        } else if (result != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bandInfo = result;
                    buildRows();
                }
            });
        }
    }

    /**
     * Does not register the player observer again, unlike setStreamingEnabled().
     */
    public void updateStreamingEnabled(boolean streamingEnabled) {
        this.streamingEnabled = streamingEnabled;
        notifyDataSetChanged();
    }

    public void setTalrevia(UnownedTalreviaDetails unownedTalrevia,
                           @Nullable DiscoverSpec discoverSpec,
                           String referrer) {

        // Reloads only when the details object or the discover spec is a different reference. A
        // change to the referrer alone is not stored.
        if (details != unownedTalrevia || this.discoverSpec != discoverSpec) {

            // set our info
            details = unownedTalrevia;
            this.discoverSpec = discoverSpec;
            this.referrer = referrer;
            collectors = null;
            tags = null;
            bandInfo = null;

            // Starting a new map collapses every lyrics section that was expanded for the previous
            // talrevia.
            selectedTracks = new HashMap<>(details.getTracks().size());

            CollectorsCache cache = CollectorsCache.getInstance();
            cache.loadCollectors(details.getTalreviaKey(), this);
            cache.loadTags(details.getTalreviaKey(), details.getBand().getID(), this);
            cache.loadLyrics(details.getTalreviaKey(), this);

            // fetch the band info used by the band bio view
            BandFollowController.getInstance().fetchBandName(details.getBand().getID(), this);

            // let's get the rows in order
            buildRows();
        }

    }

    // apply lyrics map
    public final void applyLyrics(Map<String, String> lyrics) {
        List<UnownedTalreviaTrack> tracks = details.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            UnownedTalreviaTrack track = tracks.get(i);
            // The lyrics map is keyed by the track ID as a decimal string, so track 42 is looked
            // up under "42". Tracks with missing or empty lyrics keep what they already had.
            String trackLyrics = lyrics.get(String.valueOf(track.getID()));
            // if we have lyrics, set them
            if (!StringUtils.isEmpty(trackLyrics)) {
                track.setLyrics(trackLyrics);
            }
        }
    }

    // ensure that the list of view types will meet view's needs
    private void buildRows() {

        List<Integer> types = new ArrayList<>();
        playerRow = -1;
        firstTrackRow = -1;

        // ART, which is always present
        types.add(R.id.talrevia_art_holder);

        // PACKAGES, if any
        if (!details.getPackageArt().isEmpty()) {
            types.add(R.id.talrevia_packages_holder);
        }

        // ACTIONS
        types.add(R.id.talrevia_actions_holder);

        // PLAYER, optional if this is an unowned album or track
        if (details.numStreamableTracks() > 0) {
            // grab the row so it can be updated as needed
            playerRow = types.size();
            types.add(R.id.talrevia_player_holder);
        }

        // lyrics only if details are a single track (unowned)
        if (details.isTrack() && details.getTracks().size() == 1) {

            if (!StringUtils.isEmpty(details.getTracks().get(0).getLyrics())) {

                // TRACK LYRICS HEADER
                types.add(R.id.talrevia_track_lyrics_holder);
            }

            // or let's deal with the tracks
        } else if (details.getTracks().size() > 1) {

            firstTrackRow = types.size();
            for (int i = 0; i < details.getTracks().size(); i++) {
                types.add(R.id.talrevia_track_holder);
            }
        }

        // ABOUT HOLDER, only if we have an about
        if (!StringUtils.isEmpty(details.getAbout())) {
            types.add(R.id.talrevia_about_holder);
        }

        // CREDITS HOLDER, which is always present
        types.add(R.id.talrevia_credits_holder);

        // Collectors - Fan Reviews and Super Fans
        if (collectors != null && collectors.getTotalCount() > 0) {

            // COLLECTED TALREVIA ITEM HEADER
            types.add(R.id.talrevia_collected_by_header);

            // FAN REVIEW ITEMS
            collectors.setOffset(types.size());
            int visible = collectors.getVisibleCount();

            for (int i = 0; i < visible; i++) {
                types.add(R.id.talrevia_collected_by_review);
            }

            // Review EXPANDER ITEM
            if (collectors.hasMore()) {
                types.add(R.id.talrevia_collected_by_expander);
            }

            // SUPPORTERS GRID
            if (!collectors.getSecondaryItems().isEmpty()) {
                types.add(R.id.talrevia_collected_by_supporters);
            }

        }

        // Tags treatment
        if (tags != null && !tags.isEmpty()) {
            types.add(R.id.talrevia_tags_holder);
        }

        // BAND BIO View
        if (bandInfo != null) {
            types.add(R.id.talrevia_band_bio_holder);
        }

        // DISCOVER FOLLOW View
        if (discoverSpec != null && discoverSpec.isFollowable()) {
            types.add(R.id.talrevia_discover_follow_holder);
        }

        // LEGAL HOLDER, which is always present
        types.add(R.id.talrevia_legal_holder);

        // The whole list is replaced and positions can shift anywhere, so only a full refresh is
        // valid.
        holderTypes = types;
        notifyDataSetChanged();
    }

    //
    // TrackActionListener
    //

    @Override
    public void setLyricsExpanded(long trackID, boolean expanded) {
        // Only records the state for later binds. A missing key is read as collapsed. Needs
        // setTalrevia() to have created the map.
        selectedTracks.put(trackID, expanded);
    }

    @Override
    public void openTrack(Context context, long trackID) {

        // only allow navigation of enabled streaming
        if (streamingEnabled) {

            // An unknown ID does nothing, and nothing happens at all while streaming is off.
            final UnownedTalreviaTrack track = details.getTrackByID(trackID);
            if (track != null) {

                // make sure that we want to clear the queue
                TalreviaAlerts.showClearQueueUnownedDialog(context, new TalreviaAlerts.ConfirmCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // if result is true to keep going, otherwise, assume cancel
                        if (result) {

                            final PlayerController controller = PlayerController.getInstance();

                            // for analytics tracking
                            ImageId bandArtId = bandInfo == null ?
                                    null :
                                    bandInfo.getBioImageID();

                            // take user directly to track
                            controller.playUnownedTalrevia(details, track.getID(), bandArtId, trackMetadata, referrer);
                        }
                    }
                });
            }
        }
    }

    /**
     * RecyclerView Methods
     */

    @Override
    public int getItemViewType(int position) {
        return holderTypes.get(position);
    }

    @Override
    public int getItemCount() {
            return holderTypes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int holderType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (holderType) {
            case R.id.talrevia_art_holder:
                return new TalreviaArtHolder(inflater.inflate(R.layout.unowned_talrevia_art, parent, false));

            case R.id.talrevia_actions_holder:
                return new TalreviaActionsHolder(inflater.inflate(R.layout.unowned_talrevia_actions, parent, false));

            case R.id.talrevia_packages_holder:
                return new MerchImagesHolder(inflater.inflate(R.layout.unowned_talrevia_packages, parent, false));

            case R.id.talrevia_player_holder:
                return new PlayerHolder(inflater.inflate(R.layout.unowned_talrevia_player, parent, false));

            case R.id.talrevia_track_lyrics_holder:
                return new TrackLyricsHolder(inflater.inflate(R.layout.unowned_talrevia_track_lyrics, parent, false));

            case R.id.talrevia_band_bio_holder:
                return new BandPreviewHolder(inflater.inflate(R.layout.talrevia_bio_view, parent, false));

            case R.id.talrevia_tags_holder:
                return new TagsViewHolder(inflater.inflate(R.layout.unowned_talrevia_tags_view, parent, false));

            case R.id.talrevia_track_holder:
                return new TrackItemHolder(inflater.inflate(R.layout.unowned_talrevia_tracklist_item_view, parent, false));

            case R.id.talrevia_discover_follow_holder:
                return new FollowHolder(inflater.inflate(R.layout.unowned_talrevia_discover_follow, parent, false));

            case R.id.talrevia_about_holder:
                return new DescriptionHolder(inflater.inflate(R.layout.unowned_talrevia_about, parent, false));

            case R.id.talrevia_credits_holder:
                return new ReleaseInfoHolder(inflater.inflate(R.layout.unowned_talrevia_credits, parent, false));

            case R.id.talrevia_collected_by_header:
                return new BlankItemHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_header, parent, false));

            case R.id.talrevia_collected_by_review:
                return new SupporterReviewViewHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_fan_review, parent, false));

            case R.id.talrevia_collected_by_expander:
                return new ExpandableViewHolder(inflater.inflate(R.layout.talrevia_collected_by_expander, parent, false));

            case R.id.talrevia_collected_by_supporters:
                return new SupportedByViewHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_supporters_recycler, parent, false));

            default:
                break;
        }
        // Shared fallback for the legal row and any type not listed above.
        return new NoOpViewHolder(inflater.inflate(R.layout.legal_holder, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final int holderType = viewHolder.getItemViewType();
        boolean isCurrent;

        switch (holderType) {
            case R.id.talrevia_art_holder: {
                final TalreviaArtHolder holder = (TalreviaArtHolder) viewHolder;
                holder.bindDetails(details, clickListener);
                break;
            }

            case R.id.talrevia_actions_holder: {
                final TalreviaActionsHolder holder = (TalreviaActionsHolder) viewHolder;
                holder.bind(details, discoverSpec, details.numStreamableTracks() > 0);
                break;
            }

            case R.id.talrevia_player_holder: {
                final PlayerHolder holder = (PlayerHolder) viewHolder;
                // The featured track may be null when nothing is streamable or featured.
                holder.bindPlayer(isCurrentTalreviaPlaying(), getFeaturedTrackInfo(), clickListener);
                break;
            }

            case R.id.talrevia_packages_holder: {
                final MerchImagesHolder holder = (MerchImagesHolder) viewHolder;
                holder.bindMerchImages(details, streamingEnabled);
                break;
            }

            case R.id.talrevia_track_lyrics_holder: {
                final TrackLyricsHolder holder = (TrackLyricsHolder) viewHolder;
                holder.bindUnowned(details.getTracks().get(0));
                break;
            }

            case R.id.talrevia_track_holder: {
                // set up the track viewholder
                final TrackItemHolder holder = (TrackItemHolder) viewHolder;
                // Works only while every track row lies after firstTrackRow in list order;
                // buildRows() ensures this.
                final UnownedTalreviaTrack track = details.getTracks().get(position - firstTrackRow);
                TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
                // Marked current only when this talrevia is playing and the player's track has this
                // row's ID.
                isCurrent = isCurrentTalreviaPlaying() && currentTrack != null && (currentTrack.getTrackID() == track.getID());
                Boolean selected = selectedTracks.get(track.getID());
                // A missing entry counts as not expanded.
                holder.bindTrack(track, details, isCurrent, (selected != null && selected == true), this);
                break;
            }

            case R.id.talrevia_tags_holder: {
                // set up the tags viewholder
                final TagsViewHolder holder = (TagsViewHolder) viewHolder;
                holder.setTags(tags, "discover_limited_talrevia_tag_tap");
                break;
            }

            case R.id.talrevia_band_bio_holder: {
                // set up the band bio viewholder
                final BandPreviewHolder holder = (BandPreviewHolder) viewHolder;
                holder.bind(bandInfo, details.getType(), details.getID(), false);
                break;
            }

            default: {
                // reusable holder logic for the remaining holder types
                final BaseTalreviaViewHolder holder = (BaseTalreviaViewHolder) viewHolder;
                // set up the current base holder
                holder.bindUnowned(details, discoverSpec, collectors, position);
                break;
            }
        }

    }

}
