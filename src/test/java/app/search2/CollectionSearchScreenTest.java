package app.search2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.collection.CollectionSyncTest;
import app.collection.state.CollectionSyncController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collection search, from the collection tab's search button: the fan's matching items, and none for a query that matches nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class CollectionSearchScreenTest extends StandInTest {

    private static SearchFragment fragment(Activity root) {
        return (SearchFragment) ((FragmentActivity) root).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchFragment).findFirst().orElse(null);
    }

    @Test
    public void typedNameShowsTheOwnedItemAndANonsenseQueryNone() {
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Harbour Lights"));
        View search = decor.findViewById(R.id.search);
        search.performClick();
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> fragment(root) != null && fragment(root).isVisible());
        View screen = fragment(root).getView();
        // Before anything is typed, the screen says what it searches; each filter tab reads on one line.
        assertTrue(StartRunner.shownTexts(screen).contains("Search for artists, albums, tracks and playlists in your collection."));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertEquals(1, ((TextView) tabs.getTabAt(i).view.getChildAt(1)).getLineCount());
        }

        SearchView field = screen.findViewById(R.id.search_view);
        field.setQuery("harbour", false);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Harbour Lights"));

        // A genre's name offers the genre in Discover.
        field.setQuery("jazz", false);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Explore jazz in Discover"));

        field.setQuery("zzqx", false);
        StartRunner.idleUntil(() -> !StartRunner.shownTexts(screen).contains("Harbour Lights"));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
