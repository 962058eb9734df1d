/*
 * Shows the discover home list: a RecyclerView whose GenreAdapter lays out a header, up to 12
 * genre rows and a footer. Row sizes scale from an art size derived from screen width, cached in a
 * static pair. The adapter observes the network monitor and the discover controller's notifier.
 * Top-artwork events reload the genres, and network events switch artwork loading on or off.
 * Tapping a genre or the footer opens it and clears a static animation flag, which onResume
 * applies by removing the item animator. onCreateView creates and registers the adapter, and
 * onDestroyView unregisters it before the view is destroyed.
 */
package com.mivevex.android.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import api.Controllers;
import app.discover.animation.DiscoverItemAnimator;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import app.support2.LayoutMetrics;
import app.ui.base.InsetsPaddingListener;
import app.ui.common.BaseFragment;
import app.ui.common.ItemActionListener;
import app.ui.common.TrackingActivity;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.shared.ui.ButtonGroup;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.platform.Platform;

import platform.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import com.mivevex.android.discover.event.DiscoverTopArtworkUpdatedEvent;

/*
Displays the discover 'home' page.
 */
public class DiscoverFragment extends BaseFragment implements ItemActionListener, DiscoverController.DiscoverListener {

    // Controls whether item animations are enabled in the recyclerview.
    // - they are by default, but they are turned off once a discover item has been opened.
    public static boolean itemAnimationsEnabled = true;

    // cached art size and the factor by which it differs from the default art size
    public static Pair<Double, Double> artSizeCache;

    /**
     * Returns the value it was given, so the call can be used inline. Nothing in this class sets
     * the flag back to true.
     */
    public static boolean setItemAnimationsEnabled(boolean enabled) {
        itemAnimationsEnabled = enabled;
        return enabled;
    }

    public static void disableItemAnimations() {
        itemAnimationsEnabled = false;
    }

