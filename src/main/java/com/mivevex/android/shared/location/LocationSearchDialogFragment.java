/*
 * A dialog lets the user pick a location. The choices come from three sources: a text search sent
 * to the settings network module, recent names passed in the arguments, and the device's current
 * location turned into a name. An optional "any location" row stands for no location. Typed text
 * goes through a TextWatcher and a Debouncer into searchLocations, which starts a
 * LocationSearchTask; its results replace the adapter's default sections until the query is
 * shorter than three characters. The current location comes from onFindCurrentLocation, either the
 * last known fix or a single update, and a GeocodeTask turns it into a Location2 shown in the
 * current-location row. The chosen item lives in selectedLocation, and saving is delegated to a
 * SaveHandler that the target fragment creates in onAttach; that handler decides whether saving is
 * allowed and is told of selection changes.
 */
package com.mivevex.android.shared.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.mivevex.android.shared.BaseListAdapter;
import com.mivevex.android.shared.location.view.CurrentLocationHolder;
import com.mivevex.android.shared.location.view.LocationHolder;
import com.mivevex.android.shared.location.view.RecentLocationHolder;
import com.mivevex.android.shared.location.view.SearchResultHolder;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.shared.network.Network;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.BackgroundTask;
import com.mivevex.shared.util.ObjectUtils;

import common.R;

