package app.collection.menu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the page of an album the fan does not own shows its title, artist, tracks, price and
 * collectors from the web API.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen: the list shows every row at once.
@Config(qualifiers = "w411dp-h2000dp-port")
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
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(data.reviews.get("701:a201")));
        List<String> texts = StartRunner.shownTexts(screen);
        System.out.println("album page: " + texts);
        assertTrue(texts.contains(album.title));
        assertTrue(texts.contains(data.bands.get(album.bandId).name));
        assertTrue(texts.contains("Quay Song"));
        // The title bar above the list, the album's price from the stand-in's currencies, and a
        // collector's review.
        TextView title = root.findViewById(R.id.left_double_line_title);
        assertTrue(title.isShown());
        assertEquals(album.title, title.getText().toString());
        assertTrue(texts.contains(root.getString(R.string.collection_control_buy_text_fixed, "$7.00")));
        assertTrue(texts.contains(data.reviews.get("701:a201")));
    }
}
