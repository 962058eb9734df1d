/*
 * Lists the artists of a label band in a two-column grid, where tapping a cell opens that artist's
 * own band page. The view starts with a ProgressAdapter placeholder. onStart either re-attaches an
 * ArtistsAdapter kept from an earlier load, or fetches the band by its "band_id" argument and
 * builds one when the result arrives on the main thread. The grid's layout-manager state is saved
 * under "main_recycler_view" and reapplied when a cached adapter is re-attached or a new one is
 * built.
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

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.LabelArtist;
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

public class ArtistsTabFragment extends BaseFragment {

	/**
	 * Binds one LabelArtist into a band_label_artist_item cell. The click listener set in
	 * bindArtist is also the one that onMonkeyEvent triggers.
	 */
	public static class ArtistViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
		public ArtistViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * Rebinding a recycled holder replaces its click listener, so a click always uses the
		 * artist from the latest bind.
		 */
		public void bindArtist(BandFull band, LabelArtist artist) {
			Image.loadBandImageInto((ImageView)itemView.findViewById(R.id.image), artist.getImageId());
			((TextView)itemView.findViewById(R.id.name)).setText(artist.getName());

			String location = artist.getLocation();
			((TextView)itemView.findViewById(R.id.location)).setText(location);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The stats event is recorded before the activity starts, so it is logged even
					// if the launch then fails.
					StatsController.getInstance().recordEvent("artist_profile_artists_item_pressed");

					Intent intent = new Intent(v.getContext(), RootActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					// Opens RootActivity in view mode for content type "band" with the artist's id
					// rather than the label's, so the artist's page opens.
					intent.putExtra(ContentTypeRegistry.dataTypeKey, "band");
					intent.putExtra("band_id", artist.getId());
					v.getContext().startActivity(intent);
				}
			});
		}

		@Override
		public void onMonkeyEvent(MonkeyMode event) {
			// Routes the event through the listener from bindArtist, so it records the same stats
			// event and opens the same page as a tap.
			itemView.performClick();
		}
	}

	public static class ArtistsAdapter extends RecyclerView.Adapter<ArtistViewHolder> {
		public final BandFull band;
		public final List<LabelArtist> artists;

		public ArtistsAdapter(BandFull band) {
			this.band = band;
			// The list is read once here, and item count and positions come from this reference
			// rather than from later getArtists calls.
			artists = band.getArtists();
		}

		@Override
		public void onBindViewHolder(ArtistViewHolder holder, int position) {
			holder.bindArtist(band, artists.get(position));
		}

		@Override
		public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new ArtistViewHolder(inflater.inflate(R.layout.band_label_artist_item, parent, false));
		}

		@Override
		public int getItemCount() {
			return artists.size();
		}
	}

	/**
	 * Kept across view re-creation. When it is non-null, onStart attaches it again instead of
	 * fetching the band.
	 */
	public ArtistsAdapter artistsAdapter;
	/**
	 * Read in onViewStateRestored and reapplied by onStart and setupAdapter once a real adapter is
	 * attached.
	 */
	public Parcelable savedLayoutState;

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			// Same key that onSaveInstanceState writes. It is held until an adapter exists to restore into.
			savedLayoutState = savedInstanceState.getParcelable("main_recycler_view");
		}
	}

	@Override public boolean shouldRemoveOnDestroy() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is cast to RecyclerView here, and getView() is cast the same way below, so the
		// layout root must stay a RecyclerView.
		RecyclerView view = (RecyclerView)inflater.inflate(R.layout.band_discography_fragment, container, false);

		view.setLayoutManager(new MonkeyGridLayoutManager(inflater.getContext(), 2));
		// Placeholder until a band is loaded. onSaveInstanceState can still save the grid state
		// while it is attached.
		view.setAdapter(new ProgressAdapter());

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View view = getView();
		if (view != null) {
			RecyclerView recyclerView = (RecyclerView)view;
			// Written only while getView() returns a view; otherwise nothing is stored under the key.
			Parcelable main = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("main_recycler_view", main);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (artistsAdapter != null) {
			final RecyclerView view = (RecyclerView)getView();
			if (view == null) return;
			view.setAdapter(artistsAdapter);

			if (savedLayoutState != null) {
				view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
			}
		} else {
			TellaTo app = (TellaTo) getContext().getApplicationContext();
			// Same key that SolroLorTabAdapter puts in each tab's arguments. Bundle.getLong yields
			// 0 if the key is absent.
			long bandId = getArguments().getLong("band_id");

			// Each onStart with no adapter starts a new fetch. If several complete, each builds a
			// new adapter and the last one attached stays.
			Controllers.getBandFollowController().fetchBand(bandId).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
				@Override
				public void onSuccessOnMainThread(BandFull result) {
					onBandLoaded(ArtistsTabFragment.this, result);
				}
			});
		}
	}

	/**
	 * Static entry point that takes the fragment explicitly and forwards to setupAdapter.
	 */
	public static void onBandLoaded(ArtistsTabFragment fragment, BandFull band) {
		fragment.setupAdapter(band);
	}

	private void setupAdapter(BandFull band) {
		final RecyclerView view = (RecyclerView)getView();

		// The result can arrive while getView() returns null. Then artistsAdapter stays null and the
		// next onStart fetches again.
		if (view == null) return;

		artistsAdapter = new ArtistsAdapter(band);
		view.setAdapter(artistsAdapter);

		if (savedLayoutState != null) {
			view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
		}
	}
}
