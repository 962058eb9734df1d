package app.messaging;

import android.content.Intent;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.widget.FullscreenVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.collection.CollectionSyncTest;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: viewers. A band's message with a video: its play button opens the video full screen on its URL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MessageVideoTest extends StandInTest {

    @Test
    public void playOpensTheVideoFullScreen() {
        StandInData.Message message = server.getData().messages.values().iterator().next();
        RootActivity root = MessagesTest.openInbox(server);

        // The inbox row opens the band's messages, where the message shows its video.
        MessagesTest.shown(root, R.id.message).performClick();
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> MessagesTest.shown(root, R.id.play_button) != null);
        View play = MessagesTest.shown(root, R.id.play_button);
        assertTrue(play.getWidth() > 0 && play.getHeight() > 0);
        play.performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FullscreenVideoPlayer player = Robolectric.buildActivity(FullscreenVideoPlayer.class, intent).setup().get();
        assertTrue(player.videoView.isShown());
        assertEquals(server.getBaseUrl() + message.videoUrl, shadowOf(player.videoView).getVideoURIString());
    }
}
