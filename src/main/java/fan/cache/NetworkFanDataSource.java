/*
 * Loads fan data from the session API. Collection and wishlist are GET requests by fan_id, with
 * the paging token sent as older_than when given. Follows and bio use an endpoint and request flag
 * that depend on whether the user is logged in, and their parameters are signed before sending.
 * Follow and unfollow are POSTs carrying follow_fan_id plus the client's common parameters.
 * fetchFollows shares one in-flight request per fan through a lock-guarded map of pending
 * promises.
 */
package fan.cache;

import androidx.annotation.Nullable;

import api.Apis;

import app.auth.LoginController;
import app.services.ApiClient;
import app.network.GsonRequests;

import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.tellato.fan.data.FanItems;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;

import auth.FanRequestSigner;

import java.util.HashMap;

import org.json.JSONObject;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

public class NetworkFanDataSource implements FanDataSource {
    public final ApiClient api;
    public final Object followersLock = new Object();
    public LongSparseArray<Promise<FanFollowers>> followersCache = new LongSparseArray<>(10);
    public final Object followsLock = new Object();
    public LongSparseArray<Promise<FanFollows>> followsCache = new LongSparseArray<>(10);

    public NetworkFanDataSource() {
        api = Apis.getSessionApi();
    }

    @Override
    public Promise<FanItems> fetchCollection(long fanId, @Nullable String token) {
        // The third argument is false here, while follows and bio pass the login state.
        GsonRequest<FanItems> request = api.createRequest(FanItems.class,
                "/api/mobile/24/fan_collection", false);

        Params params = request.useGetParams();
        params.put("fan_id", fanId);
        if (token != null) {
            params.put("older_than", token.toString());
        }

        return GsonRequests.execute(request);
    }

    @Override
    public Promise<FanItems> fetchWishlist(long fanId, @Nullable String token) {
        GsonRequest<FanItems> request = api.createRequest(FanItems.class,
                "/api/mobile/24/fan_wishlist", false);

        Params params = request.useGetParams();
        params.put("fan_id", fanId);
        if (token != null) {
            params.put("older_than", token.toString());
        }

        return GsonRequests.execute(request);
    }

    @Override
    public Pair<Promise<FanFollows>, Boolean> fetchFollows(final long fanId) {
        synchronized (followsLock) {
            // A request already pending for this fan is returned as is, so concurrent callers
            // share one network call; the flag is false in both paths.
            if (followsCache.get(fanId) != null) {
                return new Pair<>(followsCache.get(fanId), false);
            }

            // When logged in, the path gains the "_by_fan" suffix and true is passed as the third
            // argument.
            GsonRequest<FanFollows> request = api.createRequest(FanFollows.class,
                    "/api/mobile/24/fan_follows" + (LoginController.isLoggedIn() ? "_by_fan" : ""), LoginController.isLoggedIn());
            Params params = request.useGetParams();
            params.put("fan_id", fanId);

            // Signing happens after all parameters are added.
            FanRequestSigner.getInstance().sign(params);

            // One-element array so the anonymous listener can write a flag that this method reads.
            final boolean[] completed = new boolean[1];
            Promise<FanFollows> promise = GsonRequests.execute(request).addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    // The completion takes the same lock, so if it runs on another thread before
                    // the put below, it waits until this method releases the lock and then removes
                    // the entry.
                    synchronized (followsLock) {
                        completed[0] = true;
                        followsCache.remove(fanId);
                    }
                }
            });

            // If the request had already completed on this thread while the listener was added,
            // the promise is not stored, so no finished request is left in the map.
            if (!completed[0]) {
                followsCache.put(fanId, promise);
            }

            return new Pair<>(promise, false);
        }
    }

    @Override
    public Promise<FanBio> fetchBio(long fanId) {
        // Built the same way as the follows request, but never shared or cached here.
        GsonRequest<FanBio> request = api.createRequest(FanBio.class, "/api/mobile/24/fan_bio"
                + (LoginController.isLoggedIn() ? "_by_fan" : ""), LoginController.isLoggedIn());
        Params params = request.useGetParams();
        params.put("fan_id", fanId);

        FanRequestSigner.getInstance().sign(params);

        return GsonRequests.execute(request);
    }

    @Override
    public Promise<JSONObject> follow(int fanId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("follow_fan_id", fanId);
        // Common client parameters are merged into the same map before posting.
        api.addCommonParams(map);

        return api.post("/api/mobile/24/follow_fan", true, map);
    }

    @Override
    public Promise<JSONObject> unfollow(int fanId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("follow_fan_id", fanId);
        api.addCommonParams(map);

        return api.post("/api/mobile/24/unfollow_fan", true, map);
    }
}
