package com.mivevex.android.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

import app.collection.CollectionSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free download: from an album page, a name-your-price track's buy screen at 0, its pane's link, the download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FreeDownloadTest extends StandInTest {

    @Test
    public void zeroPriceTrackDownloadsFree() throws Exception {
        Activity root = CollectionSyncTest.signIn(server);
        TellaTo.getInstance().newTalreviaPreview("a", 202, 102).launch();
        CollectionSyncTest.deliver(root);
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Static Bloom"));
        root.findViewById(R.id.buy_track_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PurchaseFlowActivity flow = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup().get();
        View screen = flow.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Sold by Okra Static"));

        // At 0 the zero pane, with its text, takes the place of the price's conversion; its link goes on to the download.
        assertTrue(!flow.findViewById(R.id.nyp_0_description).isShown());
        ((EditText) flow.findViewById(R.id.price_edit)).setText("0");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("price 0: " + StartRunner.shownTexts(screen));
        assertTrue(flow.findViewById(R.id.nyp_0_description).isShown() && !flow.findViewById(R.id.nyp_0_toHide).isShown());
        Spanned text = (Spanned) flow.priceEntryFragment.nypDescription.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(flow.priceEntryFragment.nypDescription);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ThanksForNothingActivity thanks = Robolectric.buildActivity(ThanksForNothingActivity.class, intent).setup().get();
        StartRunner.idleUntil(() -> thanks.downloadButton.isShown());
        System.out.println("free download: " + StartRunner.shownTexts(thanks.getWindow().getDecorView()));
        assertTrue(server.getData().freeDownloads.contains("t303"));
        assertTrue(server.getData().fans.get(711L).collection.contains(303L));

        thanks.downloadButton.performClick();
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }
}
