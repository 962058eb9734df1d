package com.mivevex.android.discover;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

import app.discover.DiscoverFragment;
import standin.api.StandInData;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, following a discover view: signed in, the footer's Follow pop follows the view, which
 * shows followed when pop opens again; pop / cassette is followed too, and unfollowing pop leaves
 * pop / cassette followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DiscoverFollowTest extends StandInTest {

    @Test
    public void footerFollowsTheView() {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        RootActivity root = TellaTo.getInstance().rootActivity;
        View screen = root.getWindow().getDecorView();
        openPop(root, screen);
        tap(screen, "Follow pop");
        StartRunner.idleUntil(() -> server.getData().discoverFollows.getOrDefault(lena.fanId, Set.of()).size() == 1);
        // Left for electronic and opened again, pop shows followed.
        DiscoverFragmentTest.openGenre(root, "electronic");
        openPop(root, screen);
        StartRunner.idleUntil(() -> shown(screen, "Following pop") != null);

        // The toolbar's format icon shows the formats.
        ((DiscoverFragment) root.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscoverFragment).findFirst().get()).formatIcon.performClick();
        tap(screen, "cassette");
        tap(screen, "Follow pop / cassette");
        StartRunner.idleUntil(() -> server.getData().discoverFollows.get(lena.fanId).size() == 2);
        // Back on pop, Following pop unfollows it; pop / cassette stays followed.
        tap(screen, "any format");
        tap(screen, "Following pop");
        StartRunner.idleUntil(() -> server.getData().discoverFollows.get(lena.fanId).size() == 1);
        StartRunner.idleUntil(() -> shown(screen, "Follow pop") != null);
        tap(screen, "cassette");
        StartRunner.idleUntil(() -> shown(screen, "Following pop / cassette") != null);
    }

    /** Taps the browse tab and pop's row, scrolled to, which opens its page. */
    static void openPop(RootActivity root, View screen) {
        root.findViewById(R.id.switcher_browse).performClick();
        StartRunner.idleUntil(() -> DiscoverFragmentTest.shownRow(screen, "electronic") != null);
        RecyclerView genres = (RecyclerView) DiscoverFragmentTest.shownRow(screen, "electronic").getParent();
        StartRunner.idleUntil(() -> {
            genres.scrollBy(0, 200);
            return DiscoverFragmentTest.shownRow(screen, "pop") != null;
        });
        DiscoverFragmentTest.shownRow(screen, "pop").performClick();
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the shown click target with the text (a name's slashes between hair spaces), and taps it. */
    static void tap(View screen, String text) {
        StartRunner.idleUntil(() -> shown(screen, text) != null);
        shown(screen, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown click target with the text, or null. */
    static View shown(View screen, String text) {
        for (View v : screen.getTouchables()) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().replace('\u200a', ' ').equals(text)) {
                return v;
            }
        }
        return null;
    }
}
