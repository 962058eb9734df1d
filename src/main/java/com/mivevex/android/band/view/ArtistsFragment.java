/*
 * Shows the artists of a label as a two-column grid, and tapping an artist opens that artist's
 * page. The view starts with a loading adapter. onStart either reattaches an adapter kept from
 * earlier or fetches the band named by the band_id argument and builds one in setBand. Scroll
 * position is saved from the layout manager in onSaveInstanceState, read back in
 * onViewStateRestored, and applied whenever the real adapter is attached.
 */
package com.mivevex.android.band.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.LabelArtist;
import com.mivevex.android.controller.NavController;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.recyclerview.LoadingAdapter;
import com.mivevex.generated.Controllers;

import java.util.List;

public class ArtistsFragment extends BCFragment {
    private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";

    /**
     * Kept across view recreation, so returning to the fragment shows the list without another
     * fetch.
     */
    private Adapter mAdapter;
    /**
     * Read in onViewStateRestored and applied each time the real adapter is set.
     */
    private Parcelable mRecyclerViewState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final RecyclerView view = (RecyclerView) inflater.inflate(R.layout.band_discography_fragment, container, false);
        view.setLayoutManager(new MonkeyGridLayoutManager(inflater.getContext(), 2));
        // Placeholder until setBand replaces it.
        view.setAdapter(new LoadingAdapter());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A kept adapter is reattached directly; the band is only fetched when there is none.
        if (mAdapter != null) {
            final RecyclerView rv = (RecyclerView) getView();
            if (rv != null) {
                rv.setAdapter(mAdapter);
                if (mRecyclerViewState != null) {
                    rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
                }
            }
        } else {
            PlayerApplication applicationContext = (PlayerApplication) getContext()
                    .getApplicationContext();
            long bandId = getArguments().getLong("band_id");
            // The result is delivered on the main thread, where setBand touches views.
            Controllers.bands().getBand(bandId)
                    .done(new Promise.MainThreadDoneListener<BandFull>() {
                        @Override
                        public void onPromiseDoneMain(BandFull data) {
                            setBand(data);
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View v = getView();
        if (v != null) {
            // Saved only while a view exists.
            outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY,
                    ((RecyclerView)v).getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mRecyclerViewState = savedInstanceState.getParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY);
        }
    }

    private void setBand(BandFull data) {
        final RecyclerView v = (RecyclerView) getView();
        // If the view is gone when the fetch completes, nothing is kept, so the next onStart
        // fetches again.
        if (v != null) {
            mAdapter = new Adapter(data);
            v.setAdapter(mAdapter);
            if (mRecyclerViewState != null) {
                v.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
            }
        }
    }

    @Override
    protected boolean passLifecycleEventsToRoot() {
        return false;
    }

    /**
     * Has one row per LabelArtist from the band's artist list, read once at construction. The band
     * itself is passed along to each bind.
     */
    private static class Adapter extends RecyclerView.Adapter<ArtistHolder> {
        private final BandFull mBand;
        private final List<LabelArtist> mItems;

        public Adapter(@NonNull BandFull band) {
            mBand = band;
            mItems = band.getArtists();
        }

        @Override
        public ArtistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inf = LayoutInflater.from(parent.getContext());
            return new ArtistHolder(inf.inflate(ArtistHolder.LAYOUT, parent, false));
        }

        @Override
        public void onBindViewHolder(ArtistHolder holder, int position) {
            holder.bind(mBand, mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private static class ArtistHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {

        public static final int LAYOUT = R.layout.band_label_artist_item;


        public ArtistHolder(View itemView) {
            super(itemView);
        }

        /**
         * Fills the image, name and location and sets a click listener; the views are looked up
         * again on every bind.
         */
        public void bind(final BandFull band, final LabelArtist artist) {
            ImageView art = (ImageView) itemView.findViewById(R.id.image);
            Image.loadBandImageInto(art, artist.getImageId());

            TextView name = (TextView) itemView.findViewById(R.id.name);
            name.setText(artist.getName());

            TextView location = (TextView) itemView.findViewById(R.id.location);
            location.setText(artist.getLocation());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens RootActivity with ACTION_VIEW, data type "band" and the artist's id
                    // under band_id, the same key this fragment reads its own band from.
                    Intent i = new Intent(v.getContext(), RootActivity.class);
                    i.setAction(Intent.ACTION_VIEW);
                    i.putExtra(NavController.DATATYPE_KEY, "band");
                    i.putExtra("band_id", artist.getId());
                    v.getContext().startActivity(i);
                }
            });
        }

        @Override
        public void monkeyTestAction(MonkeyController monkey) {
            // Test hook that taps the row as a user would.
            itemView.performClick();
        }
    }
}
