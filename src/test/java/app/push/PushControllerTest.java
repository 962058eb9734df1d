package app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivevex.android.StartRunner;
import com.mivevex.android.push.MessagingService;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.network.Login;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sync.SyncController;
import app.user.FanSession;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: push. A new token reaches the server while the newness poll is scheduled, and a new
 * follower's notification shows and opens the follower's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {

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
    public void newTokenIsRegisteredAndAFollowerNotificationOpensTheProfile() {
        Activity root = StartRunner.launch();
        StandInData.Account account = server.getData().accounts.values().iterator().next();
        Login.getInstance().loginWithUsername(account.username, account.password, null, new Login.LoginCallback() {
            public void onSuccess() {
            }

            public void onError(Throwable throwable) {
            }
        });
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null && SyncController.getInstance().scheduledTask != null
                && SyncController.getInstance().syncRunning);

        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("token-23");
        StartRunner.idleUntil(() -> "token-23".equals(server.getData().pushTokens.get(account.fanId)));

        Bundle data = new Bundle();
        data.putString("google.message_id", "m1");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New follower");
        data.putString("gcm.n.body", "Mara Quinn is now following you");
        data.putString("notification_type", "ff");
        data.putString("fan_id", "701");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StartRunner.idleUntil(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New follower", shadowOf(shown).getContentTitle().toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ((RootActivity) root).onNewIntent(tap);
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(701L, profile.getLongExtra("fan_id", 0));
    }
}
