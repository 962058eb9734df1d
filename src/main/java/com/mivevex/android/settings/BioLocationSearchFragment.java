/*
 * Lets the user either type a place name and pick a search hit, or resolve the device's own
 * position into a place name, and hands the chosen LocationItem back to the hosting activity as
 * its result. Each text edit calls searchLocations, which queries the search API once the text has
 * three or more characters and fills SearchResultsAdapter. While there are no hits, the adapter
 * shows one current-location row; tapping it runs onUseCurrentLocation, which checks permission,
 * picks a provider and gets a fix. lookupLocationName then turns the fix into a name and shows it
 * in that row. onResume attaches the text and clear-button listeners and onPause detaches them.
 */
package com.mivevex.android.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Apis;
import app.ui.common.BaseFragment;
import app.ui.recyclerview.DividerDecoration;
import app.settings.location.CurrentLocationViewHolder;
import app.settings.location.LocationViewHolder;
import app.settings.location.NamedLocationViewHolder;
import app.support2.IdGenerator;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a UI for typing in a location and displays the related hits.
 * <p>
 * Also has an option to use the location services, if available, and to
 * resolve the current coordinates into a location name.
 */
public class BioLocationSearchFragment extends BaseFragment implements CurrentLocationViewHolder.UseCurrentLocationListener, LocationViewHolder.LocationSelectionListener {
	public static final BCLog LOG = BCLog.UI_LOG;
	/**
	 * Request code for the fine-location permission request; onRequestPermissionsResult compares
	 * against it to recognise the answer.
	 */
	public static final int LOCATION_PERMISSION_REQUEST = IdGenerator.nextId();
	/**
	 * Created in onCreateView and shared by the search callbacks, the clear button and
	 * applyLocation, so none of those may run before the view exists.
	 */
	public SearchResultsAdapter resultsAdapter;
	/**
	 * Kept so onPause can remove the same watcher instance that onResume added; otherwise each pass
	 * through onResume would stack another listener.
	 */
	public TextWatcher searchWatcher;
	/**
	 * The pending single location update, removed when another is asked for and at destroy.
	 */
	public LocationListener locationListener;

	/**
	 * Builds a vertical list with dividers. The fragment is passed as both the
	 * use-current-location listener and the selection listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bio_location_search_fragment, container, false);
		RecyclerView list = (RecyclerView)rootView.findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
		list.addItemDecoration(new DividerDecoration(inflater.getContext(), R.drawable.shared_divider));
		resultsAdapter = new SearchResultsAdapter(this, this);
		list.setAdapter(resultsAdapter);
		return rootView;
	}

	/**
	 * Undoes what onResume attached. Without it, each resume would add another watcher and fire
	 * duplicate searches. Returns early when there is no view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		EditText text = (EditText)rootView.findViewById(R.id.search_text);
		text.removeTextChangedListener(searchWatcher);
		View clearButton = rootView.findViewById(R.id.search_clear);
		clearButton.setOnClickListener(null);
	}

	/**
	 * Cancels any single update still pending from onUseCurrentLocation, so the location manager
	 * no longer delivers to this fragment after destroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationListener != null) {
			LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Acts only on this fragment's own request code, and only when the first permission asked for
	 * is fine location. On a grant it calls onUseCurrentLocation again, which now passes its
	 * permission check. On a denial it shows a toast and stops.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST && permissions.length >= 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getContext(), R.string.location_permission_not_granted, Toast.LENGTH_LONG).show();
				return;
			}

			onUseCurrentLocation();
		}
	}

	/**
	 * Runs on every resume, so it re-creates the watcher and click listener that onPause removed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final View rootView = getView();
		if (rootView == null) {
			return;
		}

		final Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);

		final EditText searchText = (EditText)rootView.findViewById(R.id.search_text);
		final TextWatcher watcher = this.searchWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// Every edit searches, including edits that shorten the text. For example,
				// deleting back to "Be" clears the hits, so the current-location row reappears.
				searchLocations(text.toString());
			}
		};
		searchText.addTextChangedListener(watcher);

		final View clearButton = rootView.findViewById(R.id.search_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting the text to "" fires the watcher, which calls setResults(null) and
				// returns the list to its single current-location row. The next line then empties
				// that row.
				searchText.setText("");
				resultsAdapter.setCurrentLocation(null);
			}
		});
	}

	/**
	 * The location only shows while the adapter has no hits, because onBindViewHolder binds
	 * currentLocation only in that case.
	 */
	public void applyLocation(LocationItem location) {
		resultsAdapter.setCurrentLocation(location);
	}

