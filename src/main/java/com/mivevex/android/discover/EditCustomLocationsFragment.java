/*
 * Edits the custom locations list. Items are read from the discover controller's customLocations.
 * getResult converts the adapter's full item list, including items flagged deleted, to JSON and
 * returns it as a string under "updated_locations".
 */
package com.mivevex.android.discover;

import android.content.Intent;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.generated.Controllers;

import java.util.List;

public class EditCustomLocationsFragment extends EditCustomFragment {

    private LocationsAdapter mAdapter;

    @Override
    public EditCustomAdapter getAdapter() {
        // Built lazily on first use and then reused, so the edits made in the list are the same
        // ones serialized by getResult.
        if (mAdapter == null)
            mAdapter = new LocationsAdapter(getApp());

        return mAdapter;
    }

    @Override
    public Intent getResult() {
        Intent result = new Intent();

        result.putExtra("updated_locations", DiscoverCustomItem.toJSON(getAdapter().getItemsForController()).toString());

        return result;
    }

    public static class LocationsAdapter extends EditCustomAdapter {
        LocationsAdapter(PlayerApplication app) {
            super(app);
        }

        @Override
        public List<DiscoverCustomItem> getCustomItems() {
            return Controllers.discover().customLocations;
        }
    }
}
