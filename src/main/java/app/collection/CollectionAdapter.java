/*
 * Shows a list of string keys as cards and looks each key up in the ModelController when it is
 * bound. The lookup uses wishlist entries when gridMode is set and collection entries otherwise.
 * The adapter holds only keys: setItems diffs the old and new key lists and dispatches the
 * changes, while setGridMode forces a full rebind. Each holder gets its width, art size, start
 * time and flags when it is created, and bind fills text, badges, download state and view tags
 * from one entry. Taps reach the caller through weakly held listeners, and long presses are wired
 * only when the holder is not in wishlist mode.
 */
package app.collection;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.DownloadStateBadge;
import com.mivevex.android.widget.BadgeView;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;

import api.Controllers;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by every adapter instance: the widest item width computed so far, so a later adapter
     * never lays out items narrower than an earlier one did.
     */
    public static int maxItemWidth;

    public final List<String> items;
    public final ItemClickListener onItemClick;
    public final ItemLongClickListener onItemLongClick;
    /**
     * Read from System.nanoTime when the adapter is built; bindBadges measures its ten-second
     * reveal window from this moment for every holder.
     */
    public final long startTime;
    public final int artSize;
    public int itemWidth;
    public boolean showBadges;
    public boolean gridMode;

    public interface ItemClickListener {
        void onItemClick(View view);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view);
    }

    public CollectionAdapter(ItemClickListener onItemClick, ItemLongClickListener onItemLongClick,
                             int width, boolean showBadges, boolean gridMode) {
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
        this.showBadges = showBadges;
        this.gridMode = gridMode;

        // Items lose 8 dp of margin from the given width. For example, with a width of 400 and a
        // margin that converts to 16 px, itemWidth starts at 384.
        float margin = Controllers.getViewUtils().dpToPx(8f);
        itemWidth = width - Math.round(margin);

        // The static maximum only grows: 384 replaces a stored 360 as the new maximum, but against
        // a stored 400 this adapter uses 400 instead.
        if (itemWidth > maxItemWidth) {
            maxItemWidth = itemWidth;
        } else {
            itemWidth = maxItemWidth;
        }
        // Art takes 55 percent of the final width, so a width of 400 gives round(220.0) = 220;
        // holders also use this value as the badge size.
        artSize = Math.round(itemWidth * 0.55f);

        items = new ArrayList<>();
        startTime = System.nanoTime();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns CollectionItemViewHolder, so this cast holds for
        // every holder this adapter binds.
        CollectionItemViewHolder itemHolder = (CollectionItemViewHolder) holder;
        // The current flag is pushed on each bind because a recycled holder may have been created
        // while a different value was set.
        itemHolder.setShowBadges(showBadges);
        ModelController modelController = ModelController.getInstance();
        // The key at this position is resolved now rather than stored, so every bind reads the
        // model's current data for it.
        if (gridMode) {
            CollectionItemViewHolder.bindHolder(itemHolder, modelController.getWishlistEntry(items.get(position)));
        } else {
            CollectionItemViewHolder.bindHolder(itemHolder, modelController.getCollectionEntry(items.get(position)));
        }
    }

    @Override
    public CollectionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The new holder's wishlistMode is taken from gridMode as it stands at creation time.
        return new CollectionItemViewHolder(
                inflater.inflate(R.layout.collection_item_view, parent, false),
                itemWidth,
                artSize,
                startTime,
                showBadges,
                gridMode,
                onItemClick,
                onItemLongClick);
    }

    public void setItems(final List<String> newItems) {
        // oldItems is the same list object as items, so the diff must be fully calculated before
        // that list is cleared below; computing it afterwards would compare the new keys against
        // an empty list.
        final List<String> oldItems = items;
        // Both callbacks compare keys with equals. A key present in both lists therefore yields a
        // move or nothing, never a change, so an entry whose data changed under the same key is
        // not rebound by this method.
        DiffUtil.DiffResult diffResults = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
            }
        });

        // Clearing and refilling keeps the final list instance that getItemCount and
        // onBindViewHolder read. Dispatch comes last so the adapter already reports the new
        // contents when the notifications arrive.
        items.clear();
        items.addAll(newItems);
        diffResults.dispatchUpdatesTo(CollectionAdapter.this);
    }

    public void setGridMode(boolean gridMode) {
        // Returning early on an unchanged value avoids a needless full rebind.
        if (this.gridMode == gridMode) {
            return;
        }

        this.gridMode = gridMode;
        // Every row must rebind, because the mode decides which model lookup supplies each row's
        // entry.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static final class CollectionItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, MonkeyHandler {
        public final int itemWidth;
        public final int artSize;
        public final TextView titleView;
        public final TextView artistView;
        public final SmartArtView artView;
        public final BadgeView badgeView;
        public final View bowView;
        public final DownloadStateBadge downloadBadge;
        public final long startTime;
        /**
         * The weak references keep the holder from holding the listeners alive; once one is
         * collected, taps are dropped and long presses report not handled.
         */
        public final WeakReference<ItemClickListener> clickRef;
        public final WeakReference<ItemLongClickListener> longClickRef;
        public boolean wishlistMode;
        public boolean showBadges;
        /**
         * Key of the entry last bound, or null after a null entry was bound.
         */
        public String talreviaKey;

        public CollectionItemViewHolder(View view, int width, int artSize, long startTime,
                                        boolean showBadges, boolean wishlistMode,
                                        ItemClickListener clickListener,
                                        ItemLongClickListener longClickListener) {
            super(view);
            itemWidth = width;
            this.artSize = artSize;
            this.startTime = startTime;
            clickRef = new WeakReference<>(clickListener);
            longClickRef = new WeakReference<>(longClickListener);
            this.showBadges = showBadges;
            this.wishlistMode = wishlistMode;
            titleView = view.findViewById(R.id.item_title);
            artistView = view.findViewById(R.id.item_artist);
            artView = view.findViewById(R.id.art);
            badgeView = view.findViewById(R.id.item_badge);
            bowView = view.findViewById(R.id.item_bow);
            downloadBadge = view.findViewById(R.id.download);

            view.setOnClickListener(this);
            // In wishlist mode no long-click listener is set, so onLongClick is never called for
            // such holders.
            if (!wishlistMode) {
                view.setOnLongClickListener(this);
            }
        }

        public static void bindHolder(CollectionItemViewHolder holder, CollectionEntry entry) {
            holder.bind(entry);
        }

        public void setShowBadges(boolean showBadges) {
            this.showBadges = showBadges;
        }

        /**
         * Passed to the download badge as its alpha callback; it fades art, title, artist, badge
         * and bow together and leaves the download badge itself untouched.
         */
        private void setContentAlpha(float alpha) {
            artView.setAlpha(alpha);
            titleView.setAlpha(alpha);
            artistView.setAlpha(alpha);
            badgeView.setAlpha(alpha);
            bowView.setAlpha(alpha);
        }

        public final void bind(CollectionEntry entry) {
            // A null entry clears the holder, so it keeps nothing of its previous item.
            if (entry == null) {
                talreviaKey = null;
                artView.setVisibility(View.INVISIBLE);
                titleView.setText(null);
                artistView.setText(null);
                badgeView.setVisibility(View.GONE);
                bowView.setVisibility(View.GONE);
                itemView.setTag(R.id.item_tag_talrevia_id, null);
                return;
            }
            // Undoes the INVISIBLE set by an earlier null bind when a holder is reused.
            artView.setVisibility(View.VISIBLE);

            talreviaKey = entry.getTalreviaKey();

            titleView.setText(entry.getTitle());
            artistView.setText(entry.getArtist());

            // The badge works out the alpha from the entry's download state and applies it through
            // setContentAlpha.
            downloadBadge.bind(entry, this::setContentAlpha);

            //update badges
            if (showBadges) {
                // artSize serves as both width and height of the badge, and the adapter's start
                // time decides whether it is revealed.
                bindBadges(entry, artSize, startTime);
            } else {
                badgeView.setVisibility(View.GONE);
                bowView.setVisibility(View.GONE);
            }

            //update tags
            itemView.setTag(R.id.item_tag_talrevia_id, String.format(Locale.US,
                    "%s%s",
                    entry.getTalreviaType(),
                    entry.getTalreviaID()));
            // The id tag above joins type and ID with no separator and formats with Locale.US, so
            // it does not depend on the device locale. These tags let listeners that receive only
            // the view read the item back from it.
            itemView.setTag(R.id.item_tag_band_id, entry.getBandID());
            itemView.setTag(R.id.item_tag_talrevia_title, entry.getTitle());
            itemView.setTag(R.id.item_tag_talrevia_artist, entry.getArtist());
            itemView.setTag(R.id.item_tag_talrevia_art_id, entry.getArtID());
            itemView.setTag(R.id.item_tag_talrevia_is_preorder, entry.isPreorder());

            // Art is bound last, after its visibility was restored above.
            artView.bindEntry(entry);
        }

        public void bindBadges(CollectionEntry entry, final int badgeSize, long startTime) {
            Resources resources = itemView.getResources();
            Resources.Theme theme = itemView.getContext().getTheme();
            TellaTo app = (TellaTo) itemView.getContext().getApplicationContext();
            // Preorder is checked first, so a preordered gift never shows the new or gift badge.
            if (entry.isPreorder()) {
                badgeView.configure(badgeSize,
                        badgeSize,
                        ResourcesCompat.getColor(resources, R.color.badgePreorderBG, theme),
                        app.getString(R.string.util_badge_preorder));
                // within ten seconds of the adapter being created
                if ((System.nanoTime() - startTime) < 10000000000L) {
                    revealView(badgeView, badgeSize);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }
                // A preorder never shows the bow.
                bowView.setVisibility(View.GONE);

            } else if (!wishlistMode && entry.getPurchaseDate() != null
                       && entry.getPurchaseDate() > ((System.currentTimeMillis() / 1000L) - 259200)) {
                // new or gift badge for items purchased within the last three days
                int resourceID = entry.isGift() ?
                        R.string.util_badge_gift :
                        R.string.util_badge_new;
                // Purchase dates are compared in seconds, and 259200 is 3 × 86400. With the clock
                // at 1,000,000 s the cutoff is 740,800, so a purchase at 800,000 gets a badge and
                // one at 700,000 does not. Wishlist holders and entries with no purchase date skip
                // this branch.
                badgeView.configure(badgeSize,
                        badgeSize,
                        ResourcesCompat.getColor(resources, R.color.badgeNewBG, theme),
                        app.getString(resourceID));
                // 10000000000 ns is 10 s; a holder bound after that window sets the badge visible
                // directly instead of going through revealView.
                if ((System.nanoTime() - startTime) < 10000000000L) {
                    revealView(badgeView, badgeSize);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }
                // Only gifts show the bow next to the badge; a new badge hides it.
                bowView.setVisibility(entry.isGift() ? View.VISIBLE : View.GONE);
            } else {
                // Covers every other entry and hides both views, so a reused holder drops the
                // badges of its previous item.
                badgeView.setVisibility(View.GONE);
                bowView.setVisibility(View.GONE);
            }
        }

        public void revealView(View view, int width) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            ItemClickListener listener = clickRef.get();
            if (listener != null) {
                listener.onItemClick(view);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            ItemLongClickListener listener = longClickRef.get();
            if (listener != null) {
                listener.onItemLongClick(view);
                // Returning true consumes the long press; when the listener is gone, returning
                // false lets the view fall back to its default handling.
                return true;
            }
            return false;
        }

        @Override
        public void onMonkeyEvent(MonkeyMode monkeyMode) {
            // performClick goes through the OnClickListener set in the constructor, so these
            // events reach onClick just as a real tap does.
            itemView.performClick();
        }
    }
}
