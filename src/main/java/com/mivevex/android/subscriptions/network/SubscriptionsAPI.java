package com.mivevex.android.subscriptions.network;

import com.mivevex.android.util.Promise;

/**
 * Subscription operations whose results arrive asynchronously as promises.
 */
public interface SubscriptionsAPI {

    /**
     * Cancel subscription.
     *
     * @param subscriptionId id of the subscription to cancel
     * @return Promise
     */
    public Promise<Void> cancelSubscription(long subscriptionId);
}
