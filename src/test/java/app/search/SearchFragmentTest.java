package app.search;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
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

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: site search, opened from the browse tab, shows the web API's matches as the user types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SearchFragmentTest extends StandInTest {

    @Test
    public void typedAlbumNameShowsTheMatchingAlbum() {
        RootActivity root = (RootActivity) StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        root.findViewById(R.id.switcher_browse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.search_field).performClick();
        // RootActivity is singleTask: the running one gets the intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        root.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        SearchView field = root.findViewById(R.id.site_search_search_view);
        field.setQuery("harbour", false);

        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Harbour Lights"));
        List<String> texts = StartRunner.shownTexts(screen);
        // The album's row names its band, and nothing else of the catalogue matches.
        assertTrue(texts.toString(), texts.contains("The Paper Lanterns"));
        RecyclerView results = root.findViewById(R.id.search_recycler_view);
        assertEquals(1, results.getAdapter().getItemCount());

        // A genre's name adds the row that offers the genre in Discover above the album's row.
        field.setQuery("jazz", false);
        assertEquals(2, results.getAdapter().getItemCount());
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Explore jazz in Discover"));

        // A query that nothing matches: the empty message shows in place of an empty list.
        field.setQuery("zzqx", false);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(root.getString(R.string.search_empty_message)));
        assertFalse(StartRunner.shownTexts(screen).contains("Harbour Lights"));
        assertFalse(StartRunner.shownTexts(screen).contains("Explore jazz in Discover"));
    }
}
