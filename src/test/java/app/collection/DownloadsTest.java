package app.collection;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.Config;

import app.collection.state.CollectionSyncController;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.tellato.player.PlaybackTest;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import standin.api.StandInData;
import standin.api.StandInServer;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Downloads: an owned album kept on the device from its page, listed under Downloads, removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DownloadsTest extends StandInTest {

    /** The device joins a network of the type (Robolectric's own is mobile data), as it tells the apps. */
    static void joinNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartRunner.idleUntil(() -> true);
    }

    /** Signs in, opens the collection tab and the owned album Harbour Lights from it. */
    public static Activity openHarbourLights(StandInServer server) {
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Harbour Lights"));
        CollectionSyncTest.click(decor, "Harbour Lights");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Quay Song"));
        return root;
    }

    /** The art's play button of the album page shown plays the album. */
    public static void playFromArt(Activity root) {
        View artOverlay = root.findViewById(R.id.talrevia_art_overlay);
        long t = SystemClock.uptimeMillis();
        artOverlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        artOverlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void downloadAnOwnedAlbumListItAndRemoveIt() {
        Activity root = openHarbourLights(server);
        joinNetwork(ConnectivityManager.TYPE_WIFI);
        View decor = root.getWindow().getDecorView();
        CollectionSyncTest.click(decor, "Download");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Downloaded"));

        // Offline (no network, no stream served) the album plays from the device, on to its second track.
        Map<Long, StandInData.Track> tracks = new HashMap<>(server.getData().tracks);
        synchronized (server.getData()) {
            server.getData().tracks.clear();
        }
        shadowOf((ConnectivityManager) root.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        root.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PlaybackTest.connectPlayerService();
        playFromArt(root);
        PlayerController player = PlayerController.getInstance();
        NowPlayingTest.stepUntil(() -> player.getCurrentTrack() != null && player.getCurrentTrack().getTrackID() == 302
                && player.getState() == PlayerTrackFactory.PlayerState.PLAYING);
        synchronized (server.getData()) {
            server.getData().tracks.putAll(tracks);
        }
        joinNetwork(ConnectivityManager.TYPE_WIFI);

        // Listed under Downloads.
        root.onBackPressed();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Downloads"));
        CollectionSyncTest.click(decor, "Downloads");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("The Paper Lanterns"));

        // Settings tell the storage it takes.
        root.findViewById(R.id.action_settings).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        assertEquals("31.3 KB used by 1 item", fragment.findPreference("downloadsStorage").getSummary().toString());
        settings.finish();

        // Removed from its page: Downloads is empty again.
        CollectionSyncTest.click(decor, "Harbour Lights");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Downloaded"));
        CollectionSyncTest.click(decor, "Downloaded");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Download"));
        root.onBackPressed();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains(root.getString(R.string.empty_downloads)));
    }
}
