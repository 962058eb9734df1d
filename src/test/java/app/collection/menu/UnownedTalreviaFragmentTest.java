package app.collection.menu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.collection.CollectionSyncTest;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the page of an album the fan does not own shows its title, artist, tracks, price and
 * collectors from the web API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class UnownedTalreviaFragmentTest extends StandInTest {

    @Test
    public void albumPageShowsTitleArtistAndTracks() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Album album = data.albums.get(201L);

        TellaTo.getInstance().newTalreviaPreview("a", album.id, album.bandId).launch();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);

        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> screen.findViewById(R.id.talrevia_view) != null
                && screen.findViewById(R.id.talrevia_view).findViewById(R.id.talrevia_art) != null);
        // The album's art shows square across the screen, at the top of the page.
        RecyclerView list = root.findViewById(R.id.talrevia_view);
        View art = list.findViewById(R.id.talrevia_art);
        assertEquals(list.getWidth(), art.getWidth());
        assertEquals(art.getWidth(), art.getHeight());

        // The title bar above the list; the album's price in its band's euros, a track, the artist, its
        // own tag beside its genre and a collector's review, as the user scrolls down the page.
        TextView title = root.findViewById(R.id.left_double_line_title);
        assertTrue(title.isShown());
        assertEquals(album.title, title.getText().toString());
        for (String text : Arrays.asList(root.getString(R.string.collection_control_buy_text_fixed, "€7.00"),
                "Quay Song", data.bands.get(album.bandId).name, album.genre, data.albumTags.get(album.id).get(0),
                data.reviews.get("701:a201"))) {
            StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(text) || !scrollOn(list));
        }

        // The first track's Lyrics link shows its lyrics under it.
        list.scrollToPosition(0);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(root.getString(R.string.talrevia_lyrics_link)) || !scrollOn(list));
        CollectionSyncTest.click(screen, root.getString(R.string.talrevia_lyrics_link));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(data.lyrics.get(301L)));

        // Scrolled past the art and back to the top, the title bar shows its art and hides it again,
        // and the title goes back to its place.
        View barArt = root.findViewById(R.id.left_art);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        NowPlayingTest.stepUntil(() -> barArt.isShown() && barArt.getTag(R.id.animation) == null);
        list.smoothScrollToPosition(0);
        NowPlayingTest.stepUntil(() -> !barArt.isShown() && barArt.getTag(R.id.animation) == null);
        assertEquals(0f, root.findViewById(R.id.left_double_line).getTranslationX(), 0f);
    }

    /** Scrolls the page down a little, or back to its top from its end. */
    public static boolean scrollOn(RecyclerView list) {
        if (list.canScrollVertically(1)) {
            list.scrollBy(0, 200);
        } else {
            list.scrollToPosition(0);
        }
        return true;
    }
}