import debounce.Debouncer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationSearchDialogFragment extends DialogFragment implements CurrentLocationHolder.FindLocationListener,
        LocationHolder.LocationHolderCallbacks {

    /**
     * A save strategy supplied by the target fragment. By default canSave requires a non-null
     * selection, and onSelectionChanged is called from selectLocation and from the clear button,
     * with null when the selection is cleared.
     */
    public static abstract class SaveHandler {
        protected LocationSearchDialogFragment fragment;
        protected abstract void save();
        protected void onSelectionChanged(Location2 selection) {}
        protected boolean canSave() {
            return fragment.hasSelection();
        }
    }

    /**
     * Must be implemented by the target fragment; it is asked for a new handler on each attach.
     */
    public interface SaveHandlerFactory {
        SaveHandler createSaveHandler(LocationSearchDialogFragment dialogFragment);
    }

    private static final BCLog LOG = BCLog.DEFAULT;

    /**
     * Starts empty rather than null so the adapter's section counting works when no recent names
     * were passed.
     */
    private List<Location2> recentLocations = Collections.emptyList();

    /**
     * A null value means nothing is chosen, and that is also the state in which the "any location"
     * row shows as selected.
     */
    private Location2 selectedLocation;
    private LocationAdapter adapter;

    private SaveHandler saveHandler;

    /**
     * The default layout; onCreate may replace it from the arguments before onCreateView inflates
     * it.
     */
    int layoutResId = R.layout.location_search_dialog;
    /**
     * When true, the default list gets an extra first row whose selection means "no location".
     */
    private boolean allowAnyLocation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object returned by getTargetFragment() must implement SaveHandlerFactory, or this
        // cast throws ClassCastException.
        saveHandler = ((SaveHandlerFactory)getTargetFragment()).createSaveHandler(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // saveHandler is valid only between onAttach and onDetach, and every save-button update
        // and selection change goes through it.
        saveHandler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Arguments may override the layout, name the previously chosen location, list recent
            // location names and enable the "any location" row.
            layoutResId = args.getInt("com.mivevex.layout", R.layout.location_search_dialog);
            String previousLocation = args.getString("com.mivevex.location_text");
            String[] recentLocationNames = args.getStringArray("com.mivevex.recent_locations");
            if (recentLocationNames != null) {
                recentLocations = new ArrayList<>(recentLocationNames.length);
                // Recent entries get ids -1, -2, … in order, which keeps them apart from the fixed
                // row ids -100001, -100002 and 0. For example, ["A", "B"] gives A = -1 and B = -2.
                // If previousLocation matches several names, the last matching entry becomes
                // selected.
                int id = -1;
                for (String name : recentLocationNames) {
                    recentLocations.add(new Location2(name, name, id--));
                    if (name.equals(previousLocation)) {
                        selectedLocation = recentLocations.get(recentLocations.size() - 1);
                    }
                }
            }
            allowAnyLocation = args.getBoolean("com.mivevex.allow_any_location", false);
        }
        // DialogFragment applies the style when it builds the dialog, so the style has to be set
        // here, before the view and dialog are created.
        setStyle(STYLE_NORMAL, R.style.LocationSearchDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);

        // The @BindView fields are null until this call, and the lines below use them.
        ButterKnife.bind(this, view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new LocationAdapter();
        mRecyclerView.setAdapter(adapter);
        // saveHandler was created in onAttach, which runs before onCreateView, so canSave can be
        // asked here.
        updateSaveButton();
        mSearchEntry.addTextChangedListener(textWatcher);
        // Hidden until the first debounced search, which then switches the button between
        // INVISIBLE and VISIBLE.
        mClearButton.setVisibility(View.GONE);

        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current location is looked up on resume only when permission is already granted, so
        // resuming never shows a permission prompt.
        if (hasLocationPermission()) {
            onFindCurrentLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending single-location request so that no callback arrives while the dialog
        // is paused.
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        // The listener is non-null from requestSingleUpdate until this method runs. It is not
        // cleared when the update arrives, so it may still be registered here.
        if (locationUpdateListener != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationUpdateListener);
            locationUpdateListener = null;
        }
    }

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.search_entry)
    EditText mSearchEntry;

    @BindView(R.id.clear_button)
    View mClearButton;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.spinny)
    ModalSpinnyView mSpinny;

    @BindView(R.id.save_button)
    Button mSaveButton;

    /**
     * Without search results, section 0 holds the current-location row, with the "any location"
     * row before it when allowed. Section 1 holds a single row, and section 2 holds the recent
     * locations; sections 1 and 2 are omitted when there are no recents. With search results there
     * is one section holding only the results. For example, with allowAnyLocation set and two
     * recents, the item counts are 2, 1 and 2.
     */
    private class LocationAdapter extends BaseListAdapter {
        public LocationAdapter() {
            super(true);
        }

        /**
         * A null value means show the default sections. Any non-null list, even an empty one,
         * replaces them.
         */
        private List<Location2> searchResults = null;
        /**
         * Holds the geocoded current location shown in the current-location row. It is separate
         * from selectedLocation until the user taps that row.
         */
        private Location2 currentSelection = null;

        public void setSelection(Location2 selection) {
            currentSelection = selection;
            notifyDataSetChanged();
        }

        public void setSearchResults(List<Location2> locations) {
            searchResults = locations;
            notifyDataSetChanged();
        }

        @Override
        public int getSectionCount() {
            // Search mode and the case with no recents both use a single section, section 0.
            return searchResults != null || recentLocations.isEmpty() ? 1
                    : 3;
        }

        @Override
        public int getSectionItemCount(int section) {
            if (searchResults != null) {
                return searchResults.size();
            }
            switch (section) {
                // Example: with allowAnyLocation set, section 0 has the "any location" row at item
                // 0 and the current-location row at item 1.
                case 0: return allowAnyLocation ? 2 : 1;
                case 1: return 1;
                default: return recentLocations.size();
            }
        }

        @Override
        public int getSectionItemViewType(int section, int item) {
            // View type 101 covers search results, recents and the "any location" row, 102 is the
            // current-location row, and 202 is the single row of section 1.
            if (section == 0 && searchResults == null) {
                if (item == 0 && allowAnyLocation) {
                    return 101;
                }
                return 102;
            }
            if (section == 1) {
                return 202;
            }
            return 101;
        }

        public LocationHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 202: return new RecentLocationHolder(
                        inflater.inflate(RecentLocationHolder.LAYOUT, parent, false), LocationSearchDialogFragment.this);
                case 102: return new CurrentLocationHolder(
                        inflater.inflate(CurrentLocationHolder.LAYOUT, parent, false), LocationSearchDialogFragment.this, LocationSearchDialogFragment.this);
                case 101: return new SearchResultHolder(
                        inflater.inflate(SearchResultHolder.LAYOUT, parent, false), LocationSearchDialogFragment.this);
            }
            // Only types 101, 102 and 202 are ever produced by getSectionItemViewType.
            return null;
        }

        /**
         * These ids are what selectLocation passes to findViewHolderForItemId. A null selection
         * maps to -100001, the "any location" row. GeocodeTask gives its result the id -100002,
         * the same as the current-location row, so a selected current location finds that row.
         */
        @Override
        public long getItemId(int position) {
            Pair pair = getSectionAndItem(position);
            int section = (Integer) pair.first;
            int item = (Integer) pair.second;
            if (searchResults != null) {
                return searchResults.get(item).getId();
            }
            if (section == 0) {
                if (item == 0 && allowAnyLocation) {
                    return -100001L;
                }
                return -100002L;
            }
            if (section == 1) {
                return 0L;
            }
            return recentLocations.get(item).getId();
        }

        @Override
        public void onBindSectionViewHolder(RecyclerView.ViewHolder holder, int section, int item) {
            // The section 1 row is not bound, so it keeps whatever its layout shows.
            LocationHolder locationHolder = (LocationHolder)holder;
            if (searchResults != null) {
                Location2 result = searchResults.get(item);
                locationHolder.bind(result, ObjectUtils.equals(result, selectedLocation));
            } else {
                if (section == 0) {
                    if (allowAnyLocation && item == 0) {
                        // The "any location" row is bound with null and shows as selected exactly
                        // when nothing is selected.
                        locationHolder.bind(null, selectedLocation == null);
                    } else {
                        // The current-location row shows as selected when the geocoded location
                        // equals the selection. It is also given the permission state so it can
                        // reflect whether location access is granted.
                        boolean isSelected = ObjectUtils.equals(currentSelection, selectedLocation);
                        ((CurrentLocationHolder)locationHolder).bindLocation(currentSelection, isSelected, hasLocationPermission());
                    }
                } else if (section > 1) {
                    Location2 recentLocation = recentLocations.get(item);
                    locationHolder.bind(recentLocation, ObjectUtils.equals(recentLocation, selectedLocation));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    @Override
    public void onLocationSelected(Location2 location) {
        selectLocation(location);
    }

    /**
     * Only afterTextChanged does anything: it records the full text and triggers the debouncer,
     * which also runs when the clear button empties the field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            queryText = s.toString();
            searchDebouncer.trigger();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * When the debouncer fires, it searches with the latest queryText, not with the text from the
     * edit that triggered it.
     */
    private Debouncer searchDebouncer = new Debouncer(new Runnable() {
        @Override
        public void run() {
            searchLocations(queryText);
            mClearButton.setVisibility(queryText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    });
    /**
     * Set on every edit before the debouncer is triggered, so the debounced runnable always sees a
     * non-null value.
     */
    private String queryText = null;
    private LocationSearchTask searchTask;
    /**
     * Holds the most recent query passed to searchLocations. Results from a task whose query
     * differs from it are dropped.
     */
    private CharSequence pendingQuery;

    /**
     * The old and new rows are looked up before selectedLocation is reassigned, because the old
     * row can only be found by the old id. Both rows are then rebound in place, and the rebinding
     * reads the new selectedLocation. Example: choosing recent "B" (id -2) with nothing selected
     * rebinds the row with id -100001 and the row with id -2. A row that is not on screen yields
     * null and is skipped.
     */
    private void selectLocation(Location2 location) {
        LOG.debug("select location", location);
        LocationAdapter adapter = (LocationAdapter) mRecyclerView.getAdapter();

        LocationHolder oldHolder =
                (LocationHolder)mRecyclerView.findViewHolderForItemId(selectedLocation == null ? -100001L : selectedLocation.getId());
        LocationHolder newHolder =
                (LocationHolder)mRecyclerView.findViewHolderForItemId(location == null ? -100001L : location.getId());

        selectedLocation = location;

        if (oldHolder != null) {
            LOG.debug("update old", oldHolder.getAdapterPosition());
            adapter.onBindViewHolder(oldHolder, oldHolder.getAdapterPosition());
        }
        if (newHolder != null) {
            LOG.debug("update new", newHolder.getAdapterPosition());
            adapter.onBindViewHolder(newHolder, newHolder.getAdapterPosition());
        }

        updateSaveButton();
        // Called after the button update, so the handler sees an enabled state that already
        // reflects the new selection.
        saveHandler.onSelectionChanged(location);
    }

    private void updateSaveButton() {
        // The save button is null-checked here and its click binding is optional, because
        // alternate layouts may not include it.
        if (mSaveButton != null) {
            mSaveButton.setEnabled(saveHandler.canSave());
        }
    }

    public boolean hasSelection() {
        return selectedLocation != null;
    }

    @Optional
    @OnClick(R.id.save_button)
    void onSaveClick() {
        // The check is repeated on click, so save never runs while canSave is false, even if the
        // button's enabled state is stale.
        if (!saveHandler.canSave()) {
            return;
        }
        saveHandler.save();
    }

    @Optional
    @OnClick(R.id.cancel_button)
    void onCancelClick() {
        dismiss();
    }

    @OnClick(R.id.clear_button)
    void onSearchClearClick() {
        // Setting empty text also fires the TextWatcher, and the debounced searchLocations("")
        // call then restores the default sections.
        mSearchEntry.setText("");
        selectedLocation = null;
        updateSaveButton();
        // Clears the geocoded current location from the current-location row as well as the
        // selection.
        adapter.setSelection(null);
        saveHandler.onSelectionChanged(null);
    }

    /**
     * Called when a GeocodeTask is cancelled; nothing needs undoing, because the result is only
     * applied on success.
     */
    public void onLookupCancelled() {

    }

    /**
     * Shows a fixed toast, whatever error and message are passed. A detached fragment has no
     * context, so it returns early.
     */
    public void onGeocodeError(Throwable error, String errorMessage) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Toast.makeText(context, R.string.location_lookup_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Each instance turns one device Location into a Location2, running geocodeLocation in the
     * background. deliverResult picks the success or error path by whether BackgroundTask's
     * mThrowable is set.
     */
    private class GeocodeTask extends BackgroundTask {
        private Location location;
        private String errorMessage;

        public GeocodeTask(Location location) {
            this.location = location;
        }

        @Override
        protected Object doInBackground() throws Exception {
            return geocodeLocation();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Location2) result);
        }

        /**
         * Reverse-geocodes the coordinates to one address, builds a "locality, state[, country]"
         * name from it, and asks the settings network module for the best matching name. If the
         * fragment is detached it returns null, so deliverResult then passes null to
         * setSelectedLocation.
         */
        protected Location2 geocodeLocation() throws Exception {

            Context context = getContext();
            if (context == null) {
                return null;
            }
            // With Locale.US, the address parts come back with US-locale names, and the search
            // term below is built from them.
            Geocoder geocoder = new Geocoder(context, Locale.US);
            try {
                List<Address> result = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (result.size() <= 0) {
                    errorMessage = context.getString(R.string.location_not_found);
                    throw new Exception("Could not find location");
                }
                Address address = result.get(0);
                BCLog.DEFAULT.debug("location address:", address);

                String locality = address.getLocality();
                String state = address.getAdminArea();
                String country = address.getCountryName();

                // Build a "locality, state[, country]" name to look up; the country is left out for US addresses
                StringBuilder searchTerm = new StringBuilder();
                // Example: a locality of Toronto, admin area Ontario and country code CA give
                // "Toronto, Ontario, Canada". The same address with country code US would give
                // just "Toronto, Ontario".
                if (!TextUtils.isEmpty(locality)) {
                    searchTerm.append(locality);
                }
                if (!TextUtils.isEmpty(state)) {
                    if (searchTerm.length() > 0) {
                        searchTerm.append(", ");
                    }
                    searchTerm.append(state);
                }
                if (!TextUtils.isEmpty(country) && !"US".equals(address.getCountryCode())) {
                    if (searchTerm.length() > 0) {
                        searchTerm.append(", ");
                    }
                    searchTerm.append(country);
                }
                SettingsModule.LocationLookupResponse response = Network.settings().locationLookup(searchTerm.toString()).call();
                String bestMatch = response.getResult();
                // An empty match means the lookup found no name for the computed term, and this is
                // treated as a failure.
                if (bestMatch.length() == 0) {
                    LOG.warn("SearchLocations: location search got null/empty results for computed name: ", searchTerm);
                    errorMessage = context.getString(R.string.location_no_match);
                    throw new Exception("Location search got no results");
                }
                BCLog.DEFAULT.debug("SearchLocations: lookup got " + bestMatch + " for computed name: ", searchTerm);
                // The id -100002 matches the current-location row's item id, so selecting this
                // result highlights that row.
                return new Location2(bestMatch, bestMatch, -100002L);
            } catch (Exception e) {
                LOG.error(e, "Could not geocode location:", location.getLatitude(), location.getLongitude());
                // Formatting with Locale.US keeps the decimal point in the coordinates whatever
                // the device locale is.
                errorMessage = String.format(Locale.US, context.getString(R.string.location_geocode_failed), location.getLatitude(), location.getLongitude());
                throw e;
            }
        }

        protected void deliverResult(Location2 result) {
            if (mThrowable == null) {
                setSelectedLocation(result);
            } else {
                onGeocodeError(mThrowable, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            onLookupCancelled();
        }

    }

    /**
     * Changes only what the current-location row shows. selectedLocation stays as it is until the
     * user taps that row.
     */
    public void setSelectedLocation(Location2 selectedLocation) {
        adapter.setSelection(selectedLocation);
    }

    protected void onSearchResults(List<Location2> results, CharSequence query) {
        // Results are applied only if their query is still the pending one and the view still
        // exists. pendingQuery is then cleared, so a later delivery for the same query is ignored.
        if (query.equals(pendingQuery) && getView() != null) {
            if (getView() != null) {
                adapter.setSearchResults(results);
            }
            pendingQuery = null;
        }
    }

    protected void onSearchError(Throwable error) {
        // The toast is shown only while the view exists, which skips it after the dialog is torn
        // down.
        if (getView() != null) {
            Toast.makeText(getContext(), R.string.location_search_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any running search is cancelled first, and pendingQuery is updated even for short queries,
     * so a late result from an older query is dropped. Example: "ab" restores the default
     * sections, while "abc" starts a network search.
     */
    public void searchLocations(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        pendingQuery = query;
        if (query == null || query.length() < 3) {
            adapter.setSearchResults(null);
            return;
        }
        searchTask = new LocationSearchTask(query);
        // The task runs on AsyncTask's thread-pool executor, not through execute().
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LocationSearchTask extends BackgroundTask {

        private String query;

        public LocationSearchTask(String query) {
            this.query = query;
        }

        @Override
        protected Object doInBackground() throws HttpRequestException, IOException, InterruptedException {
            return fetchLocations();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResults((List<Location2>) result);
        }

        /**
         * Items missing either a name or a full name are skipped. The full name is passed as the
         * first Location2 argument and the short name as the second.
         */
        protected List<Location2> fetchLocations() throws HttpRequestException, IOException, InterruptedException {
            SettingsModule.LocationSearchResponse response;
            response = Network.settings().locationSearch(query).call();
            SettingsModule.LocationItem[] results = response.getResults();
            List<Location2> locations = new ArrayList<>(results.length);
            for (SettingsModule.LocationItem item : results) {
                String itemName = item.getName();
                String itemFullName = item.getFullName();
                if (itemName != null && itemFullName != null) {
                    Location2 location = new Location2(itemFullName, itemName, item.getID());
                    locations.add(location);
                }
            }
            return locations;
        }

        protected void deliverResults(List<Location2> results) {
            if (mThrowable == null) {
                onSearchResults(results, query);
            } else {
                onSearchError(mThrowable);
            }
        }
    }

    /**
     * The class is static and holds only a weak reference, so a request still pending in
     * LocationManager does not keep the fragment alive. If the fragment has already been
     * collected, the update is ignored.
     */
    private static class LocationUpdateListener implements LocationListener {

        private final WeakReference<LocationSearchDialogFragment> fragmentRef;

        public LocationUpdateListener(LocationSearchDialogFragment fragment) {
            LOG.debug("LocationListener created");
            this.fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onLocationChanged(Location location) {
            LOG.debug("LocationListener onLocationChanged");
            final LocationSearchDialogFragment gfragment = fragmentRef.get();
            if (gfragment == null) {
                return;
            }
            gfragment.onLocationFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LOG.debug("LocationListener onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            LOG.debug("LocationListener onProviderEnabled");

        }

        @Override
        public void onProviderDisabled(String provider) {
            LOG.debug("LocationListener onProviderDisabled");
        }
    }
    /**
     * The request code is matched in onRequestPermissionsResult to recognise this dialog's own
     * request.
     */
    private final static int PERMISSION_REQUEST_LOCATION = 1001;

    private LocationUpdateListener locationUpdateListener;

    /**
     * Without permission, this method requests it and returns, and a successful grant calls it
     * again. With permission, it asks for the best enabled provider with coarse accuracy, uses the
     * last known fix at once if there is one, and otherwise requests a single update. If no
     * provider is enabled, it logs a warning and gives up.
     */
    @Override
    public void onFindCurrentLocation() {
        if (!hasLocationPermission()) {
            LOG.debug("requesting permissions");
            requestPermissions(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
                    PERMISSION_REQUEST_LOCATION);
            return;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            LOG.warn(this, "no location providers available");
            return;
        }
        Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
        if (lastKnownLocation == null) {
            LOG.debug("findCurrentLocation: requestSingleUpdate");
            // Any earlier request is removed first, so at most one single-update listener is
            // registered at a time.
            stopLocationUpdates();
            locationUpdateListener = new LocationUpdateListener(this);
            // Using the main looper makes the callback, and the GeocodeTask it starts, run on the
            // main thread.
            locationManager.requestSingleUpdate(bestProvider, locationUpdateListener, Looper.getMainLooper());
        } else {
            LOG.debug("findCurrentLocation: using last location", lastKnownLocation);
            onLocationFound(lastKnownLocation);
        }

    }
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result is handled only for this request code with coarse location as the first
        // permission, and only grantResults[0] is checked.
        if (requestCode != PERMISSION_REQUEST_LOCATION || !(permissions.length >= 1 && permissions[0].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
            LOG.debug("onRequestPermissionsResult bad values");
            return;
        }
        if (grantResults[0] !=PackageManager.PERMISSION_GRANTED) {
            LOG.debug("onRequestPermissionsResult denied");
            Toast.makeText(getContext(), R.string.location_permission_denied, Toast.LENGTH_LONG).show();
            return;
        }
        LOG.debug("onRequestPermissionsResult succeeded", requestCode, permissions, grantResults);
        // The list is rebound so the current-location row reflects the new permission state before
        // the location is looked up.
        adapter.notifyDataSetChanged();
        onFindCurrentLocation();
    }

    /**
     * Each fix starts its own GeocodeTask, and earlier ones are not cancelled, so a later result
     * can overwrite the current-location row.
     */
    private void onLocationFound(Location location) {
        new GeocodeTask(location).execute();
    }
}
