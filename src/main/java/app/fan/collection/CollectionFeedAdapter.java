/*
 * Shows a fan's collection or wishlist as a grouped list: each loaded item is one group, and its
 * child rows (optional why text, art, details, a collected-by section, tags) are rebuilt from the
 * item and its cached collector pager whenever the list asks for counts or view types. Pages come
 * from the ItemsLoader. Each page is stored whole, its items are appended to one flat list, its
 * tracks are merged into one map, and each new group position is mapped back to its page. Binding
 * the last child of the last group requests the next page, with one request in flight at a time.
 * Player events refresh visible art rows, pager change events redraw the list, and tapping art
 * either toggles the current track or posts a PlayCollectionTask.
 */
package app.fan.collection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.fan.data.FanItems;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.util.WeakObservable;
import app.stats.ReferrerSources;
import app.collectors.CollectorPager;
import app.search4.GroupedAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so one update method receives both player notifications and CollectorPager
 * change events while subscribed.
 */
public class CollectionFeedAdapter extends GroupedAdapter<RecyclerView.ViewHolder> implements Observer {
    /**
     * Supplies the page after the given item token; the adapter passes the token of the last
     * loaded item.
     */
    public interface ItemsLoader {
        Promise<FanItems> loadItems(String token);
    }

    private final FanBio fan;
    private final FanController.FanProfileTab tab;
    /**
     * Every page received, in arrival order; pageIndexByPosition holds indexes into this list.
     */
    private final ArrayList<FanItems> pages;
    /**
     * Flat list of all items across pages, so group position n is items.get(n).
     */
    private final ArrayList<FanCollectionItem> items;
    /**
     * Tracks from every page merged by key, with a later page overwriting an equal key; handed to
     * the player when playing or queueing.
     */
    private final HashMap<String, UnownedTalreviaTrack> tracks;
    private final String fanKey;
    private final ItemsLoader itemsLoader;
    /**
     * Maps each group position to the index in pages of the page it came from, so getCollectors
     * can read that page's collected-by data.
     */
    private final SparseIntArray pageIndexByPosition;
    /**
     * One pager per talrevia key, kept so expansion and offset state survive rebinds. Items sharing
     * a key share a pager.
     */
    private final HashMap<String, CollectorPager> collectorsCache = new HashMap<>();
    /**
     * Passed to every CollectorPager; the adapter observes it while subscribed.
     */
    private final WeakObservable changes = new WeakObservable("collection-wishlist-adapter");

    /**
     * Weak so the adapter holds no strong reference to the list; empty until attached and cleared
     * on detach, and appends made while it is empty send no notification.
     */
    private WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Non-null while a next-page request is in flight; blocks further requests until a posted
     * listener clears it.
     */
    private Promise<FanItems> pendingLoad;
    private boolean showCollectors;
    /**
     * Number of groups reported by getGroupCount; set to items.size() on each append, so it stays
     * 0 until the posted first page lands.
     */
    private int itemCount = 0;

