/*
 * Shows a band's merchandise as a two-column grid, using the same fetch, placeholder and
 * scroll-state handling as the discography screen. onStart either reattaches an existing Adapter
 * or loads the band from the "band_id" argument and installs a new Adapter. The Adapter passes the
 * band's merchography through MerchographyItem.filter once, when it is built. Each holder fills in
 * image, title, type name, an exclusive badge and an out-of-stock warning. A tap launches
 * RootActivity with the merch item's identifiers as extras.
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

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.MerchographyItem;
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

public class MerchographyFragment extends BCFragment {
  /**
   * Shared key between onSaveInstanceState and onViewStateRestored.
   */
  private static final String RECYCLER_VIEW_INSTANCE_STATE_KEY = "main_recycler_view";

  /**
   * Null until the band loads; reused by later onStart calls so the band is fetched only once per
   * fragment instance.
   */
  private Adapter mAdapter;
  /**
   * Scroll state read in onViewStateRestored and applied only when onStart reattaches an existing
   * adapter.
   */
  private Parcelable mRecyclerViewState;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
                               Bundle savedInstanceState) {
    // Reuses the discography screen's layout, whose root must be a RecyclerView for the casts of
    // getView() in this class.
    RecyclerView v = (RecyclerView) inflater.inflate(R.layout.band_discography_fragment, container, false);
    MonkeyGridLayoutManager manager = new MonkeyGridLayoutManager(inflater.getContext(), 2);

    v.setLayoutManager(manager);
    v.setAdapter(new LoadingAdapter());

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The adapter survives view recreation and is attached to the new view, followed by the saved
    // scroll state.
    if (mAdapter != null) {
      RecyclerView rv = (RecyclerView) getView();

      if (rv != null) {
        rv.setAdapter(mAdapter);

        if (mRecyclerViewState != null) {
          rv.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
        }
      }
    } else {
      // Defaults to 0 if the argument bundle has no "band_id".
      long bandId = getArguments().getLong("band_id");
      Controllers.bands().getBand(bandId).done(new Promise.MainThreadDoneListener<BandFull>() {
        @Override
        public void onPromiseDoneMain(BandFull data) {
          // Runs on the main thread, so setBand can update the view.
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
      // Written only while the view exists.
      outState.putParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY, ((RecyclerView) v).getLayoutManager().onSaveInstanceState());
    }
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      // Null when nothing was saved under the key.
      mRecyclerViewState = savedInstanceState.getParcelable(RECYCLER_VIEW_INSTANCE_STATE_KEY);
    }
  }

  /**
   * Does not apply mRecyclerViewState, so the saved scroll state takes effect only on a later
   * onStart that reattaches this adapter. If the view is gone, mAdapter stays null and the next
   * onStart refetches.
   */
  private void setBand(BandFull data) {
    RecyclerView v = (RecyclerView) getView();

    if (v != null) {
      mAdapter = new Adapter(data);

      v.setAdapter(mAdapter);
    }
  }

  @Override
  protected boolean passLifecycleEventsToRoot() {
    return false;
  }

  // Private

  private static class Adapter extends RecyclerView.Adapter<MerchHolder> {
    private final BandFull mBand;
    /**
     * Filtered once in the constructor; adapter positions index this list, not the raw
     * merchography.
     */
    private final List<MerchographyItem> mItems;

    public Adapter(@NonNull BandFull band) {
      mBand = band;
      mItems = MerchographyItem.filter(mBand.getMerchography());
    }

    @Override
    public MerchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inf = LayoutInflater.from(parent.getContext());
      return new MerchHolder(inf.inflate(MerchHolder.LAYOUT, parent, false));
    }

    @Override
    public void onBindViewHolder(MerchHolder holder, int position) {
      holder.bind(mBand, mItems.get(position));
    }

    @Override
    public int getItemCount() {
      return mItems.size();
    }
  }

  private static class MerchHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.band_merchography_item;

    public MerchHolder(View itemView) {
      super(itemView);
    }

    public void bind(BandFull band, final MerchographyItem merchographyItem) {
      final ImageView art = (ImageView) itemView.findViewById(R.id.art);

      // The image id is passed straight to the loader without a null check.
      Image.loadMerchIntoMerchographyImage(art, merchographyItem.getImageId());

      TextView title = (TextView) itemView.findViewById(R.id.title);

      title.setText(merchographyItem.getTitle());

      TextView type = (TextView) itemView.findViewById(R.id.type);

      type.setText(merchographyItem.getTypeName());

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Controllers.stats().recordEvent("artist_profile_merch_item_pressed");

          // Explicit intent to RootActivity with ACTION_VIEW. The "merch" data type plus the band
          // and merch ids carry everything the receiver gets about the item.
          Intent i = new Intent(v.getContext(), RootActivity.class);
          i.setAction(Intent.ACTION_VIEW);
          i.putExtra(NavController.DATATYPE_KEY, "merch");
          i.putExtra("band_id", merchographyItem.getBandId());
          i.putExtra("merch_id", merchographyItem.getId());

          v.getContext().startActivity(i);
        }
      });

      View exclusive = itemView.findViewById(R.id.exclusive_badge);

      // Holders are recycled, so both visibilities are set on every bind instead of only when
      // shown.
      exclusive.setVisibility(merchographyItem.isSubscriberOnly() ? View.VISIBLE : View.GONE);


      TextView outOfStock = (TextView) itemView.findViewById(R.id.out_of_stock_warning);

      // The warning is shown exactly when the item is not in stock.
      outOfStock.setVisibility(merchographyItem.isInStock() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
      itemView.performClick();
    }
  }
}
