package app.wellelia;

import android.content.Intent;
import android.os.Looper;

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

/** Job 16, the read side: another fan's public playlist shows its title and tracks. */
@RunWith(RobolectricTestRunner.class)
// A tall screen: the list shows every row with its art at once.
@Config(qualifiers = "w411dp-h2000dp-port")
public class WelleLiaFragmentTest extends StandInTest {

    @Test
    public void publicPlaylistShowsTitleAndTracks() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Playlist playlist = data.playlists.values().iterator().next();

        TellaTo.getInstance().openWelleLia(playlist.id);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(playlist.title));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        for (long trackId : playlist.trackIds) {
            assertTrue(data.tracks.get(trackId).title + " in " + shown, shown.contains(data.tracks.get(trackId).title));
        }
    }
}
