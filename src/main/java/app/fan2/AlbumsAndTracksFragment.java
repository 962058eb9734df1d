package app.fan2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanItems;

import api.Controllers;
import app.fan.collection.CollectionFeedAdapter;
import app.ui.common.BaseFragment;

/**
 * Another fan's albums and tracks, the first sub-tab of their profile's collection, or with
 * is_wishlist their wishlist tab, a page at a time through a CollectionFeedAdapter; a row's art
 * plays the fan's items from there.
 */
public class AlbumsAndTracksFragment extends BaseFragment {

    public CollectionFeedAdapter adapter;
    public RecyclerView recyclerView;
    /** The item whose row the list scrolls to once it has loaded (item_token), or null. */
    public String itemToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fan_profile_playlists_fragment, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        long fanId = getArguments() == null ? -1 : getArguments().getLong("fan_id", -1);
        boolean wishlist = getArguments() != null && getArguments().getBoolean("is_wishlist");
        boolean viaSuggestion = getArguments() != null && getArguments().getBoolean("via_suggestion");
        itemToken = getArguments() == null ? null : getArguments().getString("item_token");
        // Each page after the first is asked for by its last item's token.
        CollectionFeedAdapter.ItemsLoader loader = token -> wishlist
                ? Controllers.getFanFollowRepository().fetchCollectionItems(fanId, token)
                : Controllers.getFanFollowRepository().fetchCollectionPage(fanId, token);
        // The profile has fetched the bio; this page leaves the follow state (and so the caches) as they are.
        Promise<FanBio> bio = Controllers.getFanFollowRepository().fetchFanBioAndCache(fanId, false);
        Promise<FanItems> firstPage = loader.loadItems(null);
        new Promise.AllPromise(bio, firstPage)
                .addSuccessListener(new Promise.MainThreadSuccessListener() {
                    @Override
                    public void onSuccessOnMainThread(Object data) {
                        // The art rows show their play buttons (showCollectors). The adapter observes the
                        // player only while the page is resumed.
                        adapter = new CollectionFeedAdapter(bio.getValue(), firstPage.getValue(), loader, true, viaSuggestion, wishlist);
                        if (isResumed()) {
                            adapter.subscribe();
                        }
                        recyclerView.setAdapter(adapter);
                        if (itemToken != null) {
                            showItem(itemToken);
                        }
                    }
                });
        return recyclerView;
    }

    /**
     * Scrolls the list to the item's row, or once the first page has loaded.
     */
    public void showItem(String token) {
        itemToken = token;
        if (adapter != null) {
            recyclerView.scrollToPosition(adapter.findPosition(token));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.subscribe();
        }
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.unsubscribe();
        }
        super.onPause();
    }
}
