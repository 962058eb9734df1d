/*
 * Gives EditCustomActivity the custom-locations title and its list page, a LocationsEditFragment
 * created on the first createListFragment call and then returned as that same instance on later
 * calls.
 */
package com.mivevex.android.discover;

import com.mivevex.android.R;

import app.discover.EditCustomActivity;
import app.discover.EditItemsFragment;
import app.discover.LocationsEditFragment;

public class EditCustomLocationsActivity extends EditCustomActivity {
    public LocationsEditFragment locationsPage;

    @Override
    public int getTitleResId() {
        return R.string.edit_custom_locations_activity_label;
    }

    @Override
    public EditItemsFragment createListFragment() {
        if (locationsPage == null) {
            locationsPage = new LocationsEditFragment();
        }
        return locationsPage;
    }
}
