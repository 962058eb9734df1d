/*
 * Cancels a subscription by id and completes through a returned promise.
 */
package app.subscription;

import com.mivevex.android.util.Promise;

public interface SubscriptionCanceller {

    Promise<Void> cancelSubscription(long subscriptionId);
}
