package app.discover;

import android.content.Intent;

import com.mivevex.android.TellaTo;
import com.mivevex.android.discover.model.DiscoverCustomItem;

import java.util.List;

import api.Controllers;

public class GenresEditFragment extends EditItemsFragment
{
    public static class GenresAdapter extends CustomItemAdapter
    {
        public GenresAdapter(TellaTo app)
        {
            super(app);
        }

        @Override
        public List<DiscoverCustomItem> loadItems()
        {
            return Controllers.getDiscoverController().customGenres;
        }
    }

    public GenresAdapter genresAdapter;

    @Override
    public CustomItemAdapter createAdapter()
    {
        // Created once and reused, so buildResultIntent serializes the same list the user edited,
        // deleted entries and new orders included.
        if (genresAdapter == null) {
            genresAdapter = new GenresAdapter(getApp());
        }
        return genresAdapter;
    }

    @Override
    public Intent buildResultIntent()
    {
        Intent results = new Intent();
        String json = DiscoverCustomItem.toJSON(createAdapter().getItems()).toString();
        // Every item goes into the JSON, including those marked deleted with order -1.
        results.putExtra("updated_genres", json);
        return results;
    }
}
