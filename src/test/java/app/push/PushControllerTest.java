package app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.push.MessagingService;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.network.Login;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.data.ContentTypeRegistry;
import app.sync.SyncController;
import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: push. A new token reaches the server while the newness poll is scheduled; a new
 * follower's notification shows and opens the follower's profile, a message's opens the Messages
 * tab, a new release's its album page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushControllerTest extends StandInTest {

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

        // A message from a band opens the feed on its Messages tab.
        Intent messages = tap(root, service, manager, "m2", "fm", "band_id", "102");
        // As on a device, the running activity pauses for the intent it started itself.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performPause");
        ((RootActivity) root).onNewIntent(messages);
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "push"));
        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> "Messages".contentEquals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));

        // A new release opens its album page (Lena does not own it: the preview).
        Intent release = tap(root, service, manager, "m3", "fr", "talrevia_type", "a", "talrevia_id", "202", "band_id", "102");
        assertEquals("talrevia_preview", release.getStringExtra(ContentTypeRegistry.dataTypeKey));
        assertEquals(202L, release.getLongExtra("talreviaID", 0));
    }

    /** Receives a push message of the type and taps its notification; answers what the app started. */
    private static Intent tap(Activity root, MessagingService service, NotificationManager manager, String id, String type, String... extras) {
        Bundle data = new Bundle();
        data.putString("google.message_id", id);
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", type);
        data.putString("gcm.n.body", type);
        data.putString("notification_type", type);
        for (int i = 0; i < extras.length; i += 2) {
            data.putString(extras[i], extras[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        StartRunner.idleUntil(() -> shadowOf(manager).getNotification(id.hashCode()) != null);
        ((RootActivity) root).onNewIntent(shadowOf(shadowOf(manager).getNotification(id.hashCode()).contentIntent).getSavedIntent());
        StartRunner.idleUntil(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
