package app.messaging;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.collection.CollectionSyncTest;
import messaging.viewholder.BaseViewHolder;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Signed in, the Messages tab lists a band's direct message; it opens on its thread, a reply sent shows and is kept, and the band's answer comes in by polling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DirectMessageTest extends StandInTest {

    @Test
    public void directMessageOpensOnItsThreadAndTakesAReply() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        StandInData.Message message = data.messages.values().stream().filter(m -> m.messageClass.equals("d")).findFirst().get();
        RootActivity root = MessagesTest.openInbox(server);
        StartRunner.idleUntil(() -> MessagesTest.shown(root, R.id.message, message.text) != null);

        // The row opens the message's thread: the band's words and Lena's earlier reply.
        MessagesTest.shown(root, R.id.message, message.text).performClick();
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> MessagesTest.shownText(root, message.comments.get(1).text));
        System.out.println("direct message: " + StartRunner.shownTexts(root.getWindow().getDecorView()));
        StartRunner.idleUntil(() -> MessagesTest.shownText(root, message.text));

        // A reply sent shows in the thread and the stand-in keeps it.
        EditText field = (EditText) MessagesTest.shown(root, R.id.comment_field);
        field.setText("And Quay Song!");
        MessagesTest.shown(root, R.id.post_comment_button).performClick();
        StartRunner.idleUntil(() -> field.getText().length() == 0 && MessagesTest.shownText(root, "And Quay Song!"));
        assertEquals(3, message.comments.size());
        assertEquals(account.fanId, message.comments.get(2).fanId);

        // The open thread polls: the band's answer shows after the poll's delay, and no comment shows twice.
        StandInData.Comment answer = new StandInData.Comment();
        answer.id = data.nextCommentId++;
        answer.bandId = message.bandId;
        answer.text = "Quay Song it is.";
        answer.date = System.currentTimeMillis() / 1000;
        message.comments.add(answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StartRunner.idleUntil(() -> MessagesTest.shownText(root, answer.text));
        assertEquals(1, Collections.frequency(StartRunner.shownTexts(root.getWindow().getDecorView()), "Salt and Neon, please!"));

        // Delete, from the menu of a long press on the reply, deletes that reply even when the list
        // rebinds its row to Lena's earlier reply while the menu is open.
        View reply = MessagesTest.shown(root, R.id.message_text, "And Quay Song!");
        reply.performLongClick();
        RecyclerView list = (RecyclerView) reply.getParent().getParent();
        ((DirectMessageAdapter) list.getAdapter()).onBindViewHolder((BaseViewHolder) list.findContainingViewHolder(reply),
                list.findContainingViewHolder(MessagesTest.shown(root, R.id.message_text, "Salt and Neon, please!")).getAdapterPosition());
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        StartRunner.idleUntil(() -> message.comments.size() == 3 && !MessagesTest.shownText(root, "And Quay Song!"));
        assertEquals("Salt and Neon, please!", message.comments.get(1).text);
    }
}
