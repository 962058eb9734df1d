package app.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.push.MessagingService;
import com.mivevex.android.root.RootActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.collection.CollectionSyncTest;
import standin.api.StandInData;

import static org.robolectric.Shadows.shadowOf;

/** A direct message's push notification, tapped, opens the message's thread on the feed tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DirectMessagePushTest extends StandInTest {

    @Test
    public void pushOfADirectMessageOpensItsThread() {
        StandInData.Message message = server.getData().messages.get(1202L);
        RootActivity root = (RootActivity) CollectionSyncTest.signIn(server);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Bundle data = new Bundle();
        data.putString("google.message_id", "d1");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "The Paper Lanterns");
        data.putString("gcm.n.body", message.text);
        data.putString("notification_type", "fm");
        data.putString("message_data", "{\"message_class\": \"d\", \"message_token\": \"1:d:1202\", \"band_id\": 101}");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        StartRunner.idleUntil(() -> shadowOf(manager).getNotification("d1".hashCode()) != null);

        // The tap switches to the feed, then opens the message's thread.
        root.onNewIntent(shadowOf(shadowOf(manager).getNotification("d1".hashCode()).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> MessagesTest.shownText(root, message.comments.get(1).text));
    }
}
