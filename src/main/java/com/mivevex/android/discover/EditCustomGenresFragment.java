/*
 * Edits the custom genres list. The adapter loads items from the discover controller's
 * customGenres. The result puts the adapter's whole list, including items marked deleted with
 * order -1, into the extra "updated_genres" as a JSON string.
 */
package com.mivevex.android.discover;

import android.content.Intent;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.generated.Controllers;

import java.util.List;

public class EditCustomGenresFragment extends EditCustomFragment {

    private GenresAdapter mAdapter;

    @Override
    public EditCustomAdapter getAdapter() {
        // Created once and cached, so the list view and getResult work on the same adapter and its
        // edits.
        if (mAdapter == null)
            mAdapter = new GenresAdapter(getApp());

        return mAdapter;
    }

    @Override
    public Intent getResult() {
        Intent result = new Intent();

        result.putExtra("updated_genres", DiscoverCustomItem.toJSON(getAdapter().getItemsForController()).toString());

        return result;
    }

    public static class GenresAdapter extends EditCustomAdapter {
        GenresAdapter(PlayerApplication app) {
            super(app);
        }

        @Override
        public List<DiscoverCustomItem> getCustomItems() {
            return Controllers.discover().customGenres;
        }
    }
}
