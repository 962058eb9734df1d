package app.search3;

import com.mivevex.android.StartRunner;
import com.mivevex.tellato.collection.data.CollectionBandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.tellato.wishlist.data.WishlistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.collection.state.CollectionSyncStore;
import app.collection.state.SyncType;
import app.wishlist.SyncPhase;
import app.wishlist.WishlistStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: the collection search screen searches the owned items that sync stored, offline. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSearchTest {

    /** An owned album the way collection sync receives it. */
    public static CollectionItem album(String token, long id, String title, long bandID, String artist, long purchaseDate) {
        CollectionTrack track = new CollectionTrack(id * 10, "Side A", artist, bandID, artist, null, 1000L,
                id, title, artist, 1, false, 180f, "http://localhost:8080/a.mp3", null, 0f, 0L, null, null, null, null, false);
        return new CollectionItem(token, "a", id, false, title, bandID, artist, null, null, null, null,
                1000L, purchaseDate, purchaseDate, null, 0, false, null, null, null, null,
                Collections.singletonList(track),
                new CollectionBandInfo(bandID, artist, null, null, null, null, new ArrayList<>()), null, 0, null);
    }

    private static List<SearchResult> search(String query, String filter) throws InterruptedException {
        final List<List<SearchResult>> replies = new ArrayList<>();
        SearchManager2.getInstance().search(query, filter, (results, error) -> replies.add(results));
        StartRunner.idleUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }

    @Test
    public void searchRanksOwnedAlbumMatchingTheTitleFirstWithoutTheNetwork() throws InterruptedException {
        new CollectionSyncStore().onPageReceived(SyncType.INITIAL, Arrays.asList(
                album("a1", 1, "Blue Poles", 11, "Moth Orchestra", 100),
                album("a2", 2, "Red Sky", 12, "Quarry", 200)));

        // Every owned item comes back, best match first.
        SearchResult best = search("blue poles", null).get(0);
        assertEquals("a", best.getType());
        assertEquals("Blue Poles", best.getName());
        assertEquals("Moth Orchestra", best.getBandName());
    }

    @Test
    public void wishlistTabSearchesTheWishlistAlone() throws InterruptedException {
        new CollectionSyncStore().onPageReceived(SyncType.INITIAL, Collections.singletonList(
                album("a1", 1, "Blue Poles", 11, "Moth Orchestra", 100)));
        new WishlistStore().appendItems(SyncPhase.INITIAL, Collections.singletonList(
                new WishlistItem("w3", "a", 3, "Blue Moon", "Quarry", 12, null, false, 300)));

        List<SearchResult> results = search("blue", SearchFilter.WISHLIST.getValue());

        assertEquals(1, results.size());
        assertEquals("Blue Moon", results.get(0).getName());
        assertTrue(results.get(0).isWishlisted());
    }

    @Test
    public void playFromSearchKeepsGoodMatchesAndDropsQueriesThatMatchNothing() throws InterruptedException {
        new CollectionSyncStore().onPageReceived(SyncType.INITIAL, Arrays.asList(
                album("a1", 1, "Blue Poles", 11, "Moth Orchestra", 100),
                album("a2", 2, "Red Sky", 12, "Quarry", 200)));

        assertEquals("Blue Poles", aboveScore("blue poles").get(0).getName());
        assertTrue(aboveScore("zzqx").isEmpty());
        assertTrue(search("zzqx", null).isEmpty());
    }

    @Test
    public void anAlbumTheSyncDeletesLeavesTheTrackResults() throws InterruptedException {
        CollectionItem deleted = album("a1", 1, "Blue Poles", 11, "Moth Orchestra", 100);
        new CollectionSyncStore().onPageReceived(SyncType.INITIAL, Arrays.asList(deleted,
                album("a2", 2, "Red Sky", 12, "Quarry", 200)));
        assertEquals(2, search("side a", SearchFilter.TRACK.getValue()).size());

        new CollectionSyncStore().onPageReceived(SyncType.DELETIONS, Collections.singletonList(deleted));
        List<SearchResult> results = search("side a", SearchFilter.TRACK.getValue());
        assertEquals(1, results.size());
        assertEquals("Red Sky", results.get(0).getAlbumName());
    }

    private static List<SearchResult> aboveScore(String query) throws InterruptedException {
        final List<List<SearchResult>> replies = new ArrayList<>();
        SearchManager2.getInstance().searchAboveScore(query, -50, (results, error) -> replies.add(results));
        StartRunner.idleUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }
}