	/**
	 * Locale.US keeps a dot as the decimal separator on any device, and %f gives six decimals. For
	 * example, latitude 52.52 and longitude 13.405 become "52.520000, 13.405000". The resolved
	 * name is used as both the full name and the short name, with id -1. Both callbacks run on the
	 * main thread.
	 */
	public final void lookupLocationName(Location location) {
		Apis.getSearchApi().lookupGeoName(String.format(Locale.US, "%f, %f", location.getLatitude(), location.getLongitude()))
				.addSuccessListener(new Promise.MainThreadSuccessListener<String>() {
			@Override
			public void onSuccessOnMainThread(String name) {
				applyLocation(new LocationItem(name, name, -1L));
			}
		}).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String message, Throwable error) {
				showLocationError(error, message);
			}
		});
	}

	/**
	 * Returns the item in the "location" extra with RESULT_OK and closes the host activity, so
	 * selection ends this screen.
	 */
	@Override
	public void onLocationSelected(LocationItem location) {
		Activity activity = requireActivity();
		if (activity == null) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("location", location);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	public void onUseCurrentLocation() {
		// Request the location permission if needed
		int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		// Without the permission it asks for it and returns. onRequestPermissionsResult re-enters
		// this method once the user answers yes.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
			return;
		}

		LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		String locationProvider;
		// The network provider wins whenever it is enabled, and GPS is used only when network is
		// off. With both off, a toast is shown and nothing is requested.
		if (networkEnabled) { locationProvider = LocationManager.NETWORK_PROVIDER; }
		else if (gpsEnabled) { locationProvider = LocationManager.GPS_PROVIDER; }
		else {
			Toast.makeText(getContext(), R.string.location_lookup_gps_disabled, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached fix is resolved at once. Otherwise one update is requested and delivered on the
		// main looper to FragmentLocationListener.
		Location lastLocation = locationManager.getLastKnownLocation(locationProvider);
		if (lastLocation == null) {
			// Drops the earlier pending request, so repeated taps leave only one single-update
			// request registered with the manager.
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
			locationListener = new FragmentLocationListener(this);
			locationManager.requestSingleUpdate(locationProvider, locationListener, Looper.getMainLooper());
		} else {
			lookupLocationName(lastLocation);
		}
	}

	/**
	 * Queries shorter than three characters, or null, clear the hits and skip the network. For
	 * example, "Ber" is sent but "Be" is not.
	 */
	public void searchLocations(final String query) {
		if (query == null || query.length() < 3) {
			resultsAdapter.setResults(null);
			return;
		}

		Apis.getSearchApi().searchGeonamesWithFallback(query, true).addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
			@Override
			public void onSuccessOnMainThread(JSONObject response) {
				// The reply can arrive after the view has been destroyed. In that case the result
				// is dropped instead of touching the adapter.
				View root = getView();
				if (root == null) {
					return;
				}

				// A response without a "results" array leaves the current list unchanged rather
				// than clearing it.
				JSONArray results = response.optJSONArray("results");
				if (results == null) {
					LOG.warn("SearchLocations: tag lookup got null results");
					return;
				}

				LOG.debug("SearchLocations: location lookup results,", response.toString());
				int resultCount = results.length();
				List<LocationItem> locations = new ArrayList<LocationItem>(resultCount);
				for (int i = 0; i < resultCount; i++) {
					JSONObject result = results.optJSONObject(i);
					// optString yields an empty string and optLong yields 0 for a missing key, so
					// incomplete hits still produce an item.
					LocationItem location = new LocationItem(result.optString("fullname"),
																									 result.optString("name"),
																									 result.optLong("id"));
					locations.add(location);
				}

				resultsAdapter.setResults(locations);
			}
		}).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String message, Throwable error) {
				// The failure toast is skipped once the view is gone.
				View root = getView();
				if (root == null) {
					return;
				}

				Toast.makeText(root.getContext(), R.string.location_search_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only a fixed toast is shown. It is skipped when the fragment is detached and getContext
	 * returns null.
	 */
	public void showLocationError(Throwable error, String message) {
		Context context = getContext();
		if (context == null) {
			return;
		}

		Toast.makeText(context, R.string.could_not_resolve_location_error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Always shows at least one row. With no hits, the single row is a current-location holder
	 * bound to currentLocation; otherwise there is one named holder per hit. Both listeners are
	 * held through weak references, so get() may hand null to the holders once the fragment is
	 * collected.
	 */
	public static class SearchResultsAdapter extends RecyclerView.Adapter<LocationViewHolder> {
		public final WeakReference<CurrentLocationViewHolder.UseCurrentLocationListener> listenerRef;
		public final WeakReference<LocationViewHolder.LocationSelectionListener> currentListenerRef;
		public List<LocationItem> results = new ArrayList<LocationItem>();
		public LocationItem currentLocation;

		public SearchResultsAdapter(CurrentLocationViewHolder.UseCurrentLocationListener locationListener,
																LocationViewHolder.LocationSelectionListener selectionListener) {
			super();
			listenerRef = new WeakReference<CurrentLocationViewHolder.UseCurrentLocationListener>(locationListener);
			currentListenerRef = new WeakReference<LocationViewHolder.LocationSelectionListener>(selectionListener);
		}

		@Override
		public void onBindViewHolder(LocationViewHolder holder, int pos) {
			if (results.isEmpty()) {
				holder.bind(currentLocation, null);
			} else {
				holder.bind(null, results.get(pos));
			}
		}

		/**
		 * Layout ids double as view types, so onCreateViewHolder can inflate viewType directly.
		 * The type flips for every row whenever the results go between empty and non-empty.
		 */
		@Override
		public int getItemViewType(int pos) {
			// If there's no results, show the "current location" item in its own view
			return results.isEmpty() ? R.layout.bio_location_holder_current : R.layout.bio_location_holder;
		}

		@Override
		public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (viewType) {
				case R.layout.bio_location_holder_current: {
					// The current-location holder receives both the selection listener and the
					// use-current-location listener, in that order.
					return new CurrentLocationViewHolder(inflater.inflate(viewType, parent, false), currentListenerRef.get(), listenerRef.get());
				}
				case R.layout.bio_location_holder: {
					return new NamedLocationViewHolder(inflater.inflate(viewType, parent, false), currentListenerRef.get());
				}
			}
			return null;
		}

		@Override
		public int getItemCount() {
			// Math.max keeps room for the current-location row. For example, 0 hits give 1 row and
			// 5 hits give 5 rows.
			return Math.max(results.size(), 1);
		}

		/**
		 * Refreshes every row, although currentLocation only shows while there are no hits.
		 */
		public void setCurrentLocation(LocationItem location) {
			currentLocation = location;
			notifyDataSetChanged();
		}

		/**
		 * A null list becomes a fresh empty list, so results is never null, which isEmpty in the
		 * binding and view-type methods relies on.
		 */
		public void setResults(List<LocationItem> loc) {
			if (loc != null) {
				results = loc;
			} else {
				results = new ArrayList<LocationItem>();
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Receives the single update asked for in onUseCurrentLocation and forwards the fix to
	 * lookupLocationName. The weak reference lets a destroyed fragment be collected, in which case
	 * the fix is ignored.
	 */
	public static class FragmentLocationListener implements LocationListener {
		public final WeakReference<BioLocationSearchFragment> fragmentRef;

		public FragmentLocationListener(BioLocationSearchFragment fragment) {
			fragmentRef = new WeakReference<BioLocationSearchFragment>(fragment);
		}

		@Override
		public void onLocationChanged(Location location) {
			BioLocationSearchFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}

			fragment.lookupLocationName(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Nothing
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Nothing
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Nothing
		}
	}
}
