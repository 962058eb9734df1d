package com.mivevex.android.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.sync.SyncController;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;

/**
 * Bootstrap banners: the start's banner shows as a dialog; once dismissed it stays away, and a new
 * banner that the newness poll brings shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportControllerTest extends StandInTest {

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dismissedBannerStaysAwayAndAPolledOneShows() {
        StandInData data = server.getData();
        Activity root = StartRunner.launch();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(data.banners.get(0).text, message(welcome));
        welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        StandInData.Banner tour = new StandInData.Banner();
        tour.name = "standin_tour";
        tour.text = "Take the tour";
        tour.targetUrl = "http://localhost/tour";
        tour.dismissible = true;
        data.banners.add(tour);
        SyncController.getInstance().new ScheduledSyncTask().run();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != welcome);

        assertEquals(tour.text, message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
