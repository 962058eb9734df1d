/*
 * Shows a band's discography as a two-column grid. onCreateView installs a LoadingAdapter
 * placeholder. onStart then either reattaches the Adapter built on an earlier start, or fetches
 * the band named by the "band_id" argument and, on the main thread, swaps in a new Adapter built
 * from it. The layout manager's scroll state is saved in onSaveInstanceState and read back in
 * onViewStateRestored into mRecyclerViewState. It is reapplied whenever the band adapter is
 * attached. Each row shows the item's art, title, artist and release month and year, and a tap
 * opens either the full or the limited item view.
 */
package com.mivevex.android.band.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.view.recyclerview.LoadingAdapter;
import com.mivevex.generated.Controllers;

public class DiscographyFragment extends BCFragment {
  /**
   * Shared key for writing the layout manager state in onSaveInstanceState and reading it in
   * onViewStateRestored, so both must use this constant.
   */
  private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";

  /**
   * Stays null until a band has loaded; once set, later onStart calls reuse it instead of fetching
   * the band again.
   */
  private Adapter mAdapter;
  /**
   * Saved layout manager state, applied only after the band adapter replaces the placeholder.
   */
  private Parcelable mRecyclerViewState;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
                               Bundle savedInstanceState) {
    // The layout's root is the RecyclerView itself, which is why getView() is cast to RecyclerView
    // throughout this class.
    RecyclerView v = (RecyclerView) inflater.inflate(R.layout.band_discography_fragment, container, false);
    MonkeyGridLayoutManager manager = new MonkeyGridLayoutManager(inflater.getContext(), 2);

    v.setLayoutManager(manager);
    v.setAdapter(new LoadingAdapter());

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The fragment can outlive its view, so an adapter from an earlier start is attached to the
    // current view rather than rebuilt.
    if (mAdapter != null) {
      RecyclerView rv = (RecyclerView) getView();

      if (rv != null) {
        rv.setAdapter(mAdapter);

        if (mRecyclerViewState != null) {
          rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
        }
      }
    } else {
      // Bundle.getLong returns 0 when "band_id" is absent, so the caller must put the id in the
      // arguments.
      Controllers.bands().getBand(getArguments().getLong("band_id"))
          .done(new Promise.MainThreadDoneListener<BandFull>() {
            @Override
            public void onPromiseDoneMain(BandFull data) {
              // Delivered on the main thread, so setBand may touch views directly.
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
      // Saved only while a view exists; with no view nothing is written and the restore later
      // finds no state.
      outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY, ((RecyclerView) v).getLayoutManager().onSaveInstanceState());
    }
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      // getParcelable yields null when the key was never written, which leaves nothing to restore.
      mRecyclerViewState = savedInstanceState.getParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY);
    }
  }

  /**
   * If the view is already gone, mAdapter stays null and the next onStart fetches the band again.
   */
  private void setBand(BandFull data) {
    RecyclerView v = (RecyclerView) getView();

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

  // Private

  private static class Adapter extends RecyclerView.Adapter<DiscogHolder> {
    private final BandFull mBand;

    public Adapter(BandFull band) {
      mBand = band;
    }

    @Override
    public DiscogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inf = LayoutInflater.from(parent.getContext());
      return new DiscogHolder(inf.inflate(DiscogHolder.LAYOUT, parent, false));
    }

    @Override
    public void onBindViewHolder(DiscogHolder holder, int position) {
      // Positions index the band's discography list directly, with no filtering.
      holder.bind(mBand, mBand.getDiscography().get(position));
    }

    @Override
    public int getItemCount() {
      return mBand.getDiscography().size();
    }
  }

  private static class DiscogHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.band_discography_item;

    public DiscogHolder(View itemView) {
      super(itemView);
    }

    /**
     * Holders are recycled, so every view, including the artist's visibility, is set again on each
     * bind.
     */
    public void bind(BandFull band, final DiscographyItem discographyItem) {
      final ImageView art = (ImageView) itemView.findViewById(R.id.art);

      // A missing art id is passed to the loader as 0.
      if (discographyItem.getArtId() == null) {
        Artwork.loadIntoDiscographyRow(art, 0L);
      } else {
        Artwork.loadIntoDiscographyRow(art, discographyItem.getArtId());
      }

      TextView title = (TextView) itemView.findViewById(R.id.title);

      title.setText(discographyItem.getTitle());

      TextView artist = (TextView) itemView.findViewById(R.id.artist);

      // The artist line is hidden when it matches the band's own name and shown only for items
      // credited to another artist.
      if (band.getName().equals(discographyItem.getArtist())) {
        artist.setVisibility(View.GONE);
      } else {
        artist.setVisibility(View.VISIBLE);

        artist.setText(discographyItem.getArtist());
      }

      TextView date = (TextView) itemView.findViewById(R.id.date);

      // The release date is in seconds and is multiplied by 1000 for milliseconds, so
      // 1,000,000,000 becomes 1,000,000,000,000. The flags show the month and year but not the
      // day.
      date.setText(DateUtils.formatDateTime(itemView.getContext(), discographyItem.getReleaseDate() * 1000L, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Controllers.stats().recordEvent("artist_profile_music_item_pressed");

          // Items in the collection open the full view by type and id; the others open the limited
          // view, which also needs the band id.
          if (Controllers.collection().isInCollection(discographyItem.getItemType(), discographyItem.getItemId())) {
            Controllers.views().showTalrevia(v.getContext(), discographyItem.getItemType(), discographyItem.getItemId());
          } else {
            Controllers.views().showLimitedTalrevia(v.getContext(), discographyItem.getBandId(), discographyItem.getItemType(), discographyItem.getItemId());
          }
        }
      });
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
      // Automated monkey tests drive this row by simulating a tap on it.
      itemView.performClick();
    }
  }
}
