package com.mivevex.android.nowplaying;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.player.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.collection.CollectionSyncTest;
import app.collection.state.CollectionSyncController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing the queue: an up-next row drawn by its handle over the one above swaps with it, and a row
 * swiped aside is removed by its Remove button, in the player's queue too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class QueueEditTest extends StandInTest {

    @Test
    public void draggingAnUpNextRowByItsHandleMovesTheTrackAndSwipingOneRemovesIt() {
        // Lena's collection (Quay Song, Salt and Neon, Night Ferry) is shuffled from its tab,
        // paused as soon as it starts (the stand-in's streams last a second).
        NowPlayingTest.bindPlayerService();
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Night Ferry"));
        root.findViewById(R.id.shuffle).performClick();
        NowPlayingTest.stepUntil(() -> PlayerController.getInstance().isPlaying());
        root.findViewById(R.id.player_play_pause).performClick();
        root.findViewById(R.id.switcher_now_playing).performClick();
        ((TabLayout) root.findViewById(R.id.now_playing_tabs)).getTabAt(1).view.performClick();
        StartRunner.idleUntil(() -> root.findViewById(R.id.queue_recycler_view) != null);
        RecyclerView queue = root.findViewById(R.id.queue_recycler_view);
        List<String> order = QueueModesTest.queueTitles();
        StartRunner.idleUntil(() -> shownRows(queue).equals(order.subList(1, 3)));

        // The last row's handle is held and drawn up over the row above it, then let go.
        View last = row(queue, order.get(2));
        View handle = last.findViewById(R.id.drag_drop_handle);
        float x = last.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = last.getTop() + last.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(queue, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(queue, down, MotionEvent.ACTION_MOVE, x, y - step * last.getHeight() / 5f);
        }
        touch(queue, down, MotionEvent.ACTION_UP, x, y - 2 * last.getHeight());

        List<String> moved = List.of(order.get(0), order.get(2), order.get(1));
        assertEquals(moved, QueueModesTest.queueTitles());
        StartRunner.idleUntil(() -> shownRows(queue).equals(moved.subList(1, 3)));

        // The row now last is swiped to the left, which shows its Remove button; a tap on it
        // takes the track out of the queue.
        View swiped = row(queue, order.get(1));
        float rowY = swiped.getTop() + swiped.getHeight() / 2f;
        float rowX = swiped.getWidth() / 2f;
        down = SystemClock.uptimeMillis();
        touch(queue, down, MotionEvent.ACTION_DOWN, rowX, rowY);
        touch(queue, down, MotionEvent.ACTION_MOVE, rowX - 40, rowY);
        touch(queue, down, MotionEvent.ACTION_UP, rowX - 40, rowY);
        View remove = swiped.findViewById(R.id.right);
        assertTrue(remove.isShown());
        remove.performClick();
        // A second tap while the row goes away removes nothing more.
        remove.performClick();
        assertEquals(List.of(order.get(0), order.get(2)), QueueModesTest.queueTitles());
        StartRunner.idleUntil(() -> shownRows(queue).equals(List.of(order.get(2))));
    }

    /** The titles of the queue's up-next rows, top to bottom. */
    static List<String> shownRows(RecyclerView queue) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < queue.getChildCount(); i++) {
            if (movable(queue.getChildAt(i))) {
                rows.add(queue.getChildAt(i));
            }
        }
        rows.sort(Comparator.comparingInt(View::getTop));
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            titles.add(StartRunner.shownTexts(row.findViewById(R.id.queue_track_name)).get(0));
        }
        return titles;
    }

    /** An up-next row: its handle shows (played rows hide theirs). */
    static boolean movable(View row) {
        View handle = row.findViewById(R.id.drag_drop_handle);
        return handle != null && handle.isShown();
    }

    static View row(RecyclerView queue, String title) {
        for (int i = 0; i < queue.getChildCount(); i++) {
            View child = queue.getChildAt(i);
            if (movable(child) && StartRunner.shownTexts(child).contains(title)) {
                return child;
            }
        }
        throw new AssertionError(title + " has no row");
    }

    /** One touch event on the list, then the frames that it asks for. */
    static void touch(RecyclerView list, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
