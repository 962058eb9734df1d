package com.mivevex.android.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // A tap on the link as a user makes it: down and up at the link's middle, in the text's real layout.
        TextView link = flow.findViewById(R.id.nyp_0_description);
        Spanned text = (Spanned) link.getText();
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        int mid = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
        Layout layout = link.getLayout();
        int line = layout.getLineForOffset(mid);
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(mid);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThanksForNothingActivity.class.getName(), intent.getComponent().getClassName());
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
