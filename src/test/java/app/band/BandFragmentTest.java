package app.band;

import android.content.Intent;
import android.view.View;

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

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the artist page shows the band's name and its discography from the web API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class BandFragmentTest extends StandInTest {

    @Test
    public void artistPageShowsNameAndDiscography() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData.Band band = server.getData().bands.get(102L);
        StandInData.Album album = server.getData().albums.get(202L);

        TellaTo.getInstance().openBand(band.id);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);

        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(album.title));
        List<String> texts = StartRunner.shownTexts(screen);
        System.out.println("artist page: " + texts);
        assertTrue(texts.contains(band.name));
    }
}
