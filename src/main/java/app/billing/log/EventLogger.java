/*
 * Declares logging calls for event and product payloads, purchase flows, subscription checks and
 * price changes, some with a timestamp and flag or an integer code. Its two constants are computed
 * when the interface is initialized, so the first read of either runs computeDefaultCode and then
 * registerActions.
 */
package app.billing.log;

import billinginternal.Broadcasts;
import billinginternal.EventPayload;
import billinginternal.ProductPayload;
import billinginternal.PriceChange;
import billinginternal.EventType;
import billinginternal.PurchaseFlow;
import billinginternal.SubscriptionCheck;

public interface EventLogger {

    void logEventTimed(EventPayload payload, long timestamp, boolean flag);

    void logPurchaseFlow(PurchaseFlow purchaseFlow);

    void logProductTimed(ProductPayload payload, long timestamp, boolean flag);

    void logSubscriptionCheck(SubscriptionCheck subscriptionCheck);

    void logPriceChange(PriceChange priceChange);

    void logEvent(EventPayload payload);

    void logProductWithCode(ProductPayload payload, int code);

    void logProduct(ProductPayload payload);

    void logEventWithCode(EventPayload payload, int code);

    /**
     * Always 0; LogPayloads reads it only to force this interface's field initializers to run.
     */
    int defaultCode = computeDefaultCode();

    static int computeDefaultCode() {
        return 0;
    }

    boolean actionsRegistered = registerActions();

    // Maps the billing broadcast actions to their event types.
    static boolean registerActions() {
        // Each broadcast action name is paired with the EventType that follows it.
        Broadcasts.register("com.android.vending.billing.PURCHASES_UPDATED", EventType.PURCHASES_UPDATED_ACTION,
                "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED", EventType.LOCAL_PURCHASES_UPDATED_ACTION,
                "com.android.vending.billing.ALTERNATIVE_BILLING", EventType.ALTERNATIVE_BILLING_ACTION);
        // The return value only gives the constant a value; the registration call is what matters.
        return true;
    }
}
