/*
 * Turns a TrackQueue into a flat list of typed QueueItem rows and shows them in a RecyclerView,
 * one ViewHolder class per row type. updateItems rebuilds the rows with buildItems, then either
 * loads them whole or diffs them against the old list so only the changed rows are rebound. Each
 * holder's bind wires its clicks to QueueActions, PlayerController or StatsController and records
 * the row's natural height in the shared ViewHeightCache. After every bind, updateSpacerHeight
 * adds up those cached heights to size the bottom spacer row, which lets the now playing row
 * scroll up to the top of the viewport. Open swipe panels are counted in swipeLockCount, and while
 * any panel is open, layout and outer scrolling are held.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.view.SwipeToRevealView;
import com.mivevex.android.widget.ArtView;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.util.BCLog;

import api.Controllers;
import player.queue.TrackQueue;
import app.support2.QueueSpans;
import app.stats.StatsController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

// Adapter for the rows of the now playing queue list.
public class QueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pattern passed to android.text.format.DateFormat.format: day of month, full month name,
     * four-digit year.
     */
    private static final String RADIO_TIME_FORMAT = "d MMMM yyyy";

    /**
     * Callbacks through which rows hand user actions back to the owning screen; the adapter calls
     * them and never acts on them itself.
     */
    public interface QueueActions {
        /**
         * Receives the track's queue item id from getQueueItemID, not its row position or queue
         * index.
         */
        void onChangeTrack(long id);
        void onShowMenu();
        void onTrackSelected(TrackInfo track, boolean showTrackDetails);
        void onAddTracks();
    }

    // This is a data class used to represent items in the queue view. Type guides the
    // appearance of the row in the ViewHolder methods:
    //
    //      1 => track before the current one, or any track of an exhausted queue
    //      2 => current track, shown in custom style
    //      3 => Up Next header row
    //      4 => Up Next track row showing more action options on swipe
    //      5 => "More" menu row for an exhausted queue
    //      6 => 'Tap to Add Tracks' row
    //      7 => bottom spacer
    //
    // Track is present for track rows and absent for the other rows.
    public static class QueueItem {
        /**
         * One of the seven row codes listed above; getItemViewType returns it directly, so it
         * doubles as the RecyclerView view type.
         */
        private final int type;
        private final TrackInfo track;
        /**
         * Queue position of the track, set only for track rows; null for header, menu, footer and
         * spacer rows.
         */
        private final Integer index;
        /**
         * Only footer rows (type 6) carry text; every other row passes null.
         */
        private final SpannableString footerText;

        public QueueItem(int type, TrackInfo track, Integer index, SpannableString footerText) {
            this.type = type;
            this.track = track;
            this.index = index;
            this.footerText = footerText;
        }

        // text for 'Tap to Add Tracks' row
        public SpannableString getFooterText() {
            return footerText;
        }

        // index of the track in the queue
        public Integer getIndex() {
            return index;
        }

        public TrackInfo getTrack() {
            return track;
        }

        public int getType() {
            return type;
        }
    }

    // Caches the measured row height per view type; a height of 1 means not measured yet.
    public static class ViewHeightCache {

        /**
         * Sentinel for an unmeasured row; a row that really measures 1 pixel is therefore still
         * treated as unmeasured and is measured again on each bind.
         */
        private final int defaultHeight = 1;
        private HashMap<Integer, Integer> heights;

        /**
         * Seeds all seven row types with the sentinel so that every type starts out unmeasured.
         */
        public ViewHeightCache() {
            heights = new HashMap<>();
            heights.put(1, defaultHeight);
            heights.put(2, defaultHeight);
            heights.put(3, defaultHeight);
            heights.put(4, defaultHeight);
            heights.put(5, defaultHeight);
            heights.put(6, defaultHeight);
            heights.put(7, defaultHeight);
        }

        public int getHeight(int itemType) {
            if(!heights.containsKey(itemType)) {
                return defaultHeight;
            }

            // The null check covers a key mapped to null, which containsKey alone does not rule
            // out.
            Integer height = heights.get(itemType);
            return (height == null) ? defaultHeight : height.intValue();
        }

        public boolean isUnmeasured(int itemType) {
            if(!heights.containsKey(itemType)) {
                return true;
            }

            // Unknown types, null entries and the sentinel value all count as unmeasured, so a
            // holder measures its row on the next bind.
            Integer height = heights.get(itemType);
            return (height == null) || (height.intValue() == defaultHeight);
        }

        /**
         * Overwrites any earlier value; holders pass the sentinel here to force a fresh
         * measurement.
         */
        public void setHeight(int itemType, int height) {
            heights.put(itemType, height);
        }
    }

    /**
     * Number of swipe panels open right now; layout and outer scrolling stay held while it is
     * above zero.
     */
    private int swipeLockCount = 0;
    /**
     * Set while attached and null after detach; swipe callbacks check it because they can fire
     * after detach.
     */
    private RecyclerView recyclerView;

    /**
     * Live row list in display order; replaced whole by updateItems and also changed in place by
     * swipe removal and setItemCount.
     */
    private List<QueueItem> items;

    private final ViewHeightCache heightCache;
    private final QueueActions listener;
    private final ItemTouchHelper itemTouchHelper;

    /**
     * Queue size from the last updateItems, or 0 for a null queue; footer rows show their
     * separator only when it is positive.
     */
    private int sourceCount;
    /**
     * Height given to the bottom spacer row, recomputed after every bind.
     */
    private int spacerHeight = 0;
    /**
     * Height passed to the last updateItems; the spacer fills whatever part of it the rows do not
     * cover.
     */
    private int viewportHeight = 0;

    /**
     * The ItemTouchHelper is used only to start drags from the handle of swipeable rows.
     */
    public QueueAdapter(QueueActions listener, ItemTouchHelper itemTouchHelper) {
        this.listener = listener;
        this.itemTouchHelper = itemTouchHelper;
        items = new ArrayList<>();

        heightCache = new ViewHeightCache();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so the swipe callbacks can suppress and resume layout on the list that hosts these
        // rows.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Dispatch is on holder class, which onCreateViewHolder picks from the row type, so each
        // branch reads only the fields its type fills.
        if(holder instanceof UpNextTrackHolder) {
            UpNextTrackHolder upcomingHolder = (UpNextTrackHolder)holder;
            upcomingHolder.bind(items.get(position).getTrack());
        }
        else if(holder instanceof NowPlayingTrackHolder) {
            NowPlayingTrackHolder nowPlayingHolder = (NowPlayingTrackHolder)holder;
            nowPlayingHolder.bind(items.get(position).getTrack());
        }
        else if(holder instanceof UpNextHeaderHolder) {
            UpNextHeaderHolder headerHolder = (UpNextHeaderHolder)holder;
            headerHolder.bind();
        }
        else if(holder instanceof SwipeableTrackHolder) {
            SwipeableTrackHolder swipeableHolder = (SwipeableTrackHolder)holder;
            QueueItem item = items.get(position);
            // Guards against a type 4 row without a track, which buildItems never produces.
            if(null == item || null == item.getTrack()) {
                return; // something is very wrong
            }

            // Looked up at bind time and captured by the listener below, so the listener uses the
            // view present at bind even if it fires later.
            NowPlayingView nowPlaying = Controllers.getNowPlayingController().getNowPlayingView();
            // One listener per bind; it shares swipeLockCount and recyclerView with every other
            // swipeable row.
            SwipeToRevealView.SwipeListener swipeListener = new SwipeToRevealView.SwipeListener() {
                @Override
                public void onViewClosed(View view) {
                    // re-enable scrolling once no swipe panel is open
                    if(swipeLockCount > 0) {
                        // The floor at zero keeps an extra close event from driving the count
                        // negative and leaving scrolling held when the next panel opens.
                        swipeLockCount--;
                    }

                    // Scrolling resumes only when the last open panel closes; with two open and
                    // one closed, the count is 1 and both stay held.
                    if(swipeLockCount == 0) {
                        if(null != recyclerView) {
                            recyclerView.suppressLayout(false);
                        }
                        if(null != nowPlaying) {
                            nowPlaying.setScrollEnabled(true);
                        }
                    }
                }

                @Override
                public void onViewClick(View view) {
                    // Layout is released before the row is removed so that the removal notified
                    // below can be laid out.
                    if (null != recyclerView) {
                        recyclerView.suppressLayout(false);
                    }
                    PlayerController playerController = PlayerController.getInstance();

                    // Reads the holder's current row rather than the bind-time position, since
                    // earlier removals or moves shift rows; NO_POSITION means the holder is no
                    // longer tied to a row.
                    int thisItemIndex = swipeableHolder.getBindingAdapterPosition();
                    if (thisItemIndex == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The row is removed locally first, then the player is asked to drop the track
                    // by its queue index; the next updateItems rebuilds the rows from the player's
                    // queue.
                    items.remove(thisItemIndex);
                    notifyItemRemoved(thisItemIndex);

                    // Uses the queue index stored at bind, or since updated by setQueueIndex, not
                    // the adapter position.
                    playerController.removeTrack(swipeableHolder.getQueueIndex());

                    StatsController.getInstance().recordEvent("queue_view_remove_track");
                }

                @Override
                public void onViewOpened(View view) {
                    // Each open panel adds one to the count; the matching onViewClosed takes it
                    // away.
                    swipeLockCount++;
                    // disallow scrolling while a swipe view is open
                    if(swipeLockCount > 0) {
                        if(null != recyclerView) {
                            recyclerView.suppressLayout(true);
                        }
                        if(null != nowPlaying) {
                            nowPlaying.setScrollEnabled(false);
                        }
                    }
                }
            };

            // The queue index goes to the holder so that removal and drag code can find the track
            // in the player's queue.
            swipeableHolder.bind(item.getTrack(), item.getIndex(), swipeListener);
        }
        else if(holder instanceof StandaloneMoreHolder) {
            StandaloneMoreHolder standaloneMenuHolder = (StandaloneMoreHolder)holder;

            standaloneMenuHolder.bind();
        }
        else if(holder instanceof AddFromCollectionHolder) {
            AddFromCollectionHolder addMoreHolder = (AddFromCollectionHolder)holder;

            // The separator above the footer is shown only when the last queue had tracks.
            addMoreHolder.bind(items.get(position), (sourceCount > 0));
        }
        else {
            // Type 7 rows fall through to here; onCreateViewHolder also builds the spacer holder
            // for any type it does not list.
            BottomSpacerHolder spacerHolder = (BottomSpacerHolder)holder;
            spacerHolder.bind();
        }

        // Runs after every bind because binding may have just stored a measured height. The spacer
        // row reads spacerHeight during its own bind, so it gets the value left by earlier binds.
        updateSpacerHeight();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 4 inflate the same track layout; only the holder class, and so the bound
        // behaviour, differs.
        if(viewType == 1) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_up_next_track, parent, false);
            return new UpNextTrackHolder(view);
        }
        else if(viewType == 2) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_now_playing_track, parent, false);
            return new NowPlayingTrackHolder(view);
        }
        else if(viewType == 3) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_up_next_header, parent, false);
            return new UpNextHeaderHolder(view);
        }
        else if(viewType == 4) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_up_next_track, parent, false);
            return new SwipeableTrackHolder(view);
        }
        else if(viewType == 5) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_standalone_more_menu, parent, false);
            return new StandaloneMoreHolder(view);
        }
        else if(viewType == 6) {
            View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_add_from_collection, parent, false);
            return new AddFromCollectionHolder(view);
        }

        // Type 7 and any unlisted type get the bottom spacer layout.
        View view = LayoutInflater.from(TellaTo.getInstance()).inflate(R.layout.queue_bottom_spacer, parent, false);
        return new BottomSpacerHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Cleared so the swipe callbacks skip layout calls once the list is gone.
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * With viewport 1000 and cached heights now playing 200, header 50 and two up next rows of
     * 100, the rows after played tracks sum to 450 and the spacer gets 550, so the now playing row
     * can reach the top.
     */
    private void updateSpacerHeight() {
        // Sum the cached heights of the now playing row and every row after it, leaving out
        // the bottom spacer itself.
        spacerHeight = 0;
        int measuredHeight = 0;

        // Rows are counted only from the type 2 row onward, so played tracks above it (type 1) and
        // the menu row add nothing.
        boolean hasNowPlaying = false;
        for(QueueItem item : items) {
            // Add up heights for the current track and all following.
            if(item.getType() == 2) {
                // An unmeasured row counts as the sentinel 1, so early sums run low and the spacer
                // runs high until rows have been measured.
                measuredHeight = measuredHeight + heightCache.getHeight(2);
                hasNowPlaying = true;
            }
            else if(hasNowPlaying && (item.getType() != 7)) {
                // The footer (type 6) after the now playing row is counted here too.
                measuredHeight = measuredHeight + heightCache.getHeight(item.getType());
            }
        }

        // With no now playing row (empty or exhausted queue), only the first footer row is
        // counted; track rows of an exhausted queue add nothing.
        if(!hasNowPlaying) {
            // One row to account for is the 'Add Tracks' footer
            for (QueueItem item : items) {
                if (item.getType() == 6) {
                    measuredHeight = measuredHeight + heightCache.getHeight(6);
                    break;
                }
            }
        }
        
        // With no now playing row, viewport 1000 and a footer of 120: 1000 - 120 = 880, less 100
        // gives 780; a gap of 60 would give max(0, -40) = 0.
        if(measuredHeight < viewportHeight) {
            spacerHeight = (viewportHeight - measuredHeight);
            if(!hasNowPlaying) {
                // Without a 'Now Playing' row the spacer is 100 smaller.
                spacerHeight = Math.max(0, spacerHeight - 100);
            }
        } else {
            // Rows already fill the viewport, so no spacer is needed.
            spacerHeight = 0;
        }
    }

    /**
     * Checks run in order: an exhausted queue gets the restart hint, then a started queue gets the
     * collection hint, and otherwise the empty queue hint, which is the only one built without the
     * onAddTracks action.
     */
    private SpannableString createFooterText(TrackQueue beingUsed) {
        // A null queue skips the exhausted check and goes on to the player's started state.
        if((null != beingUsed) && beingUsed.isExhausted()) {
            return QueueSpans.QueueHints.createRestartHint(TellaTo.getInstance().getBaseContext(),
                    listener::onAddTracks);
        }
        else if(PlayerController.getInstance().hasQueueStarted()) {
            return QueueSpans.QueueHints.createCollectionHint(TellaTo.getInstance().getBaseContext(),
                    listener::onAddTracks);
        }

        return QueueSpans.QueueHints.createEmptyQueueHint(TellaTo.getInstance().getBaseContext());
    }

    /**
     * Returns the live list itself, so changes made by callers bypass the notify calls.
     */
    public List<QueueItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // Counts every row, headers, footer and spacer included, not just tracks.
        return items.size();
    }

    /**
     * Drops the rows past count, so the list ends at that row.
     */
    public void setItemCount(int count) {
        // Example: with 7 rows and count 5, rows 5 and 6 are dropped and one range removal of 2 is
        // notified; a negative count or one of at least the size changes nothing.
        int size = items.size();
        if (count >= 0 && count < size) {
            // Clearing the subList view removes those rows from items itself.
            items.subList(count, size).clear();
            notifyItemRangeRemoved(count, size - count);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The stored code is the view type, which keeps onCreateViewHolder and the bind dispatch
        // in step with buildItems.
        return items.get(position).getType();
    }

    /**
     * Example: five tracks, active index 2, modified queue gives played 0 and 1 (type 1), current
     * 2 (type 2), header (3), up next 3 and 4 (type 4), then spacer (7); an unmodified, unowned
     * queue gives current 2, footer (6), spacer.
     */
    private List<QueueItem> buildItems(TrackQueue queue) {
        List<QueueItem> mapped = new ArrayList<QueueItem>();

        if((null != queue) && (queue.size() > 0)) {
            // Rows are chosen by comparing each track's list position with this index.
            int activeIndex = queue.getEffectiveIndex();
            // Works on a copy of the tracks, which feeds the rows below.
            List<TrackInfo> tracks = queue.copyTracks();

            // Tracks before the current one and the upcoming ones are only shown for
            // modified or owned queues.
            boolean frozenQueue = queue.isModified() || queue.isOwnedType();
            // An exhausted queue lists a menu row and then every track as a played row, with no
            // current row, whatever its modified or owned state.
            if (queue.isExhausted()) {
                mapped.add(new QueueItem(5, null, null, null));
                for (int i = 0; i < tracks.size(); i++) {
                    mapped.add(new QueueItem(1, tracks.get(i), i, null));
                }
            } else {
                // Tracks before the current one become played rows, the current one becomes the
                // now playing row, and each later track becomes a swipeable row, with the header
                // placed only before the first.
                for (int i = 0; i < tracks.size(); i++) {
                    if (i < activeIndex) {
                        if (frozenQueue) {
                            mapped.add(new QueueItem(1, tracks.get(i), i, null));
                        }
                    } else if (i == activeIndex) {
                        // If the active index is outside the track range, no type 2 row is added,
                        // and updateSpacerHeight takes its footer-only path.
                        mapped.add(new QueueItem(2, tracks.get(i), i, null));
                    } else if (i == activeIndex + 1) {
                        if (frozenQueue) {
                            // The header is added only when a track directly follows the current
                            // one, so the last track being current gives no header.
                            mapped.add(new QueueItem(3, null, null, null));
                            mapped.add(new QueueItem(4, tracks.get(i), i, null));
                        }
                    } else {
                        if (frozenQueue) {
                            mapped.add(new QueueItem(4, tracks.get(i), i, null));
                        }
                    }
                }
            }

            // Add the action row to default queues, and to any queue that is exhausted
            if (!frozenQueue || queue.isExhausted()) {
                // The footer text is computed now and stored in the row, so the diff can compare
                // texts between rebuilds.
                mapped.add(new QueueItem(6, null, null, createFooterText(queue)));
            }
        }
        else {
            // A null or empty queue gives just a footer and the spacer.
            mapped.add(new QueueItem(6, null, null, createFooterText(queue)));
        }

        // Extra item to allow us to scroll everything to the top.
        mapped.add(new QueueItem(7, null, null, null));

        // Every path ends by appending the spacer row, so the list is never empty after a build.
        BCLog.UI_LOG.debug("(scroll) built", mapped.size(), "queue view items");

        return mapped;
    }

    public void updateItems(TrackQueue queue, int viewHeight) {
        // Stored before the build so that footer binds during this update see the new size.
        this.sourceCount = ((null != queue) ? queue.size() : 0);

        this.viewportHeight = viewHeight;

        // Items is empty only before the first update or after setItemCount(0), so the first load
        // binds everything at once without a diff.
        if(this.items.isEmpty()) {
            this.items.addAll(buildItems(queue));
            notifyDataSetChanged();
        }
        else {
            // The old list is captured before items is replaced, because the diff callback must
            // read both lists.
            final List<QueueItem> oldItems = this.items;
            final List<QueueItem> newItems = buildItems(queue);
            // calculateDiff runs on the calling thread and reads only the two captured lists.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    int oldItemType = oldItems.get(oldItemPosition).getType();
                    // Returning false for the spacer makes every update rebind it, so it picks up
                    // the latest spacerHeight.
                    if(oldItemType == 7) {
                        // no, don't compare bottom spacer items
                        return false;
                    }
                    else if(oldItemType == 6) {
                        // Both rows are footers here, since calculateDiff asks about contents only
                        // for pairs whose types already match.
                        QueueItem oldItem = oldItems.get(oldItemPosition);
                        QueueItem newItem = newItems.get(newItemPosition);

                        // Footer rows match when their texts are equal or both missing.
                        if(null == oldItem.getFooterText()) {
                            return (null == newItem.getFooterText());
                        }

                        // Compared with equals on the stored text, so an identical hint keeps the
                        // footer unchanged across rebuilds.
                        return oldItem.getFooterText().equals(newItem.getFooterText());
                    }

                    // Identity comparison: buildItems makes new QueueItem objects on each call, so
                    // every other matched row is reported as changed and rebound.
                    return (oldItems.get(oldItemPosition) == newItems.get(newItemPosition));
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows match by type alone, so diffing only inserts or removes rows when the
                    // count of a type changes and otherwise rebinds them in place.
                    return (oldItems.get(oldItemPosition).getType()) == (newItems.get(newItemPosition).getType());
                }
            });

            // The list is replaced before dispatch so that binds triggered by the notifications
            // read the new rows.
            items = newItems;

            diff.dispatchUpdatesTo(this);
        }
    }

    /*
     *
     * Queue item row ViewHolder class that handles 'change to/play this track'.
     */
    public class UpNextTrackHolder extends RecyclerView.ViewHolder {
        /**
         * Row for played tracks and all tracks of an exhausted queue: dimmed, tap plays it, no
         * swipe action and no drag handle.
         */
        private final SwipeToRevealView swipeView;
        private final RelativeLayout centerView;
        private final ArtView artView;
        private final TextView titleView;
        private final TextView albumView;
        private final TextView artistView;
        private final View dragHandle;

        public UpNextTrackHolder(View itemView) {
            super(itemView);
            swipeView = itemView.findViewById(R.id.container);
            centerView = itemView.findViewById(R.id.center);
            artView = itemView.findViewById(R.id.queue_track_art);
            titleView = itemView.findViewById(R.id.queue_track_name);
            albumView = itemView.findViewById(R.id.queue_album_name);
            artistView = itemView.findViewById(R.id.queue_artist_name);
            this.dragHandle = itemView.findViewById(R.id.drag_drop_handle);
        }

        public void bind(final TrackInfo track) {
            // The lower alpha sets these rows apart from the now playing and up next rows.
            centerView.setAlpha(0.6f);

            artView.setAspect(1.0f);
            // A missing art id is passed as 0.
            Artwork.loadIntoImageView(artView,
                    ((null == track.getArtID()) ? 0 : track.getArtID()));

            Context context = TellaTo.getInstance().getBaseContext();
            titleView.setText(track.getTitle());

            String namedAlbum = track.getAlbumTitle();
            if(null == namedAlbum || namedAlbum.isEmpty()) {
                albumView.setVisibility(View.GONE);
            }
            else {
                albumView.setVisibility(View.VISIBLE);
                String displayTitle = String.format(context.getString(R.string.queue_from_talrevia_name), namedAlbum);
                albumView.setText(displayTitle);
            }

            String displayArtist = String.format(context.getString(R.string.queue_by_artist_name),
                    track.getArtistDisplay());
            artistView.setText(displayArtist);

            // Disabling the right panel means this row can never open a swipe panel, so it never
            // touches swipeLockCount.
            swipeView.setRightEnabled(false);
            // Tapping changes to this track by its queue item id and logs the change.
            swipeView.setCenterViewClick(v -> {
                listener.onChangeTrack(track.getQueueItemID());
                StatsController.getInstance().recordEvent("queue_view_change_track");
            });

            dragHandle.setVisibility(View.GONE);

            // Only the first bound row of this type is measured; later rows of the type reuse the
            // cached height.
            if(heightCache.isUnmeasured(1)) {
                // A measure spec of 0 is UNSPECIFIED with size 0, so the row reports its natural
                // content height.
                itemView.measure(0, 0);
                heightCache.setHeight(1, itemView.getMeasuredHeight());
            }
        }
    }

    /*
     *
     * Queue item row ViewHolder class that handles 'toggle play/pause'.
     */
    public class NowPlayingTrackHolder extends RecyclerView.ViewHolder implements Observer {
        /**
         * The now playing row listens for theme events and for player state changes, so its link
         * colour and equalizer follow them without a rebind.
         */
        private final ArtView artView;
        private final TextView titleView;
        private final TextView albumView;
        private final TextView artistView;
        private final LottieAnimationView equalizerView;
        private final ImageView moreButton;
        private final NowPlayingSourceLink sourceLink;
        private final ViewGroup detailsLayout;

        public NowPlayingTrackHolder(View view) {
            super(view);
            sourceLink = view.findViewById(R.id.queue_from_talrevia_link);
            detailsLayout = view.findViewById(R.id.queue_track_details);
            artView = view.findViewById(R.id.queue_track_art);
            titleView = view.findViewById(R.id.queue_track_name);
            albumView = view.findViewById(R.id.queue_album_name);
            artistView = view.findViewById(R.id.queue_artist_name);
            equalizerView = view.findViewById(R.id.eq_animation);
            // The equalizer stays slightly translucent at all times.
            equalizerView.setAlpha(0.8f);
            moreButton = view.findViewById(R.id.more);

            NowPlayingTheme theme = NowPlayingTheme.getInstance();
            // Registered once per holder in the constructor; applyLinkColor then colours links
            // with the theme current at creation.
            theme.getObservable().addObserver(this);
            applyLinkColor(theme.getCurrentTheme());
        }

        public void bind(final TrackInfo track) {
            Context context = TellaTo.getInstance().getBaseContext();

            // java.util.Observable ignores an observer already registered, so rebinding the same
            // holder does not add it twice.
            PlayerStateNotifier.getInstance().getObservable().addObserver(this);

            // Brings the animation in line with the current play state at bind, before any state
            // event arrives.
            updateEqualizer();

            // Tapping the art toggles playback; tapping the details opens the track with details
            // shown.
            artView.setOnClickListener(v -> {
                PlayerController.getInstance().playPause();
                StatsController.getInstance().recordEvent("queue_current_item_artwork_tap");
            });

            detailsLayout.setOnClickListener(v -> {
                listener.onTrackSelected(track, true);
                StatsController.getInstance().recordEvent("queue_current_item_metadata_tap");
            });

            // The source link is given every track, radio or not.
            sourceLink.setTrack(track);

            // Radio tracks show episode data: title, published date and duration instead of album
            // and artist.
            if(track.isRadio()) {
                RadioEpisodeDetails radio = track.getRadioMetadata().getShowData();

                artView.setAspect(1.0f);
                artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The screen image is preferred whenever its id is positive; otherwise the episode
                // image id is used.
                long imageID = (radio.getScreenImageId() > 0) ? radio.getScreenImageId() : radio.getImageId();
                Image.loadRadioImageInto(artView, imageID);
                titleView.setText(radio.getTitle());
                albumView.setVisibility(View.VISIBLE);
                // Seconds become milliseconds for Date; 1000L keeps the product in long
                // arithmetic, where an int product would overflow past 2,147,483 seconds.
                albumView.setText(DateFormat.format(RADIO_TIME_FORMAT,
                        new Date(radio.getPublishedDateSeconds() * 1000L)));
                artistView.setText(Utils.formatDuration(radio.getAudioDurationSeconds(), false));
            }
            else {
                artView.setAspect(1.0f);
                Artwork.loadIntoImageView(artView,
                        ((null == track.getArtID()) ? 0 : track.getArtID()));

                titleView.setText(track.getTitle());

                String namedAlbum = track.getAlbumTitle();
                if (null == namedAlbum || namedAlbum.isEmpty()) {
                    albumView.setVisibility(View.GONE);
                } else {
                    albumView.setVisibility(View.VISIBLE);
                    // The album line is a clickable span built by QueueSpans, whose tap opens the
                    // track and logs the same event as a tap on the details.
                    albumView.setText(QueueSpans.createQueueSpan(context, track, (TrackInfo from) -> {
                        listener.onTrackSelected(from, true);
                        StatsController.getInstance().recordEvent("queue_current_item_metadata_tap");
                    }, null));
                }

                String displayArtist = String.format(context.getString(R.string.queue_by_artist_name),
                        track.getArtistDisplay());
                artistView.setText(displayArtist);
            }

            // As in the other holders, the first bound now playing row fixes the cached height
            // used by updateSpacerHeight.
            if(heightCache.isUnmeasured(2)) {
                itemView.measure(0, 0);
                heightCache.setHeight(2, itemView.getMeasuredHeight());
            }

            moreButton.setOnClickListener(v -> {
                listener.onShowMenu();
            });
        }

        /**
         * Starts the animation only if it is not already running, so a repeated play event does
         * not restart it.
         */
        private void updateEqualizer() {
            if(PlayerController.getInstance().isPlaying()) {
                if(!equalizerView.isAnimating()) {
                    equalizerView.playAnimation();
                }
            }
            else {
                // Pausing keeps the current frame rather than resetting the animation.
                equalizerView.pauseAnimation();
            }
        }

        /**
         * A null theme leaves the current link colour in place.
         */
        private void applyLinkColor(NowPlayingTheme.Theme theme) {
            if(null != theme) {
                albumView.setLinkTextColor(theme.getTextColors());
            }
        }

        @Override
        public void update(Observable observable, Object object) {
            // Theme events change the link colour; every other notification, including player
            // state events, refreshes the equalizer.
            if(object instanceof NowPlayingTheme.ThemeEvent) {
                applyLinkColor(((NowPlayingTheme.ThemeEvent)object).getTheme());
            }
            else {
                updateEqualizer();
            }
        }
    }

    /*
     * Up Next header ViewHolder class - does not handle clicks.
     */
    public class UpNextHeaderHolder extends RecyclerView.ViewHolder {

        /**
         * Header row above the up next tracks, shown only when a track follows the current one.
         */
        public UpNextHeaderHolder(View itemView) {
            super(itemView);
        }

        public void bind() {
            // Measured once so the header's height counts toward the spacer sum.
            if(heightCache.isUnmeasured(3)) {
                itemView.measure(0, 0);
                heightCache.setHeight(3, itemView.getMeasuredHeight());
            }
        }
    }

    /*
     * Up next item row ViewHolder class that handles 'delete from queue'.
     */
    public class SwipeableTrackHolder extends RecyclerView.ViewHolder {

        /**
         * Queue index of the bound track, distinct from the adapter position; setQueueIndex can
         * change it without a rebind.
         */
        private Integer position;
        private final SwipeToRevealView swipeView;
        private final ArtView artView;
        private final TextView titleView;
        private final TextView albumView;
        private final TextView artistView;
        private final View dragHandle;
        /**
         * Cleared on each bind; nothing shown here sets it to true.
         */
        private boolean isDragging;

        public SwipeableTrackHolder(View itemView) {
            super(itemView);

            swipeView = itemView.findViewById(R.id.container);
            artView = itemView.findViewById(R.id.queue_track_art);
            titleView = itemView.findViewById(R.id.queue_track_name);
            albumView = itemView.findViewById(R.id.queue_album_name);
            artistView = itemView.findViewById(R.id.queue_artist_name);
            dragHandle = itemView.findViewById(R.id.drag_drop_handle);
        }

        /**
         * Rebinding a recycled holder replaces its index, click handlers and swipe listener with
         * the new row's.
         */
        public void bind(final TrackInfo track, Integer position, final SwipeToRevealView.SwipeListener swipeListener) {
            this.position = position;
            // Resets drag state left on a recycled holder.
            this.isDragging = false;

            artView.setAspect(1.0f);
            Artwork.loadIntoImageView(artView,
                    ((null == track.getArtID()) ? 0 : track.getArtID()));

            Context context = TellaTo.getInstance().getBaseContext();
            titleView.setText(track.getTitle());

            String namedAlbum = track.getAlbumTitle();
            if(null == namedAlbum || namedAlbum.isEmpty()) {
                albumView.setVisibility(View.GONE);
            }
            else {
                albumView.setVisibility(View.VISIBLE);
                String displayTitle = String.format(context.getString(R.string.queue_from_talrevia_name), namedAlbum);
                albumView.setText(displayTitle);
            }

            String displayArtist = String.format(context.getString(R.string.queue_by_artist_name),
                    track.getArtistDisplay());
            artistView.setText(displayArtist);

            // The handle consumes every touch event it receives, so touches on it never reach the
            // swipe view underneath.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Touch down hands this holder to the ItemTouchHelper, which then
                            // drags the row with the finger.
                            itemTouchHelper.startDrag(SwipeableTrackHolder.this);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Touch up reports a click so accessibility services see one, since
                            // this listener consumes the events.
                            v.performClick();
                            break;
                    }

                    return true;
                }
            });

            swipeView.setCenterViewClick(v -> {
                listener.onChangeTrack(track.getQueueItemID());
                StatsController.getInstance().recordEvent("queue_view_change_track");
            });

            // Swipe open, close and tap on the right panel go to the listener built in
            // onBindViewHolder, which shares the adapter's lock count.
            swipeView.setRightViewListener(swipeListener);

            // The cached height for this type is set by the first bound swipeable row.
            if(heightCache.isUnmeasured(4)) {
                itemView.measure(0, 0);
                heightCache.setHeight(4, itemView.getMeasuredHeight());
            }
        }

        public Integer getQueueIndex() {
            return position;
        }

        /**
         * Undoes highlightView: scale back to 1, full opacity and a transparent background.
         */
        public void resetView() {
            Context context = TellaTo.getInstance().getBaseContext();
            swipeView.setScaleX(1.0f);
            swipeView.setScaleY(1.0f);
            swipeView.setAlpha(1.0f);
            swipeView.setBackgroundColor(context.getColor(R.color.transparent));
        }

        /**
         * Updates the stored queue index without a rebind, for code that has moved tracks in the
         * queue.
         */
        public void setQueueIndex(Integer position) {
            this.position = position;
        }

        /**
         * Enlarges the row by 10%, fades it to 70% opacity and gives it a white background.
         */
        public void highlightView() {
            Context context = TellaTo.getInstance().getBaseContext();
            swipeView.setScaleX(1.1f);
            swipeView.setScaleY(1.1f);
            swipeView.setAlpha(0.7f);
            swipeView.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /*
     * Standalone "more" menu row ViewHolder class - handles "show menu".
     */
    public class StandaloneMoreHolder extends RecyclerView.ViewHolder {

        /**
         * Menu row shown at the top of an exhausted queue; its button opens the same menu as the
         * now playing row.
         */
        private final ImageView moreButton;

        public StandaloneMoreHolder(View itemView) {
            super(itemView);
            moreButton = itemView.findViewById(R.id.more);
        }

        public void bind() {
            moreButton.setOnClickListener(v -> {
                listener.onShowMenu();
            });
        }
    }

    /*
     * 'Tap to Add Tracks' footer row ViewHolder class.
     */
    public class AddFromCollectionHolder extends RecyclerView.ViewHolder {

        /**
         * Footer row showing the hint text built by createFooterText, with clickable spans where
         * the hint has an action.
         */
        private final TextView tapToAddText;
        private final View separator;

        public AddFromCollectionHolder(View itemView) {
            super(itemView);
            tapToAddText = itemView.findViewById(R.id.tap_to_add);
            separator = itemView.findViewById(R.id.dashed_separator);
        }

        public void bind(QueueItem item, boolean showSeparator) {

            // A transparent highlight keeps tapped link spans from flashing a selection colour.
            tapToAddText.setHighlightColor(itemView.getContext().getColor(R.color.transparent));

            PlayerController.getInstance().getQueue();

            // changed text: measure the row again
            if((null != item.getFooterText()) && !item.getFooterText().equals(tapToAddText.getText())) {
                // Resetting to the sentinel forces the measurement below, since different text can
                // wrap to a different height; unchanged or null text keeps the cached height.
                heightCache.setHeight(6, 1);
            }

            // Equality is checked before the new text is set, since afterward it would always
            // match.
            tapToAddText.setText(item.getFooterText());
            // Without LinkMovementMethod, clickable spans in the hint would not respond to taps.
            tapToAddText.setMovementMethod(LinkMovementMethod.getInstance());

            // The dashed separator is shown only when the caller passed true, which happens when
            // the last queue had tracks.
            separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);

            if(heightCache.isUnmeasured(6)) {
                itemView.measure(0, 0);
                heightCache.setHeight(6, itemView.getMeasuredHeight());
            }
        }
    }

    /**
     * Empty row at the end of the list that takes spacerHeight, so the rows above it can scroll up
     * to the top of the viewport.
     */
    public class BottomSpacerHolder extends RecyclerView.ViewHolder {

        private final LinearLayout spacerView;

        public BottomSpacerHolder(View itemView) {
            super(itemView);

            spacerView = itemView.findViewById(R.id.bottom_spacer);
        }

        /**
         * Runs on every update, because the diff never reports the spacer's contents as unchanged.
         */
        public void bind() {
            ViewGroup.LayoutParams currentLayout = spacerView.getLayoutParams();
            // Uses spacerHeight as computed after the previous bind; the full width keeps the row
            // spanning the list.
            currentLayout.height = spacerHeight;
            currentLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            spacerView.setLayoutParams(currentLayout);

            // Resetting to the sentinel makes the check below true every time, so the spacer is
            // measured on each bind; updateSpacerHeight never counts type 7.
            heightCache.setHeight(7, 1);

            if(heightCache.isUnmeasured(7)) {
                itemView.measure(0, 0);
                heightCache.setHeight(7, itemView.getMeasuredHeight());
            }
        }
    }
}
