/*
 * Shows a band's discography as a two-column grid of releases, each with art, title, artist and
 * release date. Tapping a release launches it directly when it is already in the collection, and
 * as a preview otherwise. The fragment starts with a ProgressAdapter and, in onStart, either
 * re-attaches a cached DiscographyAdapter or fetches the band by its "band_id" argument. The
 * grid's layout-manager state round-trips through "main_recycler_view" and is reapplied after the
 * real adapter is attached.
 */
package app.solrolor;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.player.data.TrackMetadata;

import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.ui.common.BaseFragment;
import ui.status.ProgressAdapter;

public class DiscographyFragment extends BaseFragment {

	/**
	 * Binds one DiscographyItem into a band_discography_item cell. onMonkeyEvent reuses the click
	 * listener set here.
	 */
	public static class DiscographyViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
		public DiscographyViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * The release date is held in seconds and scaled by SECOND_IN_MILLIS, so 1,000,000 becomes
		 * 1,000,000,000 ms. Formatting in UTC with FORMAT_NO_MONTH_DAY shows the month and year
		 * without a day, whatever the device time zone.
		 */
		public void bindDiscographyItem(final BandFull band, final DiscographyItem item) {
			ImageView art = itemView.findViewById(R.id.art);
			// A null art id is passed on as 0L instead of null.
			if (item.getArtId() == null) {
				Artwork.loadIntoDiscographyRow(art, 0L);
			} else {
				Artwork.loadIntoDiscographyRow(art, item.getArtId());
			}

			((TextView)itemView.findViewById(R.id.title)).setText(item.getTitle());

			TextView artistView = itemView.findViewById(R.id.artist);
			// The artist line is hidden only when it equals the band's name exactly (equals is
			// case-sensitive). It is set VISIBLE again in the other branch because a recycled cell
			// may still be GONE from an earlier bind.
			if (band.getName().equals(item.getArtist())) {
				artistView.setVisibility(View.GONE);
			} else {
				artistView.setVisibility(View.VISIBLE);
				artistView.setText(item.getArtist());
			}

			((TextView)itemView.findViewById(R.id.date))
				.setText(DateUtils.formatDateTime(itemView.getContext(), item.getReleaseDate() * DateUtils.SECOND_IN_MILLIS,
												  DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
												  | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_UTC));

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StatsController.getInstance().recordEvent("artist_profile_music_item_pressed");

					// Items already in the collection open straight away. Others open a preview
					// that also carries the band id, title, artist and the referrer source.
					if (Controllers.getCollectionController().isInCollection(item.getItemType(), item.getItemId())) {
						TellaTo.getInstance().newTalreviaLauncher(item.getItemType(), item.getItemId())
							.setOrigin(new TrackMetadata.SolroLor()).launch();
					} else {
						TellaTo.getInstance().newTalreviaPreview(item.getItemType(), item.getItemId(), item.getBandId())
							.setTalreviaTitle(item.getTitle())
							.setTalreviaArtist(item.getArtist())
							.setOrigin(new TrackMetadata.SolroLor())
							.setReferrer(ReferrerSources.getSolroLorSource())
							.launch();
					}
				}
			});
		}

		@Override
		public void onMonkeyEvent(MonkeyMode event) {
			// Fires the same click path as a tap, including the stats event and the collection
			// check.
			itemView.performClick();
		}
	}

	/**
	 * Reads band.getDiscography() on every bind and count call instead of keeping its own list
	 * reference.
	 */
	public static class DiscographyAdapter extends RecyclerView.Adapter<DiscographyViewHolder> {
		public final BandFull band;

		public DiscographyAdapter(BandFull band) {
			this.band = band;
		}

		@Override
		public void onBindViewHolder(DiscographyViewHolder holder, int position) {
			holder.bindDiscographyItem(band, band.getDiscography().get(position));
		}

		@Override
		public DiscographyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new DiscographyViewHolder(inflater.inflate(R.layout.band_discography_item, parent, false));
		}

		@Override
		public int getItemCount() {
			return band.getDiscography().size();
		}
	}

	/**
	 * Survives view re-creation. A non-null value makes onStart re-attach it and skip the fetch.
	 */
	public DiscographyAdapter adapter;
	/**
	 * Filled from the restored bundle and reapplied after each real adapter is attached.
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
		// The layout root must be a RecyclerView, because getView() is cast to one in the
		// lifecycle methods below.
		RecyclerView view = (RecyclerView)inflater.inflate(R.layout.band_discography_fragment, container, false);

		view.setLayoutManager(new MonkeyGridLayoutManager(inflater.getContext(), 2));
		// Shown until setupAdapter replaces it with the discography adapter.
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
			// Reads the band id placed in the arguments by SolroLorTabAdapter, or 0 if the key is
			// missing.
			long bandId = getArguments().getLong("band_id");

			// The listener runs on the main thread, so setupAdapter can touch the view directly. A
			// later completion replaces any adapter set by an earlier one.
			Controllers.getBandFollowController().fetchBand(bandId).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
				@Override
				public void onSuccessOnMainThread(BandFull result) {
					onBandLoaded(DiscographyFragment.this, result);
				}
			});
		}
	}

	/**
	 * Static hook that forwards the loaded band to the fragment's setupAdapter.
	 */
	public static void onBandLoaded(DiscographyFragment fragment, BandFull band) {
		fragment.setupAdapter(band);
	}

	private void setupAdapter(BandFull band) {
		final RecyclerView view = (RecyclerView)getView();

		// The result can arrive while getView() returns null. Then adapter stays null and the next onStart
		// fetches again.
		if (view == null) return;

		adapter = new DiscographyAdapter(band);
		view.setAdapter(adapter);

		if (savedLayoutState != null) {
			view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
		}
	}
}
