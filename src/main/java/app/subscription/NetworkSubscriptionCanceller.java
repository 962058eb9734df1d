/*
 * Cancels a subscription through the session API client and turns the JSON reply into a
 * Promise<Void>. The reply body is discarded: success resolves with null, and failure passes on
 * the message and throwable unchanged. The returned promise completes only when the client
 * request's promise does.
 */
package app.subscription;

import com.mivevex.android.util.Promise;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import api.Apis;
import app.services.ApiClient;

public class NetworkSubscriptionCanceller implements SubscriptionCanceller {
    public final ApiClient client;

    public NetworkSubscriptionCanceller() {
        // Taken once at construction, so every cancel on this object uses the same client.
        client = Apis.getSessionApi();
    }

    @Override
    public Promise<Void> cancelSubscription(long subscriptionId) {
        final Promise<Void> promise = new Promise<>();

        Map<String, Object> args = new HashMap<>();
        // The long is boxed as a Long in the argument map.
        args.put("subscription_id", subscriptionId);

        client.request("/api/artistsub/3/cancel_subscription", true, args)
                .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The caller learns only that the request succeeded, not what the server
                        // returned.
                        promise.resolve(null);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable throwable) {
                        promise.fail(message, throwable);
                    }
                });

        return promise;
    }
}
