package com.mivevex.android.purchasing;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.collection.CollectionSyncTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase with PayPal: chosen on the change-payment sheet, PayPal's page, its Pay, back to the app's receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class PaypalCheckoutTest extends StandInTest {

    @Test
    public void paypalPaysTheCart() throws IOException {
        PurchaseFlowActivity flow = NewCardCheckoutTest.openConfirmOrder(server);
        View screen = flow.getWindow().getDecorView();
        // The change-payment sheet shows over the order only once the card row is tapped.
        View sheet = flow.findViewById(R.id.background);
        assertFalse(sheet.isShown());
        CollectionSyncTest.click(screen, "Card ending in");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isShown() && flow.findViewById(R.id.paypal_block).getHeight() >= 48);
        CollectionSyncTest.click(screen, "PayPal");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Pay with PayPal"));
        CollectionSyncTest.click(screen, "Pay with PayPal");
        StartRunner.idleUntil(() -> flow.payPalFragment != null && flow.payPalFragment.webView != null
                && shadowOf(flow.payPalFragment.webView).getLastLoadedUrl() != null);

        // PayPal's page as its web view would run it: the user pays, the page goes on to the site's page of the cart.
        WebView web = flow.payPalFragment.webView;
        Matcher pay = Pattern.compile("action=\"([^\"]+)\"").matcher(NewCardCheckoutTest.post(shadowOf(web).getLastLoadedUrl(), null));
        assertTrue(pay.find());
        String paid = NewCardCheckoutTest.post(server.getBaseUrl() + pay.group(1).substring(1).replace("&amp;", "&"), Map.of());
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(paid);
        assertTrue(paid, next.find());
        flow.payPalFragment.new PaypalWebViewClient().shouldOverrideUrlLoading(web, next.group(1).replace("&amp;", "&"));

        StartRunner.idleUntil(() -> flow.currentFragment == flow.receiptFragment && flow.loadingDialog == null);
        assertTrue(StartRunner.shownTexts(screen).containsAll(Arrays.asList("Thank you", "Low Tide Radio")));
        assertTrue(server.getData().fans.get(711L).collection.contains(202L));
    }
}
