package com.mivevex.android.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.purchasing.model.Receipt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.collection.CollectionSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Merch checkout: the cassette (3 left), shipped to the saved address or one from the address form, its total with the shipping and the VAT of the saved card's country, the receipt; the order takes it off the stock; the tote bag ships within its own days. */
@RunWith(RobolectricTestRunner.class)
// Text measured as on a device: the whole order, its address and Pay fit on the screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class MerchCheckoutTest extends StandInTest {

    /** The address form that the host started: the user fills in its page; its result goes back to the host. */
    public static void enterAddress(Activity host, Map<String, String> fields) throws IOException {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ShippingAddressFormActivity form = Robolectric.buildActivity(ShippingAddressFormActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NewCardCheckoutTest.submit(form.addressFragment.webViewClient, form.addressFragment.webView, fields);
        StartRunner.idleUntil(form::isFinishing);
        shadowOf(host).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * Opens the cassette's page (3 left: the page warns of the stock; priced in its band's euros; its button buyNow), taps
     * Buy now and checks out at price: the order to pay, to the signed-in fan's saved address.
     */
    public static PurchaseFlowActivity checkOutCassette(Activity root, String buyNow, String price) {
        TellaTo.getInstance().openMerch(101, 701);
        CollectionSyncTest.deliver(root);
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).containsAll(Arrays.asList(buyNow, "Only 3 left")));
        root.findViewById(R.id.buy_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PurchaseFlowActivity flow = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup().get();
        View screen = flow.getWindow().getDecorView();
        // Converted to the fan's dollars at the stand-in's rates, the shipping too.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(
                "About $8.64 USD plus $4.32 shipping to United States. Set your location for an exact price."));

        ((EditText) flow.findViewById(R.id.price_edit)).setText(price);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CollectionSyncTest.click(screen, "Check out");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Pay with card"));
        return flow;
    }

    @Test
    public void cassetteShipsToTheSavedAddress() throws IOException {
        Activity root = CollectionSyncTest.signIn(server);
        // Her saved card is from the UK: the order is taxed at its VAT.
        server.getData().settingsOf(server.getData().signedIn().userId).card.put("country", "GB");
        PurchaseFlowActivity flow = checkOutCassette(root, "Buy now €8.00", "8");
        View decor = root.getWindow().getDecorView();
        View screen = flow.getWindow().getDecorView();
        List<String> order = StartRunner.shownTexts(screen);
        System.out.println("confirm order: " + order);
        assertTrue(order.containsAll(Arrays.asList("12 Quay Road", "Porto, Porto 4000-123", "Portugal")));
        assertEquals("€4.00 EUR", order.get(order.indexOf("Shipping") + 1));
        assertEquals("€2.40 EUR", order.get(order.indexOf("Tax") + 1));
        assertEquals("€14.40 EUR", order.get(order.indexOf("Total") + 1));

        // Another address, with a second line, from the address form: the order and the receipt ship to it.
        CollectionSyncTest.click(screen, "12 Quay Road");
        enterAddress(flow, Map.of("name", "Lena Wren", "street", "3 Mill Lane", "street_2", "Unit 5", "city", "Leeds",
                "zip", "LS1 4AP", "country_code", "GB"));
        NewCardCheckoutTest.awaitCard(screen, "Unit 5");

        CollectionSyncTest.click(screen, "Pay with card");
        StartRunner.idleUntil(() -> flow.currentFragment == flow.receiptFragment && flow.loadingDialog == null);
        List<String> receipt = StartRunner.shownTexts(screen);
        System.out.println("receipt: " + receipt);
        assertTrue(receipt.containsAll(Arrays.asList("Thank you", "Harbour Lights cassette", "Cassette",
                "Usually ships within 5 days.", "Lena Wren\n3 Mill Lane\nUnit 5\nLeeds, LS1 4AP\nUnited Kingdom")));
        // Without a postal code the country still takes a line of its own.
        assertEquals("Lena Wren\n3 Mill Lane\nDublin, \nIreland", Country.constructAddress(null, new Receipt.ShippingAddress(new JSONObject(
                Map.of("name", "Lena Wren", "street", "3 Mill Lane", "city", "Dublin", "country_name", "Ireland")))).toString());
        // The card paid the total of the order's page.
        assertEquals(14.40f, flow.receiptFragment.receipt.getTotal(), 0.001f);
        // The receipt shows the package's picture.
        assertTrue(flow.findViewById(R.id.merch_item_image).isShown());
        // The order took its cassette off the stock.
        TellaTo.getInstance().openMerch(101, 701);
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Only 2 left"));
        // The tote bag's page gives its own shipping estimate.
        TellaTo.getInstance().openMerch(101, 702);
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).stream().anyMatch(t -> t.startsWith("Ships within")));
        assertTrue(StartRunner.shownTexts(decor).contains("Ships within 7 days."));

        // Its return policy, open on a buy screen that is made anew (as on a restore), loads again.
        root.findViewById(R.id.buy_button).performClick();
        PurchaseFlowActivity again = Robolectric.buildActivity(PurchaseFlowActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        StartRunner.idleUntil(() -> again.findViewById(R.id.return_policy) != null && again.findViewById(R.id.return_policy).isShown());
        again.findViewById(R.id.return_policy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WebView policy = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        assertTrue(shadowOf(policy).getLastLoadedUrl().endsWith("returns/101"));
    }
}
