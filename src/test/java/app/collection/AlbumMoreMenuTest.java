package app.collection;

import android.app.Activity;
import android.view.View;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.api.StandInData;

/** An owned album's page: its More opens the album's sheet, whose Go to artist opens the artist's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class AlbumMoreMenuTest extends StandInTest {

    @Test
    public void moreSheetGoesToTheArtist() {
        Activity root = DownloadsTest.openHarbourLights(server);
        StandInData.Band band = server.getData().bands.values().stream()
                .filter(b -> b.name.equals("The Paper Lanterns")).findFirst().get();
        View decor = root.getWindow().getDecorView();

        // More, beside Download and Queue under the player, and the sheet's rows go by their words.
        CollectionSyncTest.click(decor, "More");
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        CollectionSyncTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go to artist");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains(band.location));
    }
}
