/*
 * Shows one merch package in a RecyclerView, either loading it itself from the band_id and
 * merch_id arguments in onStart or receiving it from a host through setLoading and setDetails.
 * Loading runs two independent requests, the package details and the band name, which may finish
 * in either order; both results are kept in fields, and the adapter gets band info at creation or
 * later through updateBandInfo. An IOException switches to the offline panel, whose reload prompt
 * calls retryLoad, while other failures show a toast and leave the screen. The share menu item
 * depends on the loaded package URL and on band info.
 */
package app.collection.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import activity.BaseActivity;
import api.Controllers;
import app.band2.BandFollowController;
import app.support2.LayoutMetrics;
import com.mivevex.android.R;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import platform.NetworkMonitor;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class MerchFragment extends CastMenuFragment implements Observer, BandFollowController.BandInfoCallback {

	public static final BCLog log = BCLog.UI_LOG;

	public long bandId;
	public long merchId;
	/**
	 * Set from the platform network state at view creation and on network events, and set false
	 * after a load fails with an IOException.
	 */
	public boolean online;
	/**
	 * Set true only by retryLoad and cleared by both load listeners, so the first load from
	 * onStart runs with it false and retries cannot overlap.
	 */
	public boolean loading = false;
	public View offlineMessageHolder;
	public PackageDetails packageDetails;
	public BandInfo bandInfo;
	public MerchAdapter adapter;

	public MerchFragment() {
		super();
		online = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.talrevia_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("MissingInflatedId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.merch_fragment, container, false);

		// grab views
		RecyclerView merchView = v.findViewById(R.id.merch_view);

		// make a linear layout manager
		MonkeyLinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false);
		merchView.setLayoutManager(layoutManager);

		// determine online/offline
		online = Platform.getNetwork().isConnected();
		offlineMessageHolder = v.findViewById(R.id.offline_message_holder);
		offlineMessageHolder.setVisibility(online ? View.GONE : View.VISIBLE);

		TextView prompt = v.findViewById(R.id.offline_message_reload_prompt);
		prompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The retry starts first, then the offline dialog is shown on top of it.
				retryLoad();
				OfflineMessageView.showOfflineDialog();
			}
		});

		final AppBarLayout appBar = v.findViewById(R.id.appbar);

		// The top padding equals the status bar height so the app bar content starts below it.
		int statusBarHeight = LayoutMetrics.getStatusBarHeight(getContext());
		// apply status bar top padding to the app bar
		appBar.setPadding(appBar.getPaddingLeft(), statusBarHeight, appBar.getPaddingRight(), appBar.getPaddingBottom());

		return v;
	}

	/**
	 * Starts the details request and the band name request together; onBandInfo may run before or
	 * after the details arrive.
	 */
	public void loadMerch() {
		Controllers.getPackageDetailsFetcher().fetchPackages(bandId, new long[]{merchId}).
				addSuccessListener(new Promise.MainThreadSuccessListener<PackageDetails[]>() {
					@Override
					public void onSuccessOnMainThread(PackageDetails[] pks) {
						// Only one id is requested and the fetcher keeps the request's order, so
						// the first element is this merch item.
						packageDetails = pks[0];
						// bandInfo is still null if the band name has not arrived; onBandInfo then
						// passes it to the new adapter.
						showMerch(packageDetails, bandInfo);
						loading = false;
					}
				}).addFailureListener(new Promise.MainThreadFailureListener() {
					@Override
					public void onFailureOnMainThread(String message, Throwable error) {
						// No activity means the fragment is detached, so there is nothing left to
						// update.
						BaseActivity activity = getBaseActivityOrNull();
						if (activity == null) {
							return;
						}
						if (error instanceof IOException) {
							online = false;
							showOffline();
							// Because only retryLoad sets loading, the alert appears after a
							// user-started retry and not after the first automatic load.
							if (loading) {
								Controllers.getViewUtils().showOfflineAlert(getBaseActivityOrNull());
							}
						} else {
							// Show a toast and close the activity.
							Toast.makeText(activity, R.string.merch_activity_load_error, Toast.LENGTH_LONG).show();
							// Leaves the screen, since without details there is nothing to show.
							activity.onBackPressed();
							log.errorException(error, "Failure to load merch activity information:", message);
						}
						loading = false;
					}
				});
		// load band info
		BandFollowController.getInstance().fetchBandName(bandId, this);
	}

	public void retryLoad() {
		if (!loading) {
			loading = true;
			loadMerch();
		}
	}

	/**
	 * Each call makes a new adapter from the given details and band info, replacing any previous
	 * one, and hides both the spinner and the offline panel.
	 */
	public void showMerch(PackageDetails pd, BandInfo bi) {
		View rv = getView();
		if (rv == null) {
			return;
		}
		View v = rv.findViewById(R.id.progress);
		v.setVisibility(View.GONE);
		offlineMessageHolder.setVisibility(View.GONE);
		// The options menu is turned on only once content is shown, matching onPrepareOptionsMenu,
		// which hides share until details exist.
		setHasOptionsMenu(true);

		RecyclerView merchView = rv.findViewById(R.id.merch_view);
		merchView.setVisibility(View.VISIBLE);
		merchView.setAdapter(adapter = new MerchAdapter(pd, bi));
	}

	public void showOffline() {
		View rv = getView();
		if (rv == null) {
			return;
		}

		View v = rv.findViewById(R.id.progress);
		v.setVisibility(View.GONE);
		RecyclerView merchView = rv.findViewById(R.id.merch_view);
		merchView.setVisibility(View.GONE);
		offlineMessageHolder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBandInfo(final BandInfo info, Throwable err) {
		if (err != null) {
			log.error("MerchRecyclerAdapter - error requesting band info for " + bandId + ": " + err.getLocalizedMessage());
			return;
		}
		if (null != info) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					bandInfo = info;
					// With no adapter yet, the stored bandInfo is picked up when showMerch creates
					// one.
					if (adapter != null) {
						adapter.updateBandInfo(bandInfo);
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until details load, every menu item is consumed and does nothing.
		if (packageDetails == null) {
			return true;
		}
		int itemId = item.getItemId();
		if (itemId == R.id.action_share) {
			// Share needs both the URL and the band name; the item is visible once a URL exists,
			// but tapping does nothing until band info arrives.
			if (packageDetails.getUrl() != null && bandInfo != null) {
				// let the user share
				Controllers.getViewUtils().startShare(getContext(),
						packageDetails.getUrl(), getString(R.string.merch_share_description, packageDetails.getTitle(), bandInfo.getName()), "share_talrevia");
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_share);
		if (packageDetails == null) {
			// can't share until the album details have been loaded
			item.setVisible(false);
		} else {
			item.setVisible(packageDetails.getUrl() != null);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Network events only refresh online; every other event goes to the superclass.
		if (data instanceof NetworkMonitor.PlatformEvent) {
			online = Platform.getNetwork().isConnected();
		} else { // Send other platform events to super
			super.update(observable, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Platform.getNetwork().addObserver(this);
		// Relies on the view and the activity both existing during onResume.
		getBaseActivityOrNull().setSupportActionBar((Toolbar) getView().findViewById(R.id.toolbar));
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if (args != null) {
			// Missing arguments fall back to -1 for both ids.
			bandId = args.getLong("band_id", -1);
			merchId = args.getLong("merch_id", -1);
			// Runs on every onStart, so returning to the screen fetches the package again.
			loadMerch();
		}
	}

	/**
	 * For a host that loads the package itself (merch.MerchActivity): the spinner while it loads.
	 */
	public void setLoading(boolean isLoading) {
		View rv = getView();
		if (rv != null) {
			rv.findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
			rv.findViewById(R.id.merch_view).setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Shows the package that the host loaded; the band's name comes in through onBandInfo.
	 */
	public void setDetails(PackageDetails deets, com.mivevex.android.band.model.BandFull band) {
		bandId = band.getID();
		packageDetails = deets;
		showMerch(deets, bandInfo);
		BandFollowController.getInstance().fetchBandName(bandId, this);
	}
}
