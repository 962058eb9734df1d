/*
 * Makes the fan API's HTTP calls under one versioned path prefix. The endpoint name and the
 * boolean passed to the request builder change with login state: for example fan_bio_by_fan
 * instead of fan_bio, and a "_by_fan" suffix for follows and followers. following() and
 * followers() share one in-flight promise per fan id, so concurrent callers for the same fan share
 * one request. Each entry lives in a lock-guarded LongSparseArray and is removed when its request
 * completes.
 */
package com.mivevex.android.fan.network;

import android.support.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanListResponse;
import com.mivevex.android.network.API;
import com.mivevex.android.network.AsyncGsonRequest;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.fan.data.FollowedByResponse;
import com.mivevex.tellato.fan.data.FollowsResponse;
import com.mivevex.generated.Apis;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkedFanApi implements FanApi {

    public static final String API_PATH = "/api/mobile/21/";

    private final Object mFollowedByRequestLock = new Object();
    /**
     * In-flight followers requests keyed by fan id, read and written only while holding
     * mFollowedByRequestLock; 10 is only the starting capacity.
     */
    private LongSparseArray<Promise<FollowedByResponse>> mFollowedByRequests = new LongSparseArray<>(10);
    private final Object mFollowsRequestLock = new Object();
    private LongSparseArray<Promise<FollowsResponse>> mFollowsRequests = new LongSparseArray<>(10);
    private final API mApi;

    public NetworkedFanApi() {
        this.mApi = Apis.root();
    }

    @Override
    public Promise<JSONObject> follow(int fanId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("follow_fan_id", fanId);
        // Impersonation params are added last, after the request's own fields.
        mApi.maybeIncludeImpersonation(params);
        return mApi.makeStandardRequest(API_PATH + "follow_fan", true, params);
    }

    @Override
    public Promise<JSONObject> unfollow(int fanId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("follow_fan_id", fanId);
        mApi.maybeIncludeImpersonation(params);
        return mApi.makeStandardRequest(API_PATH + "unfollow_fan", true, params);
    }

    @Override
    public Promise<JSONObject> details(int fanId, int start, int count) {
        RequestParams params = new RequestParams();
        // RequestParams takes string values, so the numbers are turned into strings by
        // concatenating them with "".
        params.put("fan_id", fanId + "");
        params.put("start", start + "");
        params.put("count", count + "");
        params.put("include_wishlist", "false");
        mApi.maybeIncludeImpersonation(params);
        // Login state picks both the endpoint and the boolean flag, so a logged-out caller gets
        // fan_details with false.
        return mApi.makeStandardRequest(
                API_PATH + (LoginController.loggedIn() ? "fan_details_by_fan" : "fan_details"),
                LoginController.loggedIn(), params);
    }

    @Override
    public Promise<FanBio> bio(long fanId) {
        final GsonRequest<FanBio> req = mApi.createStandardGsonRequest(FanBio.class,
                API_PATH + (LoginController.loggedIn() ? "fan_bio_by_fan" : "fan_bio"),
                LoginController.loggedIn());
        final HttpRequest.Params params = req.sendGetParams();
        params.put("fan_id", fanId);
        FanApiConfig.get().applyImpersonation(params);
        return AsyncGsonRequest.execute(req);
    }

    @Override
    public Promise<FanListResponse> collection(long fanId, @Nullable Token olderThan) {
        final GsonRequest<FanListResponse> req = mApi.createStandardGsonRequest(FanListResponse.class,
                API_PATH + "fan_collection", false);
        final HttpRequest.Params params = req.sendGetParams();
        params.put("fan_id", fanId);
        if (olderThan != null) {
            // The paging token is sent only for pages after the first; a null token requests the
            // newest items.
            params.put("older_than", olderThan.toString());
        }
        return AsyncGsonRequest.execute(req);
    }

    @Override
    public Promise<FanListResponse> wishlist(long fanId, @Nullable Token olderThan) {
        final GsonRequest<FanListResponse> req = mApi.createStandardGsonRequest(FanListResponse.class,
                API_PATH + "fan_wishlist", false);
        final HttpRequest.Params params = req.sendGetParams();
        params.put("fan_id", fanId);
        if (olderThan != null) {
            params.put("older_than", olderThan.toString());
        }
        return AsyncGsonRequest.execute(req);
    }

    @Override
    public Pair<Promise<FollowsResponse>, Boolean> following(final long fanId) {
        synchronized (mFollowsRequestLock) {
            // A second call for a fan whose request is still running gets that same promise; for
            // example, two calls for fan 42 in a row produce one HTTP request.
            if (mFollowsRequests.get(fanId) != null) {
                return new Pair<>(mFollowsRequests.get(fanId), false);
            }

            final GsonRequest<FollowsResponse> req = mApi.createStandardGsonRequest(FollowsResponse.class,
                                                                                  API_PATH + "fan_follows" +
                                                                                  (LoginController.loggedIn() ? "_by_fan" : ""),
                                                                                  LoginController.loggedIn());
            final HttpRequest.Params params = req.sendGetParams();
            params.put("fan_id", fanId);
            FanApiConfig.get().applyImpersonation(params);

            // The flag covers a completion listener that runs during addCompletionListener on this
            // thread. Because the lock is reentrant, it removes the id before put, and the flag
            // then stops a finished promise from being stored.
            final boolean[] completed = new boolean[1];
            final Promise<FollowsResponse> request = AsyncGsonRequest.execute(req).addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    synchronized (mFollowsRequestLock) {
                        completed[0] = true;
                        mFollowsRequests.remove(fanId);
                    }
                }
            });
            // Checked under the lock, so a completion on another thread waits until after put and
            // then removes the entry.
            if (!completed[0]) {
                mFollowsRequests.put(fanId, request);
            }
            // The flag is always false here; this layer never answers from a cache.
            return new Pair<>(request, false);
        }
    }

    @Override
    public Pair<Promise<FollowedByResponse>, Boolean> followers(final long fanId) {
        synchronized (mFollowedByRequestLock) {
            // Same sharing of in-flight requests as following(), under its own lock so the two
            // maps don't block each other.
            if (mFollowedByRequests.get(fanId) != null) {
                return new Pair<>(mFollowedByRequests.get(fanId), false);
            }
            final GsonRequest<FollowedByResponse> request = mApi.createStandardGsonRequest(FollowedByResponse.class,
                    API_PATH + "fan_followed_by" +
                            (LoginController.loggedIn() ? "_by_fan" : ""),
                    LoginController.loggedIn());
            final HttpRequest.Params params = request.sendGetParams();
            params.put("fan_id", fanId);
            FanApiConfig.get().applyImpersonation(params);
            final boolean[] completed = new boolean[1];
            final Promise<FollowedByResponse> requestPromise =
                    AsyncGsonRequest.execute(request).addCompletionListener(new Promise.CompletionListener() {
                        @Override
                        public void onComplete() {
                            synchronized (mFollowedByRequestLock) {
                                completed[0] = true;
                                mFollowedByRequests.remove(fanId);
                            }
                        }
                    });
            // Stores the promise only if it has not already completed, so a finished request is
            // never handed to later callers.
            if (!completed[0]) {
                mFollowedByRequests.put(fanId, requestPromise);
            }
            return new Pair<>(requestPromise, false);
        }
    }
}
