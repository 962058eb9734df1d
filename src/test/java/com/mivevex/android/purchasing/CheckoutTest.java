package com.mivevex.android.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.collection.CollectionSyncTest;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase: from an album page's buy button, a price, the saved card, to the receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CheckoutTest extends StandInTest {

    /** Signs in, opens Low Tide Radio and taps its buy button: the purchase flow's price screen. */
    static PurchaseFlowActivity openBuyScreen(StandInServer server) {
        Activity root = CollectionSyncTest.signIn(server);
        TellaTo.getInstance().newTalreviaPreview("a", 202, 102).launch();
        CollectionSyncTest.deliver(root);
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Buy now $5 or more"));
        root.findViewById(R.id.buy_now_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PurchaseFlowActivity flow = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup().get();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(flow.getWindow().getDecorView()).contains("Sold by Okra Static"));
        return flow;
    }

    @Test
    public void savedCardPurchaseReachesTheReceipt() {
        PurchaseFlowActivity flow = openBuyScreen(server);
        View screen = flow.getWindow().getDecorView();
        // Signed in, with no label to follow, the buy screen asks nothing about news.
        assertFalse(flow.findViewById(R.id.notify_me).isShown());

        // Under the album's minimum the button gives way to the rule; over it, on to the order.
        EditText price = flow.findViewById(R.id.price_edit);
        price.setText("4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StartRunner.shownTexts(screen).contains("Please enter $5 or more"));
        // Pasted digits past the dollar's two decimals are refused.
        price.setText("6.5");
        price.append("55");
        assertEquals("6.5", price.getText().toString());
        price.setText("6");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CollectionSyncTest.click(screen, "Check out");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Pay with card"));
        List<String> order = StartRunner.shownTexts(screen);
        System.out.println("confirm order: " + order);
        assertTrue(order.containsAll(Arrays.asList("Card ending in 4242", "Additional contribution", "$1.00 USD", "$6.00 USD")));

        CollectionSyncTest.click(screen, "Pay with card");
        StartRunner.idleUntil(() -> flow.currentFragment == flow.receiptFragment && flow.loadingDialog == null);
        List<String> receipt = StartRunner.shownTexts(screen);
        System.out.println("receipt: " + receipt);
        assertTrue(receipt.containsAll(Arrays.asList("Thank you", "We sent a receipt to lena@example.com.", "Low Tide Radio")));
        assertTrue(server.getData().fans.get(711L).collection.contains(202L));

        // The receipt's link goes on to the collection.
        CollectionSyncTest.click(screen, "View your collection");
        assertTrue(flow.isFinishing());

        // The trader sheet, open on a buy screen that is made anew (as on a restore), shows again.
        PurchaseFlowActivity again = Robolectric.buildActivity(PurchaseFlowActivity.class, flow.getIntent()).setup().get();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(again.getWindow().getDecorView()).contains("Sold by Okra Static"));
        again.findViewById(R.id.sold_by).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartRunner.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Okra Static"));
    }
}
