package com.mivevex.android.discover;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import app.discover.DiscoverFragment;
import app.stats.StatsUploadTest;


import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a genre picked on the browse tab shows the web API's albums of that genre. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DiscoverFragmentTest extends StandInTest {

    @Test
    public void pickedGenreShowsItsAlbums() {
        RootActivity root = (RootActivity) StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        openGenre(root, "electronic");

        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Low Tide Radio"));
        List<String> texts = StartRunner.shownTexts(screen);
        assertFalse(texts.toString(), texts.contains("Harbour Lights"));

        // The toolbar's format and location icons slide in and show.
        DiscoverFragment discover = (DiscoverFragment) root.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscoverFragment).findFirst().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ImageView icon : new ImageView[] {discover.formatIcon, discover.locationIcon}) {
            assertTrue(icon.isShown() && icon.getAlpha() == 1f && icon.getImageAlpha() == 255);
        }

        // A tap on the location icon opens its pane and is counted as a location tap.
        discover.locationIcon.performClick();
        StartRunner.idleUntil(() -> StatsUploadTest.stored("discover_location_icon_tap"));
        assertFalse(StatsUploadTest.stored("discover_format_icon_tap"));
    }

    /** Taps the genre's row on the browse tab, which opens its page. */
    static void openGenre(RootActivity root, String genre) {
        View screen = root.getWindow().getDecorView();
        root.findViewById(R.id.switcher_browse).performClick();
        StartRunner.idleUntil(() -> shownRow(screen, genre) != null);
        shownRow(screen, genre).performClick();
        // RootActivity is singleTask: the running one gets the intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        root.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows the text, or null. */
    static View shownRow(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view.getParent() instanceof RecyclerView ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = shownRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
