package collection.order;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.collection.view.CollectionSortSheet;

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
import static org.junit.Assert.assertTrue;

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

        // Made anew by the fragment manager from its saved state, as on a rotation, the sheet
        // lists the collection's options again.
        FragmentManager rootFm = ((FragmentActivity) root).getSupportFragmentManager();
        StartRunner.idleUntil(() -> sortSheet(rootFm) == null);
        sort.stream().filter(View::isShown).findFirst().get().performClick();
        StartRunner.idleUntil(() -> sortSheet(rootFm) != null && sortSheet(rootFm).getView() != null);
        CollectionSortSheet sheet = sortSheet(rootFm);
        FragmentManager fm = sheet.getParentFragmentManager();
        Fragment.SavedState saved = fm.saveFragmentInstanceState(sheet);
        sheet.dismiss();
        CollectionSortSheet again = (CollectionSortSheet) fm.getFragmentFactory().instantiate(root.getClassLoader(), CollectionSortSheet.class.getName());
        again.setInitialSavedState(saved);
        again.show(fm, "sort");
        StartRunner.idleUntil(() -> again.getView() != null);
        assertTrue(StartRunner.shownTexts(again.getView()).contains("Title: A-Z"));
        again.dismiss();
    }

    /** The sort sheet shown by a fragment under the given manager, or null. */
    static CollectionSortSheet sortSheet(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            CollectionSortSheet found = f instanceof CollectionSortSheet ? (CollectionSortSheet) f : sortSheet(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The collection's items as the list shows them, top to bottom. */
    static List<String> shownItems(View decor) {
        return StartRunner.shownTexts(decor).stream().filter(ITEMS::contains).collect(Collectors.toList());
    }
}
