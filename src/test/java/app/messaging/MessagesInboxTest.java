package app.messaging;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An unread message shows its dot in the inbox; removing it from the inbox takes its row out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MessagesInboxTest extends StandInTest {

    @Test
    public void removedMessageLeavesTheInbox() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        StandInData.Message message = data.messages.values().iterator().next();
        RootActivity root = MessagesTest.openInbox(server);
        assertEquals(View.VISIBLE, MessagesTest.shown(root, R.id.new_activity_indicator).getVisibility());

        MessagesTest.shown(root, R.id.delete_button).performClick();
        StartRunner.idleUntil(() -> MessagesTest.shown(root, R.id.message, message.text) == null);
        assertTrue(message.dismissed.containsKey(account.fanId));
    }
}
