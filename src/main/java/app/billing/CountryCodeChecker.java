package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.mivevex.shared.util.BCLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Asks the store's billing client once per start for the storefront country, and tells the buy
 * buttons which way to sell there: in the app's own checkout, or by a link out to the web page.
 * Until the store has named a storefront (or when it never does), neither check passes, and the
 * callers keep the in-app checkout.
 */
public class CountryCodeChecker {

    private static final BCLog LOG = BCLog.DATA_LOG;

    /**
     * Storefronts where digital items are sold on the web page, reached by a link out, rather than
     * in the app's own checkout.
     */
    private static final Set<String> WEB_PURCHASE_COUNTRIES = new HashSet<>(Arrays.asList("US"));

    /**
     * The storefront country as the store gave it (upper case), or null while unknown.
     */
    private static volatile String sCountryCode;

    /**
     * Describes the last failed answer from the store, for the admin screen. Null when none.
     */
    private static volatile String sLastError;

    private static BillingClient sBillingClient;

    /**
     * Connects to the store and asks for the storefront country. Safe to call more than once; a
     * connection already open is reused. The answer arrives later, on the billing client's thread.
     */
    public static synchronized void initBillingClient(Context context) {
        if (sBillingClient == null) {
            sBillingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                            // Nothing is bought through the store; all sales go through the checkout.
                            LOG.warn("Unexpected store purchase update:", result.getResponseCode());
                        }
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        if (sBillingClient.isReady()) {
            fetchCountryCode();
            return;
        }
        sBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    fetchCountryCode();
                } else {
                    sLastError = "setup " + result.getResponseCode() + " " + result.getDebugMessage();
                    LOG.warn("Billing setup failed:", sLastError);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The country already received stays valid; an unanswered one stays unknown.
                LOG.info("Billing service disconnected");
            }
        });
    }

    private static void fetchCountryCode() {
        sBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && config != null && config.getCountryCode() != null
                                && !config.getCountryCode().isEmpty()) {
                            sCountryCode = config.getCountryCode().toUpperCase(Locale.US);
                            sLastError = null;
                            LOG.info("Storefront country:", sCountryCode);
                        } else {
                            sLastError = "config " + result.getResponseCode() + " " + result.getDebugMessage();
                            LOG.warn("Billing config failed:", sLastError);
                        }
                    }
                });
    }

    /**
     * True when the storefront is known and is one where digital items are sold on the web, so the
     * buy buttons may link out. False while the storefront is unknown.
     */
    public static boolean isPurchaseAllowed() {
        String country = sCountryCode;
        return country != null && WEB_PURCHASE_COUNTRIES.contains(country);
    }

    /**
     * True when the storefront is known and the app's own checkout may sell there. False while the
     * storefront is unknown.
     */
    public static boolean checkCountryAllowed() {
        String country = sCountryCode;
        return country != null && !WEB_PURCHASE_COUNTRIES.contains(country);
    }

    /**
     * One line for the admin screen: the storefront country and what it allows, or why it is
     * unknown.
     */
    public static String getCountryStatus() {
        String country = sCountryCode;
        if (country == null) {
            String error = sLastError;
            return error == null ? "unknown" : "unknown (" + error + ")";
        }
        return country + (isPurchaseAllowed() ? " (web purchase)" : " (in-app checkout)");
    }
}
