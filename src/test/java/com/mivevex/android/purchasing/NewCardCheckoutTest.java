package com.mivevex.android.purchasing;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.shared.util.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.collection.CollectionSyncTest;
import standin.api.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase with a new card: the card form, the processor's token, the order; its declining test card declines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class NewCardCheckoutTest extends StandInTest {

    /**
     * Change card, then the card form as its web view would run it: the user fills in the form
     * page, the page goes on to the address that the form's client reads; the form's result goes
     * back to the purchase flow.
     */
    private static void enterCard(PurchaseFlowActivity flow, String number) throws IOException {
        View screen = flow.getWindow().getDecorView();
        CollectionSyncTest.click(screen, "Card ending in");
        shadowOf(Looper.getMainLooper()).idle();
        CollectionSyncTest.click(screen, "Change card");
        ShadowActivity.IntentForResult started = shadowOf(flow).getNextStartedActivityForResult();
        CreditCardFormActivity form = Robolectric.buildActivity(CreditCardFormActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CreditCardFormFragment card = form.cardFormFragment;
        submit(card.webViewClient, card.webView, Map.of("full_name", "Lena Wren",
                "number", number, "month", "4", "year", "2031", "cvv", "123", "billing_country", "US"));
        ShadowActivity shadowForm = shadowOf(form);
        assertTrue(form.isFinishing());
        // The host hands the form's result to the flow, under the request code the flow started it with.
        flow.onActivityResult(started.requestCode,
                shadowForm.getResultCode(), shadowForm.getResultIntent());
    }

    /** Submits the fields on the form page that the web view loaded, and goes on to the address its answer refreshes to. */
    static void submit(WebViewClient client, WebView view, Map<String, String> fields) throws IOException {
        String page = post(shadowOf(view).getLastLoadedUrl(), null);
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        String filled = post(server.getBaseUrl() + action.group(1).substring(1), fields);
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(filled);
        assertTrue(filled, next.find());
        Uri uri = Uri.parse(next.group(1).replace("&amp;", "&"));
        client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The card's row shows, and the order's regroup for it has answered (a late answer would swap the
     * confirm-order step back over the receipt); then the buyer pays. */
    public static void awaitCard(View screen, String row) {
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(row));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long regroup = pool.getTaskCount();
        StartRunner.idleUntil(() -> pool.getCompletedTaskCount() >= regroup);
    }

    /** A GET, or a form POST of the fields; the page's text. */
    static String post(String url, Map<String, String> fields) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (fields != null) {
            StringBuilder body = new StringBuilder();
            fields.forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(k).append('=')
                    .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in, buys Low Tide Radio at its minimum, and checks out: the confirm order page. */
    static PurchaseFlowActivity openConfirmOrder(StandInServer server) {
        PurchaseFlowActivity flow = CheckoutTest.openBuyScreen(server);
        View screen = flow.getWindow().getDecorView();
        ((EditText) flow.findViewById(R.id.price_edit)).setText("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CollectionSyncTest.click(screen, "Check out");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Pay with card"));
        return flow;
    }

    @Test
    public void declinedCardDeclinesAndANewCardPays() throws IOException {
        PurchaseFlowActivity flow = openConfirmOrder(server);
        View screen = flow.getWindow().getDecorView();
        enterCard(flow, "4000 0000 0000 0002");
        awaitCard(screen, "Card ending in 0002");
        CollectionSyncTest.click(screen, "Pay with card");
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartRunner.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Your card was declined. Please re-enter your card details or enter a different card."));
        ShadowDialog.getLatestDialog().dismiss();

        enterCard(flow, "4111 1111 1111 1111");
        awaitCard(screen, "Card ending in 1111");
        CollectionSyncTest.click(screen, "Pay with card");
        StartRunner.idleUntil(() -> flow.currentFragment == flow.receiptFragment && flow.loadingDialog == null);
        assertTrue(StartRunner.shownTexts(screen).containsAll(Arrays.asList("Thank you", "Low Tide Radio")));
        assertTrue(server.getData().fans.get(711L).collection.contains(202L));
    }
}
