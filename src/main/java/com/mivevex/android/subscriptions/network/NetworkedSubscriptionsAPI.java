/*
 * Cancels a subscription over the network. The id is sent as subscription_id to the
 * cancel_subscription endpoint under API_PATH through the root API, and the request's outcome is
 * relayed into a Promise<Void> that goes back to the caller.
 */
package com.mivevex.android.subscriptions.network;

import com.mivevex.android.network.API;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkedSubscriptionsAPI implements SubscriptionsAPI {
    public static final String API_PATH = "/api/artistsub/3/";
    private final API mApi;


    public NetworkedSubscriptionsAPI() {
        mApi = Apis.root();
    }

    /**
     * Returns at once with a promise that is not yet settled. The response body is dropped and the
     * promise resolves with null, while a failure passes its message and cause through unchanged.
     */
    public Promise<Void> cancelSubscription(long subscriptionId) {
        final Promise<Void> result = new Promise<Void>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("subscription_id", subscriptionId);
        mApi.makeStandardRequest(
                API_PATH + "cancel_subscription",
                true,
                params
            ).addSuccessListener(new Promise.SuccessListener<JSONObject>() {

                @Override
                public void onSuccess(JSONObject data) {
                    result.resolve(null);
                }
            }).addFailureListener(new Promise.FailureListener(){
                @Override
                public void onFailure(String message, Throwable err) {
                    result.fail(message, err);
                }
            });
        return result;
    }
}
