package app.messaging;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.collection.CollectionSyncTest;
import app.messaging.view.MessageViewHolder;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in, the feed's Messages tab lists a band's message; it opens with its comments, a comment posted shows and the fan can delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MessagesTest extends StandInTest {

    @Test
    public void messageOpensWithItsCommentsAndTakesANewOne() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        StandInData.Message message = data.messages.values().iterator().next();
        RootActivity root = openInbox(server);
        System.out.println("inbox: " + StartRunner.shownTexts(shown(root, R.id.message)));
        assertTrue(StartRunner.shownTexts(shown(root, R.id.message)).contains(message.text));

        // The row opens the band's messages, whose comment footer opens the message.
        shown(root, R.id.message).performClick();
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> shown(root, R.id.comment_footer_container) != null);
        // A touch on "write a comment" that the list takes over for a scroll leaves the footer unpressed.
        View write = shown(root, R.id.write_a_comment);
        write.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        write.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertFalse(shown(root, R.id.comment_footer_container).isPressed());
        shown(root, R.id.comment_footer_container).performClick();
        CollectionSyncTest.deliver(root);
        String comment = message.comments.get(0).text;
        StartRunner.idleUntil(() -> shownText(root, comment));
        System.out.println("message: " + StartRunner.shownTexts(root.getWindow().getDecorView()));

        // Blank text can't be posted; a posted comment shows and leaves the field empty.
        EditText field = (EditText) shown(root, R.id.comment_field);
        field.setText("  ");
        assertFalse(shown(root, R.id.post_comment_button).isEnabled());
        field.setText("See you at the quay");
        shown(root, R.id.post_comment_button).performClick();
        StartRunner.idleUntil(() -> field.getText().length() == 0 && shownText(root, "See you at the quay")
                && message.comments.size() > 1);
        assertEquals(account.fanId, message.comments.get(1).fanId);

        // What the message screen showed went back as read: the message and Mara's comment.
        StartRunner.idleUntil(() -> message.comments.get(0).seenBy.contains(account.fanId));
        assertTrue(message.seen.containsKey(account.fanId));

        // A long press on the fan's own comment offers to delete it, which takes it off the message,
        // even when the list rebinds its row to Mara's comment while the menu is open.
        View own = shown(root, R.id.container, "See you at the quay");
        own.performLongClick();
        RecyclerView list = (RecyclerView) own.getParent();
        ((MessageDetailAdapter) list.getAdapter()).onBindViewHolder((MessageViewHolder) list.getChildViewHolder(own),
                list.getChildAdapterPosition(shown(root, R.id.container, comment)));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Delete comment", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        StartRunner.idleUntil(() -> message.comments.size() == 1 && !shownText(root, "See you at the quay"));
        assertEquals(comment, message.comments.get(0).text);
    }

    /** Starts the app, signs Lena in and selects the feed's Messages tab, once it lists a row. */
    static RootActivity openInbox(StandInServer server) {
        RootActivity root = (RootActivity) CollectionSyncTest.signIn(server);
        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        StartRunner.idleUntil(() -> shown(root, R.id.message) != null);
        return root;
    }

    static boolean shownText(Activity activity, String text) {
        return StartRunner.shownTexts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The first view with the id that shows on the activity's screen, or null. */
    static View shown(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id, "");
    }

    /** The first view with the id that shows the text, or null. */
    static View shown(Activity activity, int id, String text) {
        return find(activity.getWindow().getDecorView(), id, text);
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id && StartRunner.shownTexts(view).toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
