package app.collection;

import android.app.Activity;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.model.ModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.collection.state.CollectionSyncController;
import app.wishlist.WishlistSyncController;

/** The wishlist: synced after sign-in, shown in its tab, changed from an album page's button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class WishlistTest extends StandInTest {

    @Test
    public void albumPageWishlistButtonRemovesAndAddsTheAlbum() {
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Wishlist"));
        CollectionSyncTest.click(decor, "Wishlist");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Low Tide Radio"));
        CollectionSyncTest.click(decor, "Low Tide Radio");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Static Bloom"));
        List<Long> wishlist = server.getData().fans.get(711L).wishlist;

        // Wishlisted from the sync: the button takes it off, then puts it back.
        root.findViewById(R.id.wishlist_button).performClick();
        StartRunner.idleUntil(() -> !wishlist.contains(202L));
        root.findViewById(R.id.wishlist_button).performClick();
        StartRunner.idleUntil(() -> wishlist.contains(202L));

        // Off once more: back in the wishlist tab, it is gone.
        StartRunner.idleUntil(() -> root.findViewById(R.id.wishlist_button).isEnabled());
        root.findViewById(R.id.wishlist_button).performClick();
        StartRunner.idleUntil(() -> !wishlist.contains(202L));
        root.onBackPressed();
        StartRunner.idleUntil(() -> !StartRunner.shownTexts(decor).contains("Static Bloom"));
        // The add's resync may have been answered before the removal: once it has stored its pages
        // and the removal is applied, the album stays out.
        StartRunner.idleUntil(() -> !WishlistSyncController.getInstance().fullSyncInProgress
                && !ModelController.getInstance().hasWishlistEntry("a202")
                && !StartRunner.shownTexts(decor).contains("Low Tide Radio"));
    }

}
