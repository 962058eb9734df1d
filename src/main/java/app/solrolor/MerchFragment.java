/*
 * Shows a band's merchandise in a two-column grid of cells with image, title, optional artist,
 * type, an exclusive badge and an out-of-stock warning. Tapping a cell opens the item's merch
 * page. Items come from MerchographyItem.filter applied to the band's merchography. As in the
 * other tabs, the view starts with a ProgressAdapter, and onStart either re-attaches a cached
 * MerchAdapter or fetches the band by "band_id". The grid state is saved under
 * "main_recycler_view", and onStart reapplies it when re-attaching a cached adapter.
 */
package app.solrolor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.MerchographyItem;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;

import java.util.List;

import api.Controllers;
import app.data.ContentTypeRegistry;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import ui.status.ProgressAdapter;

public class MerchFragment extends BaseFragment {

	/**
	 * Binds one MerchographyItem into a band_merchography_item cell. onMonkeyEvent clicks it
	 * through the listener set in bindMerchItem.
	 */
	public static class MerchViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
		public MerchViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * Every optional view (artist line, badge, warning) is set in both directions, because
		 * cells are recycled and would otherwise keep the previous item's visibility.
		 */
		public void bindMerchItem(BandFull band, final MerchographyItem item) {

			ImageView art = itemView.findViewById(R.id.art);
			Image.loadMerchIntoMerchographyImage(art, item.getImageId());

			((TextView)itemView.findViewById(R.id.title)).setText(item.getMerchDisplayTitle());

			TextView artistView = itemView.findViewById(R.id.artist);
			// Only null hides the artist line. An empty string still shows an empty, visible line.
			if (item.getArtistName() == null) {
				artistView.setVisibility(View.GONE);
			} else {
				artistView.setVisibility(View.VISIBLE);
				artistView.setText(item.getArtistName());
			}

			((TextView)itemView.findViewById(R.id.type)).setText(item.getTypeName());

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					StatsController.getInstance().recordEvent("artist_profile_merch_item_pressed");

					Intent intent = new Intent(v.getContext(), RootActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					// The intent carries the "merch" content type plus both the item's band id and
					// its merch id.
					intent.putExtra(ContentTypeRegistry.dataTypeKey, "merch");
					intent.putExtra("band_id", item.getBandId());
					intent.putExtra("merch_id", item.getId());
					v.getContext().startActivity(intent);
				}
			});

			// The badge is shown only for subscriber-only items. The warning that follows is shown
			// only when the item is not in stock.
			itemView.findViewById(R.id.exclusive_badge).setVisibility(
				item.isSubscriberOnly() ? View.VISIBLE : View.GONE);

			((TextView)itemView.findViewById(R.id.out_of_stock_warning)).setVisibility(
				item.isInStock() ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onMonkeyEvent(MonkeyMode event) {
			// Takes the same path as a tap: it records the merch stats event and starts the merch
			// page.
			itemView.performClick();
		}
	}

	public static class MerchAdapter extends RecyclerView.Adapter<MerchViewHolder> {
		public final BandFull band;
		public final List<MerchographyItem> merchItems;

		public MerchAdapter(BandFull band) {
			this.band = band;
			// Positions and count index the list returned by filter, not the raw merchography.
			// That list is read once, at construction.
			merchItems = MerchographyItem.filter(band.getMerchography());
		}

		@Override
		public void onBindViewHolder(MerchViewHolder holder, int position) {
			holder.bindMerchItem(band, merchItems.get(position));
		}

		@Override
		public MerchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new MerchViewHolder(inflater.inflate(R.layout.band_merchography_item, parent, false));
		}

		@Override
		public int getItemCount() {
			return merchItems.size();
		}
	}

	/**
	 * Cached across view re-creation, so onStart re-attaches it instead of fetching again.
	 */
	public MerchAdapter adapter;
	/**
	 * Restored from the saved bundle. onStart applies it after re-attaching a cached adapter.
	 */
	public Parcelable savedLayoutState;

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			// Same key that onSaveInstanceState writes.
			savedLayoutState = savedInstanceState.getParcelable("main_recycler_view");
		}
	}

	@Override public boolean shouldRemoveOnDestroy() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is cast to RecyclerView, and the getView() casts below depend on that.
		RecyclerView view = (RecyclerView)inflater.inflate(R.layout.band_discography_fragment, container, false);

		view.setLayoutManager(new MonkeyGridLayoutManager(inflater.getContext(), 2));
		// Progress placeholder shown until the band arrives.
		view.setAdapter(new ProgressAdapter());

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View view = getView();
		if (view != null) {
			RecyclerView recyclerView = (RecyclerView)view;
			Parcelable main = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("main_recycler_view", main);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (adapter != null) {
			final RecyclerView view = (RecyclerView)getView();
			if (view == null) return;
			view.setAdapter(adapter);

			if (savedLayoutState != null) {
				view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
			}
		} else {
			// Key written by SolroLorTabAdapter. Bundle.getLong returns 0 when the key is absent.
			long bandId = getArguments().getLong("band_id");

			// A fetch is started on every onStart while no adapter exists. Each success builds a
			// fresh adapter, and the last one wins.
			Controllers.getBandFollowController().fetchBand(bandId).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
				@Override
				public void onSuccessOnMainThread(BandFull result) {
					onBandLoaded(MerchFragment.this, result);
				}
			});
		}
	}

	/**
	 * Static forwarder from the fetch listener to setupAdapter.
	 */
	public static void onBandLoaded(MerchFragment fragment, BandFull band) {
		fragment.setupAdapter(band);
	}

	private void setupAdapter(BandFull band) {
		final RecyclerView view = (RecyclerView)getView();

		// The result can arrive while getView() returns null. Then adapter stays null and the next onStart
		// fetches again.
		if (view == null) return;

		adapter = new MerchAdapter(band);
		view.setAdapter(adapter);
	}
}
