package com.mivevex.android.nowplaying;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.player.PlayerService;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Observable;
import java.util.function.BooleanSupplier;

import app.collection.CollectionSyncTest;
import app.collection.menu.TalreviaMoreMenu;
import app.collection.state.CollectionSyncController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Now playing and the queue: an album of the collection plays, the "Playing" button opens its panel, the notification shows the track. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port", shadows = {NowPlayingTest.DeviceSession.class, NowPlayingTest.DeviceController.class})
public class NowPlayingTest extends StandInTest {

    /** The device's media sessions: a session's controller reads the metadata the session was given, as on a device. */
    @Implements(MediaSession.class)
    public static class DeviceSession extends ShadowMediaSession {
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            DeviceSession.metadata = metadata;
        }
    }

    @Implements(MediaController.class)
    public static class DeviceController extends ShadowMediaController {
        @Implementation
        protected MediaMetadata getMetadata() {
            return DeviceSession.metadata;
        }
    }

    @Test
    public void playingButtonShowsTheTrackAndTheQueueListsTheAlbum() {
        bindPlayerService();
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Harbour Lights"));
        CollectionSyncTest.click(decor, "Harbour Lights");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Salt and Neon"));
        // The art's play button plays the album and flies its art to the "Playing" button.
        View artOverlay = root.findViewById(R.id.talrevia_art_overlay);
        long t = SystemClock.uptimeMillis();
        artOverlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        artOverlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(root.findViewById(R.id.add_to_now_playing_animation_origin).isShown());
        stepUntil(() -> PlayerController.getInstance().getCurrentTrack() != null);
        CollectionSyncTest.click(decor, "Salt and Neon");
        // The album is playing: the dialog asks before its queue is cleared.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The stand-in's streams last a second and the waits below let the clock run, so the track
        // loops as soon as it plays: it stays the current one, as a whole track would.
        stepUntil(() -> PlayerController.getInstance().isPlaying() && PlayerController.getInstance().getCurrentTrack() != null
                && "Salt and Neon".equals(PlayerController.getInstance().getCurrentTrack().getTitle()));
        while (!PlayerController.getInstance().isLoopOne()) {
            PlayerController.getInstance().cycleLoopState();
        }
        root.findViewById(R.id.switcher_now_playing).performClick();
        // An owned track gets the seek buttons in place of shuffle and loop, never both sets.
        NowPlayingPlayerView player = root.findViewById(R.id.now_playing_container).findViewById(R.id.player_view);
        stepUntil(() -> StartRunner.shownTexts(decor).containsAll(Arrays.asList("2. Salt and Neon", "by The Paper Lanterns"))
                && player.seekForwardButton.isShown());
        assertFalse(player.shuffleButton.isShown() || player.loopButton.isShown());
        // The play/pause button itself is named for what a tap on it does.
        assertTrue(Arrays.asList("Play", "Pause", "Loading").contains(String.valueOf(player.playPauseButton.getContentDescription())));
        // The media session's metadata, with the album's art, and its notification.
        NotificationManager notifications = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        stepUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Salt and Neon".equals(n.extras.getString(Notification.EXTRA_TITLE)) && n.getLargeIcon() != null));

        // The track's more button opens its menu; made anew by the fragment manager from its saved
        // state, as on a rotation, the menu shows the same track.
        View more = root.findViewById(R.id.now_playing_container).findViewById(R.id.more_button);
        t = SystemClock.uptimeMillis();
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        FragmentManager fm = ((FragmentActivity) root).getSupportFragmentManager();
        stepUntil(() -> fm.getFragments().stream().anyMatch(f -> f instanceof TalreviaMoreMenu && f.getView() != null));
        TalreviaMoreMenu menu = (TalreviaMoreMenu) fm.getFragments().stream().filter(f -> f instanceof TalreviaMoreMenu).findFirst().get();
        Fragment.SavedState saved = fm.saveFragmentInstanceState(menu);
        menu.dismiss();
        TalreviaMoreMenu again = (TalreviaMoreMenu) fm.getFragmentFactory().instantiate(root.getClassLoader(), TalreviaMoreMenu.class.getName());
        again.setInitialSavedState(saved);
        again.show(fm, null);
        stepUntil(() -> again.getView() != null);
        assertEquals("Salt and Neon", ((TextView) again.getView().findViewById(R.id.more_talrevia_title)).getText().toString());
        again.dismiss();

        // Played on to its end, the album leaves the queue at its start, and the queue lists it.
        PlayerController.getInstance().resetLoopState();
        stepUntil(() -> PlayerController.getInstance().getCurrentTrack() == null);
        ((TabLayout) root.findViewById(R.id.now_playing_tabs)).getTabAt(1).view.performClick();
        View queue = root.findViewById(R.id.queue_recycler_view);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(queue).containsAll(Arrays.asList("Quay Song", "Salt and Neon")));

        // Back closes the panel first: the album page stays under it.
        root.onBackPressed();
        assertFalse(queue.isShown());
        assertTrue(StartRunner.shownTexts(decor).contains("Salt and Neon"));

        // Taken out of its window, as when its screen closes, the panel's controls leave the
        // player's notifier, so it no longer keeps them; put back, they join it again.
        Observable notifier = PlayerStateNotifier.getInstance().getObservable();
        int observers = notifier.countObservers();
        ViewGroup parent = (ViewGroup) player.getParent();
        int index = parent.indexOfChild(player);
        parent.removeView(player);
        assertEquals(observers - 1, notifier.countObservers());
        parent.addView(player, index);
        assertEquals(observers, notifier.countObservers());
    }

    /** The device binds the player service that the app starts; here the host hands its binder over. */
    static void bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(new Intent(app, PlayerService.class)));
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds: the stand-in's streams
     * last a second, so the screen is read while the track plays, before the album has run out.
     * With no task due, a millisecond passes, as on the device: the player's own thread waits for
     * the clock, which stands still here otherwise.
     */
    public static void stepUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + StartRunner.WAIT_LIMIT_MILLIS;
        while (!condition.getAsBoolean()) {
            assertTrue("the screen did not show it", System.currentTimeMillis() < end);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
        }
    }
}
