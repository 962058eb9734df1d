package app.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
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

        // Its menu names the band, which the push doesn't carry: the loaded thread does.
        String unfollow = root.getString(R.string.unfollow_artist, server.getData().bands.get(101L).name);
        StartRunner.idleUntil(() -> unfollowTitle(root.getWindow().getDecorView()).equals(unfollow));
    }

    /** The title of the unfollow item in the menu of a toolbar that shows, or "". */
    private static String unfollowTitle(View view) {
        if (view instanceof Toolbar && view.isShown()) {
            MenuItem item = ((Toolbar) view).getMenu().findItem(R.id.unfollow);
            if (item != null) {
                return String.valueOf(item.getTitle());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String title = unfollowTitle(((ViewGroup) view).getChildAt(i));
                if (!title.isEmpty()) {
                    return title;
                }
            }
        }
        return "";
    }
}