    /**
     * The art size is screen width / 6.25, and the modifier is that size over the default
     * dimension. For example, a 1080 px screen gives 172.8, and with a 120 px default the modifier
     * is 1.44. The first call computes and caches the pair. Later calls return the cache whatever
     * context they get, so a later change in screen width is not picked up.
     */
    public static Pair<Double, Double> getArtSizes(Context context) {
        if (artSizeCache != null) {
            return artSizeCache;
        } else {
            double screenSize = LayoutMetrics.getScreenWidth(context);
            int defaultSize = context.getResources().getDimensionPixelSize(R.dimen.discover_container_art_size);
            double currentSize = screenSize / 6.25;
            Double modifier = currentSize / ((double) defaultSize);
            artSizeCache = new Pair<>(currentSize, modifier);
            return artSizeCache;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View row) {
            super(row);

            double artSizeModifier = getArtSizes(row.getContext()).second;
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            // A compound assignment narrows the double product back to int by truncation. For
            // example, 200 * 1.44 gives a height of 288.
            layoutParams.height *= artSizeModifier;

            TextView label = row.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) label.getLayoutParams());
            params.bottomMargin *= artSizeModifier;
        }
    }

    /**
     * Holds one genre row: a label, a colored background, an optional handle for custom genres and
     * three artwork slots, all sized from getArtSizes.
     */
    public static class GenreViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

        public final View customHandle;
        public final ImageView leftImage;
        public final ImageView middleImage;
        public final ImageView rightImage;

        public GenreViewHolder(View row) {
            super(row);

            customHandle = row.findViewById(R.id.custom_handle);
            leftImage = row.findViewById(R.id.left_image);
            middleImage = row.findViewById(R.id.middle_image);
            rightImage = row.findViewById(R.id.right_image);

            Pair<Double, Double> artSizes = getArtSizes(row.getContext());
            double artSize = artSizes.first;
            double artSizeModifier = artSizes.second;
            scaleView(leftImage, artSize, artSizeModifier);
            scaleView(middleImage, artSize, artSizeModifier);
            scaleView(rightImage, artSize, artSizeModifier);

            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            layoutParams.height *= artSizeModifier;

            ViewGroup.LayoutParams customLayoutParams = customHandle.getLayoutParams();
            customLayoutParams.height *= artSizeModifier;

            TextView label = row.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams editLayoutParams = ((ViewGroup.MarginLayoutParams) label.getLayoutParams());
            editLayoutParams.bottomMargin *= artSizeModifier;
        }

        /**
         * Width and height are set to the raw art size rather than scaled, while the right and end
         * margins are multiplied by the modifier. The top margin grows by 40% of its scaled value.
         * For example, 10 with modifier 1.44 becomes 10 + 5.76, truncated to 15.
         */
        public static void scaleView(View view, double artSize, double artSizeModifier) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.width = layoutParams.height = (int) artSize;
            layoutParams.rightMargin *= artSizeModifier;
            // End margin is scaled separately from rightMargin through the accessor, so both the
            // absolute and the relative margin follow the modifier.
            layoutParams.setMarginEnd((int) (layoutParams.getMarginEnd() * artSizeModifier));
            double inherentPadding = layoutParams.topMargin * artSizeModifier * 0.4;
            layoutParams.topMargin += inherentPadding;
        }

        public void bind(HomeGenreItem genre, int position, boolean showImages) {
            TextView label = itemView.findViewById(R.id.label);
            label.setText(genre.getDisplayName());

            View background = itemView.findViewById(R.id.bg);
            background.setBackgroundColor(genre.getColor());

            // Only custom genres show the handle. Its drawable alternates by parity of the genre
            // index, which is the adapter position minus the header.
            if (genre.isCustom()) {
                customHandle.setVisibility(View.VISIBLE);

                int backgroundRes;
                if (position % 2 == 0) {
                    backgroundRes = R.drawable.discover_handle_even;
                } else {
                    backgroundRes = R.drawable.discover_handle_odd;
                }

                customHandle.setBackgroundResource(backgroundRes);
            } else {
                customHandle.setVisibility(View.GONE);
            }

            long[] artIds = genre.getTopArtwork();

            // Fills the slots left, middle and right in turn. Slot i gets artwork id i when
            // artwork is allowed and the list has that many ids; otherwise it is loaded with 0.
            for (int i = 0; i < 3; i++) {
                ImageView view;
                if (i == 0) {
                    view = leftImage;
                } else if (i == 1) {
                    view = middleImage;
                } else {
                    view = rightImage;
                }

                if (showImages && artIds.length > i) {
                    Artwork.loadIntoDiscoverGenreRowItem(view, artIds[i]);
                } else {
                    Artwork.loadIntoDiscoverGenreRowItem(view, 0);
                }
            }

            // On tap, the click is recorded under the display name. Custom genres open as a tag
            // using name and display name, other genres open by name, and item animations are then
            // turned off.
            itemView.setOnClickListener((v) -> {
                StatsController.getInstance().recordSearchResultClick(genre.getDisplayName(), null, null, null);

                if (genre.isCustom()) {
                    Controllers.getDiscoverController().openTag(v.getContext(), genre.getName(), genre.getDisplayName());
                } else {
                    Controllers.getDiscoverController().openGenre(v.getContext(), genre.getName());
                }

                setItemAnimationsEnabled(false);
            });
        }

        /**
         * Automated monkey events act exactly like a user tap on the row.
         */
        @Override
        public void onMonkeyEvent(MonkeyMode mode) {
            itemView.performClick();
        }
    }

    /**
     * The footer row scales its height like the header, and its tap opens the genre named "all".
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

        public FooterViewHolder(View row) {
            super(row);

            double artSizeModifier = getArtSizes(row.getContext()).second;
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            layoutParams.height *= artSizeModifier;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setItemAnimationsEnabled(false);
                    Controllers.getDiscoverController().openGenre(view.getContext(), "all");
                }
            });
        }

        @Override
        public void onMonkeyEvent(MonkeyMode mode) {
            itemView.performClick();
        }
    }

    /**
     * Keeps the genre list, a flag for whether artwork may load, and a refreshPending flag that
     * merges overlapping updates.
     */
    public static class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {

        public final List<HomeGenreItem> genres = new ArrayList<>();

        public boolean refreshPending = false;
        public boolean showArtwork;

        /**
         * Registers with both observables and starts the first load at once. onDestroyView removes
         * it from both.
         */
        public GenreAdapter() {
            super();
            Platform.getNetwork().addObserver(this);
            showArtwork = Platform.getNetwork().isArtworkAllowed();
            Controllers.getDiscoverController().controllerNotifier.addObserver(this);
            reloadGenres();
        }

        @Override
        public int getItemViewType(int position) {
            // The header check comes first. When genres is empty the only item is position 0, so
            // it is a header rather than a footer.
            if (position == 0) {
                return R.id.discover_header_holder;
            } else if (position == getItemCount() - 1) {
                return R.id.discover_footer_holder;
            } else {
                return R.id.discover_genre_holder;
            }
        }

        @Override
        public int getItemCount() {
            if (genres.isEmpty()) {
                return 1;
            } else {
                // Shows at most 12 genres plus header and footer. For example, 20 genres give 14
                // items and 5 genres give 7.
                return Math.min(genres.size(), 12) + 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == R.id.discover_header_holder) {
                return new HeaderViewHolder(inflater.inflate(R.layout.discover_header_holder, parent, false));
            } else if (viewType == R.id.discover_footer_holder) {
                return new FooterViewHolder(inflater.inflate(R.layout.discover_footer_holder, parent, false));
            } else {
                return new GenreViewHolder(inflater.inflate(R.layout.discover_genre_holder, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int last = getItemCount() - 1;

            // The header and footer have no data to bind, so only the middle rows reach the cast
            // to GenreViewHolder.
            if (position == 0 || position == last) {
                return;
            }

            ((GenreViewHolder) holder).bind(genres.get(position - 1), position - 1, showArtwork);
        }

        /**
         * Sets the genres after a short delay, unless a refresh is already pending.
         */
        public void setGenres(List<HomeGenreItem> homeItems) {
            // Only the first call while a refresh is pending schedules an update, and the lists
            // passed to later calls are dropped. The runnable does not clear the flag; only
            // reloadGenres does.
            if (refreshPending) {
                return;
            }

            refreshPending = true;

            // Posting to the main looper means the list swap and notifyDataSetChanged run on the
            // UI thread, 100 ms after the call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable refresher = new Runnable() {
                @Override
                @SuppressLint("NotifyDataSetChanged")
                public void run() {
                    genres.clear();
                    genres.addAll(homeItems);
                    notifyDataSetChanged();
                }
            };
            mainHandler.postDelayed(refresher, 100);
        }

        /**
         * Clears the pending flag and reads the home items once. It then calls setGenres from two
         * paths: when the precache promise completes and after a 1000 ms delay. Whichever comes
         * first schedules the update, and the refreshPending guard drops the other. The precache
         * list passed here is empty.
         */
        public void reloadGenres() {
            refreshPending = false;
            List<HomeGenreItem> homeItems = Controllers.getDiscoverController().getHomeItems();

            ArrayList<Imager.PrecacheItem> precacheTargets = new ArrayList<>();
            Controllers.getImager().precacheList("discover-adapter", precacheTargets).addCompletionListener(new Promise.MainThreadCompletionListener() {

                @Override
                public void runOnMainThread() {
                    setGenres(homeItems);
                }
            });

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable refresher = new Runnable() {
                @Override
                public void run() {
                    setGenres(homeItems);
                }
            };
            mainHandler.postDelayed(refresher, 1000);
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void update(Observable o, Object arg) {
            // A top-artwork update reloads the whole list. A network event only rereads whether
            // artwork is allowed and rebinds every row.
            if (arg instanceof DiscoverTopArtworkUpdatedEvent) {
                reloadGenres();
            } else if (arg instanceof NetworkMonitor.PlatformEvent) {
                showArtwork = Platform.getNetwork().isArtworkAllowed();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Called by DiscoverController as a listener. It rebinds the whole list if the view and its
     * adapter still exist.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onChanged(DiscoverController controller) {
        View container = getView();
        if (container != null) {
            RecyclerView recyclerView = container.findViewById(R.id.recycler_view);
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Each new view gets a new GenreAdapter, which loads genres and registers its observers in its
     * constructor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.discover_container, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        MonkeyLinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new GenreAdapter());

        // The custom animator is installed only while the flag is true. Otherwise the RecyclerView
        // keeps its default animator until onResume sets it to null.
        if (itemAnimationsEnabled) {
            recyclerView.setItemAnimator(new DiscoverItemAnimator());
        }

        Controllers.getDiscoverController().addListener(this);

        View search = view.findViewById(R.id.search_field);
        search.setOnClickListener((_view) -> {
            StatsController.getInstance().recordEvent("search_icon_tap");
            TellaTo.getInstance().openSearch();
        });

        // Window insets are passed to InsetsPaddingListener, which pads the root view.
        ViewCompat.setOnApplyWindowInsetsListener(view, new InsetsPaddingListener(view));
        view.requestLayout();
        return view;
    }

    @Override
    public void onDestroyView() {
        // getView still returns the view here because this runs before super.onDestroyView. This
        // lets the adapter be found and removed from both observables.
        View container = getView();
        if (container != null) {
            RecyclerView recyclerView = container.findViewById(R.id.recycler_view);
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter instanceof GenreAdapter) {
                Platform.getNetwork().removeObserver((GenreAdapter) adapter);
                Controllers.getDiscoverController().controllerNotifier.deleteObserver((GenreAdapter) adapter);
            }
        }
        super.onDestroyView();
    }

    /**
     * Implements ItemActionListener.
     */
    @Override
    public void onItemAction(ButtonGroup buttonGroup, View v) {
        View container = getView();
        if (container == null) {
            return;
        }

        RecyclerView recyclerView = container.findViewById(R.id.recycler_view);
        // Scrolls back to the header when the item action fires.
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        View container = getView();
        if (container == null) {
            return;
        }

        // Once a genre or the footer has been opened, returning to this screen drops the item
        // animator.
        if (!itemAnimationsEnabled) {
            RecyclerView recyclerView = container.findViewById(R.id.recycler_view);
            recyclerView.setItemAnimator(null);
        }

        Toolbar toolbar = container.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }
        // Requests a new insets pass, so the listener set in onCreateView applies padding again
        // after the toolbar becomes the action bar.
        ViewCompat.requestApplyInsets(container);
        ((TrackingActivity) getBaseActivityOrNull()).stopTrackingReferrer();
    }
}
