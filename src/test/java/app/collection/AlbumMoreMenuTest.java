package app.collection;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.collection.menu.QueueOnboardingDialog;
import standin.api.StandInData;

import static org.robolectric.Shadows.shadowOf;

/**
 * An owned album's page: a second after it opens, the queue's tooltip shows over it, and a tap off the tooltip
 * closes it; its More opens the album's sheet, whose Go to artist opens the artist's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class AlbumMoreMenuTest extends StandInTest {

    @Test
    public void moreSheetGoesToTheArtist() {
        Activity root = DownloadsTest.openHarbourLights(server);
        StandInData.Band band = server.getData().bands.values().stream()
                .filter(b -> b.name.equals("The Paper Lanterns")).findFirst().get();
        View decor = root.getWindow().getDecorView();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        QueueOnboardingDialog tip = (QueueOnboardingDialog) ShadowDialog.getLatestDialog();
        View tipWindow = tip.getWindow().getDecorView();
        tipWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 600, 0));
        tipWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 600, 0));
        StartRunner.idleUntil(() -> !tip.isShowing());

        // More, beside Download and Queue under the player, and the sheet's rows go by their words.
        CollectionSyncTest.click(decor, "More");
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        CollectionSyncTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go to artist");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains(band.location));
    }
}
