package app.collection;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A download's rules: mobile data asks first; a stream that fails marks the download failed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DownloadRulesTest extends StandInTest {

    @Test
    public void mobileDataAsksFirstAndAFailingStreamFailsTheDownload() {
        // The stand-in's track URLs name a path it doesn't serve: every stream answers 404.
        server.getData().baseUrl += "gone/";
        Activity root = DownloadsTest.openHarbourLights(server);
        View decor = root.getWindow().getDecorView();

        // On mobile data (the host's network) the download waits for the user's word.
        Dialog before = ShadowDialog.getLatestDialog();
        CollectionSyncTest.click(decor, "Download");
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading over mobile data is turned off. This download is 31.3 KB.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Every try of the stream fails (four, a second more apart each): the button tells it.
        long end = System.currentTimeMillis() + StartRunner.WAIT_LIMIT_MILLIS;
        while (!StartRunner.shownTexts(decor).contains("Download failed") && System.currentTimeMillis() < end) {
            StartRunner.idleUntil(() -> true);
        }
        assertTrue(StartRunner.shownTexts(decor).contains("Download failed"));

        // Tapped once the tries have stopped, it offers a retry or to take the download away.
        AlertDialog failed = null;
        end = System.currentTimeMillis() + StartRunner.WAIT_LIMIT_MILLIS;
        while (failed == null || !failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Retry download")
                && System.currentTimeMillis() < end) {
            if (failed != null) {
                failed.dismiss();
                StartRunner.idleUntil(() -> true);
            }
            CollectionSyncTest.click(decor, "Download failed");
            failed = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertEquals("Retry download", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Download"));
    }
}
