/*
 * Gives EditCustomActivity the custom-genres title and a GenresEditFragment, created on the first
 * createListFragment call and then returned as that same instance on later calls.
 */
package com.mivevex.android.discover;

import com.mivevex.android.R;

import app.discover.EditCustomActivity;
import app.discover.EditItemsFragment;
import app.discover.GenresEditFragment;

public class EditCustomGenresActivity extends EditCustomActivity {
    public GenresEditFragment genresPage;

    @Override
    public int getTitleResId() {
        return R.string.edit_custom_genres_activity_label;
    }

    @Override
    public EditItemsFragment createListFragment() {
        if (genresPage == null) {
            genresPage = new GenresEditFragment();
        }
        return genresPage;
    }
}
