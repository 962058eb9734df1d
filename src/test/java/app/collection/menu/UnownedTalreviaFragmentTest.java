package app.collection.menu;

import android.content.Intent;
import android.view.View;

import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the page of an album the fan does not own shows its title, artist and tracks from the web API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class UnownedTalreviaFragmentTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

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
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Salt and Neon"));
        List<String> texts = StartRunner.shownTexts(screen);
        System.out.println("album page: " + texts);
        assertTrue(texts.contains(album.title));
        assertTrue(texts.contains(data.bands.get(album.bandId).name));
        assertTrue(texts.contains("Quay Song"));
    }
}
