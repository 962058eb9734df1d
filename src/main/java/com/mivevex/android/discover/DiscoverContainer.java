/*
 * Shows the discover home screen as a vertical list: a header row, up to twelve genre cards with
 * up to three artwork thumbnails each, and a footer row that opens the genre listing for "all".
 * The fragment inflates the layout and installs an adapter that reads genres from
 * Controllers.discover(), precaches their artwork, then swaps them in after a short delay. The
 * adapter reloads whenever that controller reports updated top artwork. Every row holder scales
 * its height and margins by one screen-derived fraction from getArtItemSizeAndFractionForScreen,
 * which is computed once and cached statically.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.event.DiscoverTopArtworkUpdatedEvent;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.discover.widget.ContainerGenresAnimator;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.network.Imager;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.Switcher;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.ActionBarUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.ContainerStartFragment;
import com.mivevex.android.widget.NestedFragmentInsetsApplicationListener;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DiscoverContainer extends BCFragment implements NowPlayingNavigationStrategy, ContainerStartFragment {

    /**
     * Holds the art item size in pixels (first) and its ratio to the preferred art dimension
     * (second). It is null until the first call to getArtItemSizeAndFractionForScreen, then reused
     * by every holder for the rest of the process.
     */
    private static Pair<Double, Double> sCachedArtItemSizeAndFraction;

    public DiscoverContainer() { }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter starts loading genres as soon as it is constructed here, before onResume
        // runs.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.discover_container, container, false);

        RecyclerView recycler = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(new ContainerGenresAdapter());

        // Set the item animator to ContainerGenresAnimator.
        recycler.setItemAnimator(new ContainerGenresAnimator());

        // Set up click listener for the search container.
        View v = rootView.findViewById(R.id.search_container);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBarUtils.onSiteSearchOptionSelected(v.getContext());
            }
        });

        // Handle inset application so we don't show any content within the application bar space.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new NestedFragmentInsetsApplicationListener(rootView));
        rootView.requestLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume rather than once at creation, so returning to this fragment
        // makes it the navigation strategy again.
        Controllers.nowPlaying().setNavigationStrategy(DiscoverContainer.this);

        // Initialize the ActionBar.
        View view = getView();
        if (view != null) {
            // The toolbar is set up only while the view exists; getActivity() is cast to
            // AppCompatActivity, so the host must be one.
            Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            // Apply insets after setting up the Toolbar.
            ViewCompat.requestApplyInsets(view);

            // Stop tracking the referrer.
            ((BCActivity)getBCActivity()).stopTrackingReferrer();
        }
    }

    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        // Returns the same strategy value for every track; the track is not examined.
        return 1;
    }

    @Override
    public void onSwitcherTappedAgain(Switcher switcher, View view) {
        // Scroll to the top.
        View root = getView();
        // Does nothing when the view has been destroyed; otherwise the list animates back to its
        // first row, the header.
        if (root != null) {
            ((RecyclerView)root.findViewById(R.id.recycler_view)).smoothScrollToPosition(0);
        }
    }

    /**
     * Divides the window width by 6.25 to get the art item size, then divides that by the
     * preferred art dimension to get the scaling fraction. For example, a 1080 px window gives
     * 172.8 px, and with a preferred size of 200 px the fraction is 0.864. The first result is
     * cached, so later calls return it whatever context they pass. A fraction above 1 enlarges
     * rather than shrinks.
     */
    public static Pair<Double, Double> getArtItemSizeAndFractionForScreen(Context context) {
        if (sCachedArtItemSizeAndFraction != null) {
            return sCachedArtItemSizeAndFraction;
        }

        double screenWidth = WindowUtils.getWindowWidth(context);
        int preferredSize = context.getResources().getDimensionPixelSize(R.dimen.discover_container_art_size);
        double scaledSize = screenWidth / (50.0 / 8.0);
        double fraction = scaledSize / preferredSize;

        sCachedArtItemSizeAndFraction = Pair.create(scaledSize, fraction);
        return sCachedArtItemSizeAndFraction;
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public static final int LAYOUT = R.layout.discover_header_holder;
        public static final int VIEW_TYPE = R.id.discover_header_holder;

        HeaderHolder(View itemView) {
            super(itemView);

            // The row height and the label's bottom margin are multiplied by the fraction and
            // truncated to int by the compound assignment, so a 100 px height with fraction 0.864
            // becomes 86 px.
            Pair<Double, Double> artSizeAndFraction = getArtItemSizeAndFractionForScreen(itemView.getContext());
            double fractionReduction = artSizeAndFraction.second;

            // Scale down a bit.
            itemView.getLayoutParams().height *= fractionReduction;

            // Scale down the label margin.
            TextView label = (TextView)itemView.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
            labelParams.bottomMargin *= fractionReduction;
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
        public static final int LAYOUT = R.layout.discover_footer_holder;
        public static final int VIEW_TYPE = R.id.discover_footer_holder;

        FooterHolder(View itemView) {
            super(itemView);

            Pair<Double, Double> artSizeAndFraction = getArtItemSizeAndFractionForScreen(itemView.getContext());
            double fractionReduction = artSizeAndFraction.second;
            itemView.getLayoutParams().height *= fractionReduction;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The footer always opens the genre listing with the fixed name "all",
                    // whichever genres are shown.
                    Controllers.discover().openWithGenre(v.getContext(), "all");
                }
            });
        }

        @Override
        public void monkeyTestAction(MonkeyController monkey) {
            // Monkey testing exercises the row by simulating a tap on it.
            itemView.performClick();
        }
    }

    private static class GenreHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
        public static final int LAYOUT = R.layout.discover_genre_holder;
        public static final int VIEW_TYPE = R.id.discover_genre_holder;

        /**
         * Strip shown only for custom genres, with a background that alternates by even or odd
         * genre index.
         */
        private final View mCustomHandle;
        private final ImageView mLeftImage;
        private final ImageView mMiddleImage;
        private final ImageView mRightImage;

        GenreHolder(View itemView) {
            super(itemView);

            mCustomHandle = itemView.findViewById(R.id.custom_handle);

            // Set up the artwork image views.
            mLeftImage = (ImageView)itemView.findViewById(R.id.left_image);
            mMiddleImage = (ImageView)itemView.findViewById(R.id.middle_image);
            mRightImage = (ImageView)itemView.findViewById(R.id.right_image);

            // Images get the absolute art size while the row, handle and label margin shrink by
            // the fraction. All of this is applied once when the holder is created, so rebinding
            // never scales twice.
            Pair<Double, Double> artSizeAndFraction = getArtItemSizeAndFractionForScreen(itemView.getContext());
            double fractionReduction = artSizeAndFraction.second;

            // Scale down the artwork layout params a bit.
            updateArtLayoutParamsForScreen(mLeftImage, artSizeAndFraction.first, artSizeAndFraction.second);
            updateArtLayoutParamsForScreen(mMiddleImage, artSizeAndFraction.first, artSizeAndFraction.second);
            updateArtLayoutParamsForScreen(mRightImage, artSizeAndFraction.first, artSizeAndFraction.second);

            // Scale down the itemView.
            itemView.getLayoutParams().height *= fractionReduction;

            // Scale down the handle.
            mCustomHandle.getLayoutParams().height *= fractionReduction;

            // Scale down the label margin.
            TextView label = (TextView)itemView.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
            labelParams.bottomMargin *= fractionReduction;
        }

        /**
         * Sets the image to a square of itemSize pixels truncated to int and scales the right and
         * end margins by the fraction. It grows the top margin by 40 percent of its scaled value:
         * a 10 px top margin with fraction 0.864 becomes 10 + (int)3.456 = 13 px.
         */
        private static void updateArtLayoutParamsForScreen(View img, double itemSize, double fraction) {
            // Scale down the image a bit.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)img.getLayoutParams();
            params.width = params.height = (int)itemSize;
            params.rightMargin *= fraction;
            params.setMarginEnd(((int)(params.getMarginEnd() * fraction)));
            params.topMargin = params.topMargin + ((int)(params.topMargin * fraction * 0.40));
        }

        void setGenreItem(final HomeGenreItem genre, int position) {
            // Holders are recycled, so every visibility and listener set here is reset on each
            // call rather than left over from the previous genre.
            TextView text = (TextView)itemView.findViewById(R.id.label);
            text.setText(genre.getDisplayName());
            itemView.findViewById(R.id.bg).setBackgroundColor(genre.getColor());

            // Hidden first so a recycled holder does not keep the handle from a custom genre bound
            // earlier.
            mCustomHandle.setVisibility(View.GONE);
            if (genre.isCustom()) {
                mCustomHandle.setVisibility(View.VISIBLE);
                if (position % 2 == 0) {
                    mCustomHandle.setBackgroundResource(R.drawable.discover_handle_even);
                } else {
                    mCustomHandle.setBackgroundResource(R.drawable.discover_handle_odd);
                }
            }

            // The three checks cascade, so fewer IDs hide the later images. With two IDs the left
            // and middle images load and the right one is gone; with none, all three are hidden.
            long[] artwork = genre.getTopArtwork();

            // Hide the artwork views that have no top artwork.  Otherwise,
            // make sure the genre artwork is turned on (in case previously not).
            if (artwork.length > 0) {
                Artwork.loadIntoDiscoverGenreRowItem(mLeftImage, artwork[0]);
                mLeftImage.setVisibility(View.VISIBLE);
            } else {
                mLeftImage.setVisibility(View.GONE);
                mMiddleImage.setVisibility(View.GONE);
                mRightImage.setVisibility(View.GONE);
            }

            if (artwork.length > 1) {
                Artwork.loadIntoDiscoverGenreRowItem(mMiddleImage, artwork[1]);
                mMiddleImage.setVisibility(View.VISIBLE);
            } else {
                mMiddleImage.setVisibility(View.GONE);
                mRightImage.setVisibility(View.GONE);
            }

            if (artwork.length > 2) {
                Artwork.loadIntoDiscoverGenreRowItem(mRightImage, artwork[2]);
                mRightImage.setVisibility(View.VISIBLE);
            } else {
                mRightImage.setVisibility(View.GONE);
            }

            // Custom genres open by tag, passing their display name; built-in genres open by genre
            // name.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (genre.isCustom()) {
                        Controllers.discover().openWithTag(
                            v.getContext(), genre.getName(), genre.getDisplayName().toString());
                    } else {
                        Controllers.discover().openWithGenre(v.getContext(), genre.getName());
                    }
                }
            });
        }

        @Override
        public void monkeyTestAction(MonkeyController monkey) {
            itemView.performClick();
        }
    }

    /**
     * Rows are laid out as the header at 0, genres at 1 through n and the footer at n+1, where n
     * is at most 12. Before any genres arrive, only the header is shown. The adapter registers
     * itself with the discover controller's observable on construction.
     */
    private static class ContainerGenresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {
        private final List<HomeGenreItem> mItems = new ArrayList<>();
        private boolean mFilled = false;

        ContainerGenresAdapter() {
            Controllers.discover().observable.addObserver(this);
            loadArt();
        }

        void loadArt() {
            // Cleared so that the next itemsReady call, from whichever path finishes first, may
            // swap the list in again.
            mFilled = false;

            final List<HomeGenreItem> genres = Controllers.discover().getHomeGenreList();

            // Precache the artwork of the first 10 genres only.
            ArrayList<Imager.PrecacheRequest> precacheRequests =
                    new ArrayList<Imager.PrecacheRequest>();

            Pair<Double, Double> artSizeAndFraction = getArtItemSizeAndFractionForScreen(
                    PlayerApplication.getInstance());

            // The loop stops at index 10, so only ten genres are precached although up to twelve
            // rows can show. Each artwork ID is requested at the art size truncated to int.
            int len = genres.size();
            for (int i = 0; i < len; i++) {
                if (i >= 10) {
                    break;
                }

                HomeGenreItem item = genres.get(i);
                long[] art = item.getTopArtwork();
                for (long anArt : art) {
                    precacheRequests.add(new Artwork.PrecacheRequest(anArt,
                            (int)artSizeAndFraction.first.doubleValue()));
                }
            }

            // Precache completion and the one-second timer both call itemsReady with the same
            // list; the mFilled flag lets only the first of them through.
            Controllers.imager().precache("discover-adapter", precacheRequests)
                    .addCompletionListener(new Promise.MainThreadCompletionListener() {
                        @Override
                        public void runOnMainThread() {
                            itemsReady(genres);
                        }
                    });

            // Show the genre cards after a second even if precaching hasn't finished yet.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemsReady(genres);
                }
            }, 1000);
        }

        @MainThread
        void itemsReady(final List<HomeGenreItem> genres) {
            // Passes once per loadArt call. The swap is posted a further 100 ms later on the main
            // looper, so rows appear about 100 ms after precaching completes, or roughly 1100 ms
            // after loadArt at the latest.
            if (!mFilled) {
                mFilled = true;

                // Wait a moment before showing the items.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int before = getItemCount();
                        mItems.clear();
                        mItems.addAll(genres);
                        // Counts are taken on both sides of the swap. Rows after the header that
                        // both have are changed, the rest inserted or removed: the first fill after
                        // the header alone inserts every genre row and the footer.
                        int after = getItemCount();
                        // Going from 14 rows to 9 marks rows 1 to 8 changed and removes the 5 rows
                        // starting at position 9.
                        notifyItemRangeChanged(1, Math.min(before, after) - 1);
                        if (after > before) {
                            notifyItemRangeInserted(before, after - before);
                        } else if (after < before) {
                            notifyItemRangeRemoved(after, before - after);
                        }
                    }
                }, 100);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than header or footer gets a genre holder, so the genre type is the
            // fallback.
            switch (viewType) {
                case HeaderHolder.VIEW_TYPE:
                    holder = new HeaderHolder(inflater.inflate(
                            HeaderHolder.LAYOUT, parent, false));
                    break;
                case FooterHolder.VIEW_TYPE:
                    holder = new FooterHolder(inflater.inflate(
                            FooterHolder.LAYOUT, parent, false));
                    break;
                default:
                    holder = new GenreHolder(inflater.inflate(
                            GenreHolder.LAYOUT, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int count = getItemCount();
            // The header and footer carry no data to bind. Subtracting one maps the other
            // positions to genre indexes, and that index also picks the handle's even or odd
            // background.
            if (position == 0 || position == (count - 1)) {
                return;
            }
            GenreHolder genreHolder = ((GenreHolder)holder);
            genreHolder.setGenreItem(mItems.get(position - 1), position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // With no genres the count is 1, so position 0 resolves to the header before the
            // footer test is reached.
            return position == 0
                    ? HeaderHolder.VIEW_TYPE
                    : position == getItemCount() - 1
                    ? FooterHolder.VIEW_TYPE
                    : GenreHolder.VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            // Empty gives 1 (header only). Otherwise genres are capped at 12, plus the header and
            // footer, so 20 genres give 14 rows and 3 genres give 5.
            return mItems.isEmpty() ? 1 : Math.min(mItems.size(), 12) + 2;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Other events from the discover controller are ignored; an artwork update restarts
            // precaching and refills the list.
            if (data instanceof DiscoverTopArtworkUpdatedEvent) {
                loadArt();
            }
        }
    }
}
