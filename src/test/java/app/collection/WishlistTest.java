package app.collection;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.collection.state.CollectionSyncController;
import app.download.HttpRequest;
import app.wishlist.WishlistSyncController;

/**
 * The wishlist: synced after sign-in, shown in its tab, changed from an album page's button; a full
 * sync asked for while the app is away runs when it is back.
 */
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
        StartRunner.idleUntil(() -> !wishlist.contains(202L) && !ModelController.getInstance().hasWishlistEntry("a202"));
        // The add's resync is answered with the album on; its answer, and the removal's, are held
        // as on a busy machine.
        CountDownLatch resync = new CountDownLatch(1);
        CountDownLatch removal = new CountDownLatch(1);
        Set<String> answered = holdAnswers(Map.of("/api/collectionsync/1/wishlist", resync,
                "/api/collectionsync/1/wishlist_remove", removal));
        try {
            root.findViewById(R.id.wishlist_button).performClick();
            StartRunner.idleUntil(() -> wishlist.contains(202L) && answered.contains("/api/collectionsync/1/wishlist"));

            // Off once more while the resync runs: it stores its pages, then the removal is
            // answered, and the button shows the album off.
            StartRunner.idleUntil(() -> root.findViewById(R.id.wishlist_button).isEnabled());
            root.findViewById(R.id.wishlist_button).performClick();
            StartRunner.idleUntil(() -> !wishlist.contains(202L));
            resync.countDown();
            StartRunner.idleUntil(() -> !WishlistSyncController.getInstance().fullSyncInProgress);
            removal.countDown();
            TextView button = root.findViewById(R.id.wishlist_button);
            StartRunner.idleUntil(() -> !ModelController.getInstance().hasWishlistEntry("a202")
                    && !button.getText().toString().contains("In wishlist"));
        } finally {
            resync.countDown();
            removal.countDown();
            CookieHandler.setDefault(HttpRequest.COOKIE_MANAGER);
        }

        // Back in the wishlist tab, it is gone.
        root.onBackPressed();
        StartRunner.idleUntil(() -> !StartRunner.shownTexts(decor).contains("Static Bloom"));
        StartRunner.idleUntil(() -> !StartRunner.shownTexts(decor).contains("Low Tide Radio"));

        // A full sync asked for while the app is away runs once it is back, and the next one is
        // taken.
        WishlistSyncController sync = WishlistSyncController.getInstance();
        Platform.getConfiguration().sendSessionEvent(new Configuration.AuthSession());
        sync.fullSync(null);
        Platform.getConfiguration().sendSessionEvent(new Configuration.GuestSession());
        StartRunner.idleUntil(() -> !sync.fullSyncInProgress);
        Throwable[] answer = {new AssertionError("no answer")};
        sync.fullSync(error -> answer[0] = error);
        StartRunner.idleUntil(() -> answer[0] == null);
    }

    /**
     * Holds each answer to a path of the map, where the app's connections take it in (their cookie
     * handler), until its latch is counted down (at most as long as a wait); returns the paths answered.
     */
    private static Set<String> holdAnswers(Map<String, CountDownLatch> held) {
        Set<String> answered = ConcurrentHashMap.newKeySet();
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                return HttpRequest.COOKIE_MANAGER.get(uri, headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                answered.add(uri.getPath());
                try {
                    if (held.containsKey(uri.getPath())) {
                        held.get(uri.getPath()).await(StartRunner.WAIT_LIMIT_MILLIS, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                HttpRequest.COOKIE_MANAGER.put(uri, headers);
            }
        });
        return answered;
    }

}