    public CollectionFeedAdapter(@NonNull FanBio fan, @NonNull FanItems firstPage, @NonNull ItemsLoader itemsLoader, boolean showCollectors, boolean isSuggestedFan, boolean wishlist) {
        this.fan = fan;
        pageIndexByPosition = new SparseIntArray(firstPage.getItems().size());
        pages = new ArrayList<>(1);
        items = new ArrayList<>();
        tracks = new HashMap<>();
        this.itemsLoader = itemsLoader;
        this.showCollectors = showCollectors;
        tab = wishlist ? FanController.FanProfileTab.WISHLIST : FanController.FanProfileTab.COLLECTION;

        String fanName = fan.getUsername();
        fanKey = isSuggestedFan
                ? ReferrerSources.getFeedSuggestedFanSource(fanName)
                : ReferrerSources.getFanCollectionSource(fanName);

        // Delay adding the items to ensure we have a good recyclerRef.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Until this runs, getGroupCount reports zero groups.
                appendItemsLater(firstPage);
            }
        });
    }

    FanBio getFan() {
        return fan;
    }

    FanController.FanProfileTab getTab() {
        return tab;
    }

    ArrayList<FanCollectionItem> getItems() {
        return items;
    }

    HashMap<String, UnownedTalreviaTrack> getTracks() {
        return tracks;
    }

    String getFanKey() {
        return fanKey;
    }

    /**
     * Removes the adapter from both observables that subscribe registers it with; call it before
     * the adapter is dropped.
     */
    public void unsubscribe() {
        changes.deleteObserver(this);
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
    }

    public void subscribe() {
        changes.addObserver(this);
        PlayerStateNotifier.getInstance().getObservable().register(this);
    }

    /**
     * If the current track is a fan-profile track with this same token, a tap toggles pause and
     * resume; otherwise collection playback starting at token is posted as a PlayCollectionTask,
     * which confirms with a dialog first.
     */
    private void playToken(Context context, String token) {
        PlayerController player = PlayerController.getInstance();
        TrackInfo currentTrack = player.getCurrentTrack();

        if (currentTrack != null
                && currentTrack.isFanProfile()
                && Objects.equals(token, currentTrack.getFanProfileMetadata().getToken())) {
            // Buffering counts as playing, so a tap while buffering pauses.
            if (player.isPlaying() || player.isBuffering()) {
                player.pause();
            } else {
                player.resume();
            }
            return; // Nothing more to do.
        }

        // The task itself returns early when no items are loaded.
        new Handler(Looper.getMainLooper()).post(new PlayCollectionTask(this, context, player, token));
    }

    /**
     * Touches only rows currently on screen; art holders among them are told whether the track
     * itself changed or only its play state.
     */
    private void updatePlayingState(PlayerStateNotifier.NotificationType event) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler != null) {
            // The list must use a LinearLayoutManager or a subclass for this cast to hold.
            LinearLayoutManager manager = (LinearLayoutManager) recycler.getLayoutManager();
            if (manager != null) {
                int start = manager.findFirstVisibleItemPosition();
                int end = manager.findLastVisibleItemPosition();
                // The visible-position lookups return -1 when nothing is shown, so the loop runs
                // only over a real visible range.
                if (start > -1 && end > -1 && end >= start) {
                    for (int i = start; i <= end; i++) {
                        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
                        if (holder instanceof FanCollectionPlayerHolder) {
                            ((FanCollectionPlayerHolder) holder).updatePlayer(event == PlayerStateNotifier.NotificationType.TRACK_CHANGED);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the absolute list position of child 0 of the first group whose token text equals
     * trackPath; e.g. a match at item 2 gives the position of group 2's first child. A null path
     * gives 0.
     */
    public int findPosition(String trackPath) {
        if (trackPath == null) {
            return 0; // Top of list if they didn't specify some item.
        }

        for (int i = 0, last = items.size(); i < last; i++) {
            if (trackPath.equals(items.get(i).getToken().toString())) {
                return getAbsoluteChildPosition(i, 0);
            }
        }

        return getAbsoluteChildPosition(0, 0); // Not found: fall back to the first item.
    }

    /**
     * Redraws only when the flag actually changes; art rows read it at bind time.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setShowCollectors(boolean show) {
        if (showCollectors != show) {
            showCollectors = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for updatePlayingState and for appendItemsLater's choice of whether to notify.
        recyclerRef = new WeakReference<>(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // View types are the resource ids that buildViewTypes emits, each mapped to one holder
        // class.
        switch (viewType) {
            case R.id.fan_profile_item_why:
                return new WhyHolder(layoutInflater.inflate(R.layout.fan_profile_item_why, parent, false));

            case R.id.feed_story_talrevia_art:
                return new FanCollectionPlayerHolder(layoutInflater.inflate(R.layout.feed_talrevia_art_view, parent, false));

            case R.id.feed_story_talrevia_details:
                return new FanCollectionItemHolder(layoutInflater.inflate(R.layout.feed_talrevia_details_view, parent, false));

            case R.id.feed_story_collected_by_header:
                return new SupportedByHeaderHolder(layoutInflater.inflate(R.layout.feed_collected_by_header, parent, false));

            case R.id.feed_story_collected_by_review:
                return new ReviewHolder(layoutInflater.inflate(R.layout.feed_collected_by_fan_review, parent, false));

            case R.id.feed_story_collected_by_supporters:
                return new UnjustifiedCollectorsHolder(layoutInflater.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false));

            case R.id.feed_story_collected_by_expander:
                return new ExpansionHolder(layoutInflater.inflate(R.layout.feed_collected_by_expander, parent, false));

            // Any unknown type falls through to a tags holder.
            default:
            case R.id.feed_story_tags:
                return new TagsHolder(layoutInflater.inflate(R.layout.feed_tags_view, parent, false));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, appends skip notifications until the adapter is attached again.
        recyclerRef.clear();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Rebuilds the whole child layout on every call, so the count follows the pager's current
        // expansion state.
        FanCollectionItem item = items.get(groupPosition);
        SparseIntArray childViews = buildViewTypes(groupPosition, item);
        return childViews.size();
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        FanCollectionItem item = items.get(groupPosition);
        SparseIntArray childViews = buildViewTypes(groupPosition, item);
        // SparseIntArray.get returns 0 for a child position outside the layout.
        return childViews.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return itemCount;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
        FanCollectionItem item = items.get(groupPosition);
        if (item == null) {
            // Better to be empty than to crash.
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        // Fetched once before the switch because review, supporters and expander rows all read the
        // same pager.
        CollectorPager pager = getCollectors(groupPosition, item);

        int viewType = getChildViewType(groupPosition, childPosition);
        switch (viewType) {
            case R.id.fan_profile_item_why:
                WhyHolder whyHolder = (WhyHolder) holder;
                whyHolder.bindWhy(item);
                break;

            case R.id.feed_story_talrevia_art:
                FanCollectionPlayerHolder artHolder = (FanCollectionPlayerHolder) holder;
                // tokenClickListener acts only on a view whose item_tag_token tag is a String.
                artHolder.bind(item, showCollectors, tokenClickListener);
                break;

            case R.id.feed_story_talrevia_details:
                FanCollectionItemHolder detailsHolder = (FanCollectionItemHolder) holder;
                // Builds player metadata tying this item to the fan, the tab and the referrer key.
                TrackMetadata.FanProfile metadata = new TrackMetadata.FanProfile(fan.getID(), tab, item.getToken(), fanKey, null);
                detailsHolder.bind(item, metadata, fanKey);
                break;

            case R.id.feed_story_collected_by_supporters:
                UnjustifiedCollectorsHolder unjustifiedHolder = (UnjustifiedCollectorsHolder) holder;
                unjustifiedHolder.bindCollectors(pager);
                break;

            case R.id.feed_story_collected_by_review:
                ReviewHolder reviewHolder = (ReviewHolder) holder;
                // childPosition is the absolute child index; buildViewTypes gave the pager the
                // first review's index through setOffset, e.g. why, art, details and header put
                // the first review at child 4, or child 3 without why text.
                TalreviaCollector reviewer = pager.getItem(childPosition);
                reviewHolder.bind(reviewer);
                break;

            case R.id.feed_story_collected_by_expander:
                ExpansionHolder expanderHolder = (ExpansionHolder) holder;
                expanderHolder.setExpansionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expansion state lives in the cached pager, so it persists when this
                        // group is rebound.
                        pager.setShowAll(true);
                    }
                });
                break;

            case R.id.feed_story_tags:
                TagsHolder tagsHolder = (TagsHolder) holder;
                tagsHolder.setTags(item.getTags());
                break;

            default:
                break;
        }

        // Load the next page if we've scrolled to the end
        if (groupPosition == itemCount - 1 && childPosition == getChildCount(groupPosition) - 1) {
            // Only one request at a time: rebinding the last child during a load does nothing. The
            // request carries the last item's token.
            if (pendingLoad == null) {
                pendingLoad = itemsLoader.loadItems(item.getToken())
                        .addSuccessListener(new Promise.MainThreadSuccessListener<FanItems>() {
                            @Override
                            public void onSuccessOnMainThread(final FanItems fanItems) {
                                // Posted as the first page is: a page that has already arrived
                                // answers within this bind, while the list computes its layout.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared before appending, so the next bind of the new
                                        // last child can request again.
                                        pendingLoad = null;
                                        appendItemsLater(fanItems);
                                    }
                                });
                            }
                        })
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(String message, Throwable cause) {
                                // Posted as on success, so a failure that has already arrived
                                // clears the field after this bind sets it; the next bind of the
                                // last child asks again.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingLoad = null;
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Never returns null. A talrevia missing from its page's collected-by data gets an empty pager,
     * and that pager is cached too.
     */
    private CollectorPager getCollectors(int groupPosition, FanCollectionItem item) {
        String talreviaKey = item.getTalreviaKey();
        // The cache is keyed by talrevia key alone, so an item seen again on a later page reuses
        // the first pager built for that key.
        if (collectorsCache.containsKey(talreviaKey)) {
            return collectorsCache.get(talreviaKey);
        }

        String type = item.getTalreviaType();
        long id = item.getTalreviaID();

        // pageIndexByPosition.get returns 0 for an unmapped position, which falls back to the
        // first page.
        FanItems page = pages.get(pageIndexByPosition.get(groupPosition));
        TalreviaCollectors collectors = page.getCollectedBy().getCollectors(type, id);
        if (collectors == null) {
            collectors = TalreviaCollectors.empty();
        }

        List<TalreviaCollector> reviews = collectors.getReviews();
        List<TalreviaCollector> thumbers = collectors.getThumbs();

        // Each pager reports through the adapter's shared changes observable.
        CollectorPager collected = new CollectorPager(changes, null, reviews, thumbers, fan.getID());
        collectorsCache.put(talreviaKey, collected);
        return collected;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof PlayerStateNotifier.NotificationType) {
            // Update the UI on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updatePlayingState((PlayerStateNotifier.NotificationType) event);
                }
            });

        } else if (event instanceof CollectorPager.ChangeEvent) {
            // A pager change can add or remove review and expander rows in a group, so the whole
            // list is redrawn.
            notifyDataSetChanged();
        }
    }

    /**
     * One listener shared by every art row; views without a String token tag are ignored.
     */
    private final View.OnClickListener tokenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.id.item_tag_token);
            if (tag instanceof String) {
                playToken(v.getContext(), (String) tag);
            }
        }
    };

    /**
     * Queues a newly loaded page only when the player is already on a fan-profile track from the
     * same tab; an empty page does nothing.
     */
    private void queueMoreTracks(FanItems items) {
        if (!items.getItems().isEmpty()) {
            PlayerController player = PlayerController.getInstance();
            TrackInfo currentTrack = player.getCurrentTrack();

            if (currentTrack != null
                    && currentTrack.isFanProfile()
                    && Objects.equals(tab, currentTrack.getFanProfileMetadata().getFanProfileTab())) {
                player.appendFanCollection(fan.getID(), tab, items.getItems(), tracks, fanKey);
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void appendItemsLater(FanItems fanItems) {
        // The page index map and tracks are filled before itemCount grows and the list is told,
        // because binding reads both through getCollectors and playback.
        int prevItemCount = itemCount;

        pages.add(fanItems);
        int pageNum = fanItems.getItems().size();
        for (int i = 0; i < pageNum; i++) {
            // E.g. with 20 items already loaded and a 10-item page arriving as the second page,
            // positions 20 to 29 map to page index 1.
            pageIndexByPosition.put(itemCount + i, pages.size() - 1);
        }

        tracks.putAll(fanItems.getTracksAsMap());
        items.addAll(fanItems.getItems());
        itemCount = items.size();

        if (recyclerRef.get() != null) {
            // The first page gets a full refresh; later pages insert only the new groups, e.g.
            // from 20 to 30 inserts 10 groups starting at 20.
            if (prevItemCount == 0) {
                notifyDataSetChanged();
            } else {
                notifyGroupRangeInserted(prevItemCount, itemCount - prevItemCount);
            }
        }

        if (prevItemCount > 0) {
            // Not the first set of items. Best to make sure the player can queue more tracks.
            queueMoreTracks(fanItems);
        }
    }

    /**
     * Builds a child-index to view-type map in display order: why row only for non-empty why text,
     * then art and details, then, when the pager has any collectors, a header, review rows, an
     * optional expander and an optional supporters row, and tags last. An item with why text and
     * no collectors gets 4 children. The pageNumber argument receives a group position.
     */
    private SparseIntArray buildViewTypes(int pageNumber, FanCollectionItem item) {
        SparseIntArray views = new SparseIntArray(16);
        int childCount = 0;

        /*
           Why Holder
         */
        String why = item.getWhy();
        if (!TextUtils.isEmpty(why)) {
            views.put(childCount++, R.id.fan_profile_item_why);
        }

        /*
           Talrevia Art
         */
        views.put(childCount++, R.id.feed_story_talrevia_art);

        /*
           Talrevia Details
         */
        views.put(childCount++, R.id.feed_story_talrevia_details);

        /*
           SupportedBy / Collectors
         */
        CollectorPager collected = getCollectors(pageNumber, item);
        if (collected != null && collected.getTotalCount() > 0) {
            /*
               Header
             */
            views.put(childCount++, R.id.feed_story_collected_by_header);
            int start = childCount; // Reviews follow the header; the pager counts from here.

            /*
               Items and possible "show more" expansion
             */
            collected.setOffset(start);
            // setOffset runs on each rebuild so the pager's indexes are child positions; the loop
            // adds one review row per index from start to getLastIndex, e.g. start 3 and last
            // index 5 give three rows.
            for (int i = start, last = collected.getLastIndex(); i <= last; i++) {
                views.put(childCount++, R.id.feed_story_collected_by_review);
            }

            /*
               Show more (expander)
             */
            if (collected.hasMore()) {
                views.put(childCount++, R.id.feed_story_collected_by_expander);
            }

            /*
               Unjustified purchasers
             */
            List<TalreviaCollector> unjustified = collected.getSecondaryItems();
            if (!unjustified.isEmpty()) {
                views.put(childCount++, R.id.feed_story_collected_by_supporters);
            }
        }

        /*
           Tags
         */
        views.put(childCount++, R.id.feed_story_tags);

        return views;
    }
}
