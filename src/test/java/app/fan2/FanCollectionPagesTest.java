package app.fan2;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.network.GsonRequests;
import standin.api.StandInData;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, another fan's collection a page at a time: her list asks for its next page again after one such request
 * failed. (A class of its own: the app starts once per test class.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanCollectionPagesTest extends StandInTest {

    /**
     * The web API answers the request for her next page with an error as the user scrolls to the end of her
     * collection (she has hidden her oldest item); once it answers again, and she shows that item again, scrolling
     * to the end lists it.
     */
    @Test
    public void fanCollectionLoadsItsNextPageAfterAFailedOne() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan fan = data.fans.values().iterator().next();
        fan.collection.addAll(List.of(301L, 302L, 303L, 304L));
        fan.hidden.add(fan.collection.get(0));
        View screen = root.getWindow().getDecorView();
        FanProfileFragmentTest.openFromSuggestions(root, fan);
        shadowOf(Looper.getMainLooper()).idle();
        View[] art = new View[1];
        StartRunner.idleUntil(() -> (art[0] = FanProfileFragmentTest.shownArt(screen, null)) != null);
        View list = art[0];
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        View feed = list;

        // The request for the page after her last listed item ("1") fails: the web API no longer finds her.
        data.fans.remove(fan.id);
        StartRunner.idleUntil(() -> !feed.canScrollVertically(1) || !StartRunner.scrollOn(screen));
        StartRunner.idleUntil(() -> ((ThreadPoolExecutor) GsonRequests.executor).getActiveCount() == 0);

        // The web API finds her again and lists her oldest item ("0") after it.
        data.fans.put(fan.id, fan);
        fan.hidden.clear();
        StartRunner.idleUntil(() -> FanProfileFragmentTest.shownArt(screen, "0") != null || !StartRunner.scrollOn(screen));
    }
}
