package collection.order;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.mivevex.android.StartRunner;
import com.mivevex.android.collection.view.CollectionSortSheet;
import com.mivevex.tellato.model.ModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.collection.state.CollectionSyncStore;
import app.collection.state.SyncType;

import static app.search3.CollectionSearchTest.album;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the collection's sort sheet reorders the items that sync stored. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSortTest {

    @Test
    public void newestPurchaseFirstUntilTheUserPicksTitleOrder() {
        Activity root = StartRunner.launch();
        new CollectionSyncStore().onPageReceived(SyncType.INITIAL, Arrays.asList(
                album("old", 1, "Apple", 11, "Zed", 100),
                album("new", 2, "Zebra", 12, "Abe", 200)));
        ModelController model = ModelController.getInstance();
        assertEquals(Arrays.asList("a2", "a1"), model.getCollectionIds(model.getCollectionSort()));

        CollectionSortSheet sheet = new CollectionSortSheet(CollectionSortSheet.CollectionTab.COLLECTION);
        sheet.show(((FragmentActivity) root).getSupportFragmentManager(), "sort");
        shadowOf(Looper.getMainLooper()).idle();
        // Options: purchased, most played, recently played, title, artist.
        sheet.optionViews.get(3).performClick();

        assertEquals(CollectionSort.ALPHABETICAL_TITLE, model.getCollectionSort());
        assertEquals(Arrays.asList("a1", "a2"), model.getCollectionIds(model.getCollectionSort()));
    }
}
