package collection.order;

import android.app.Activity;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.collection.CollectionSyncTest;
import app.collection.state.CollectionSyncController;

import static org.junit.Assert.assertEquals;

/** Job 7: the collection's sort sheet reorders the items that sync stored. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CollectionSortTest extends StandInTest {

    private static final List<String> ITEMS = Arrays.asList("Harbour Lights", "Night Ferry");

    @Test
    public void newestPurchaseFirstUntilTheUserPicksTitleOrder() {
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> shownItems(decor).size() == 2);
        assertEquals(Arrays.asList("Night Ferry", "Harbour Lights"), shownItems(decor));

        // The collection's sort control opens the sort sheet; its title option reorders the list.
        ArrayList<View> sort = new ArrayList<>();
        decor.findViewsWithText(sort, "Sort COLLECTION", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        sort.stream().filter(View::isShown).findFirst().get().performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        CollectionSyncTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Title: A-Z");
        StartRunner.idleUntil(() -> shownItems(decor).equals(ITEMS));
    }

    /** The collection's items as the list shows them, top to bottom. */
    static List<String> shownItems(View decor) {
        return StartRunner.shownTexts(decor).stream().filter(ITEMS::contains).collect(Collectors.toList());
    }
}
