/*
 * Implements HomeAPI against the server. Fan suggestions and feed pages come from a HomeApiModule
 * rooted at /api/mobile, and each of those calls is deferred into Promise.runAsync. Marking a
 * suggestion as viewed posts directly through the session ApiClient instead. The feed head call
 * chooses between an unfiltered request and a group-filtered one, while the older-feed call always
 * sends the given group tails. Both clients are field-initialized once per instance and reused by
 * its calls.
 */
package com.mivevex.android.home.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.home.HomeApiModule;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import api.Apis;
import app.services.ApiClient;

public class NetworkedHomeAPI implements HomeAPI {

    /**
     * Versioned prefix for requests sent through mApi; for example, the viewed call goes to
     * /api/mobile/21/viewed_fan_suggestion.
     */
    public static final String API_PATH = "/api/mobile/21/";
    private final ApiClient mApi = Apis.getSessionApi();
    private final HomeApiModule mHome = new HomeApiModule(API.getInstance(), "/api/mobile");

    @Override
    public Promise<SuggestedFansResponse> getSuggestedFans() {
        return Promise.runAsync(new Callable<SuggestedFansResponse>() {
            @Override
            public SuggestedFansResponse call() throws Exception {
                return mHome.getSuggestedFans().call();
            }
        });
    }

    @Override
    public Promise<Void> markSuggestionViewed(long fanId) {
        Promise<Void> promise;
        // Without a login no request is made, and the promise resolves with null at once.
        if (!Login.getInstance().isLoggedIn()) {
            promise = new Promise<>();
            promise.resolve(null);
        } else {
            final Map<String, Object> params = new HashMap<>();
            params.put("suggested_fan_id", fanId);
            // Merges the client's default parameters into the same map before it is sent.
            mApi.addDefaultParams(params);
            // The JSON reply carries nothing the caller needs, so it is mapped to a null Void
            // result.
            promise = mApi.request(API_PATH + "viewed_fan_suggestion", true, params)
                    .map(new Promise.Transformer<JSONObject, Void>() {
                        @Override
                        public Void transform(JSONObject data) {
                            return null;
                        }
                    });
        }
        return promise;
    }

    @Override
    public Promise<FeedResponse> getNuFeedHead(@Nullable final Collection<StoryGroup> storyGroups) {
        return Promise.runAsync(new Callable<FeedResponse>() {
            @Override
            public FeedResponse call() throws Exception {
                // The null check runs when the callable executes. Null selects the unfiltered head
                // request; anything else selects the one filtered by the given groups.
                if (storyGroups == null) {
                    return mHome.getFeedHead().call();
                } else {
                    return mHome.getFeedHead(storyGroups).call();
                }
            }
        });
    }

    @Override
    public Promise<FeedResponse> getNuFeedOlder(@NonNull final Collection<StoryGroup> storyGroupTails) {
        return Promise.runAsync(new Callable<FeedResponse>() {
            @Override
            public FeedResponse call() throws Exception {
                return mHome.getFeedOlder(storyGroupTails).call();
            }
        });
    }

}
