/*
 * Wraps fan API calls and copies follow state out of their responses into the shared follow
 * controllers. Bio responses record whether the viewer follows that fan, and collection and
 * wishlist pages merge their collected-by data. Following and follower lists are scanned into
 * followed and not-followed id sets and pushed in bulk to the fan and band follow controllers, but
 * only when the flag the API returns with the promise is false. The returned promises carry the
 * API's response unchanged, so callers get the same data with these side effects attached.
 */
package com.mivevex.android.fan;

import androidx.core.util.Pair;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.band.BandFollowController;
import com.mivevex.android.controller.CollectedByController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanListResponse;
import com.mivevex.android.fan.network.CachedFanApi;
import com.mivevex.android.fan.network.FanApi;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FollowedBand;
import com.mivevex.tellato.fan.data.FollowedByResponse;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;
import com.mivevex.tellato.fan.data.FollowsResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class FansController {

    private final FanApi mFanApi;
    private final CollectedByController mCollectedBy;
    private final FanFollowController mFanFollow;
    private final BandFollowController mBandFollow;

    /**
     * Default wiring takes the app-wide API and controller instances; the package-private
     * constructor below accepts them directly.
     */
    public FansController() {
        this(
            Apis.fan(),
            Controllers.collectedBy(),
            Controllers.fanFollow(),
            Controllers.bandFollow()
        );
    }

    FansController(FanApi fanApi, CollectedByController collectedBy, FanFollowController fanFollow, BandFollowController bandFollow) {
        mFanApi = fanApi;
        mCollectedBy = collectedBy;
        mFanFollow = fanFollow;
        mBandFollow = bandFollow;
    }

    /**
     * The public form always records follow state; the protected two-argument form can be called
     * with false to skip that step.
     */
    public Promise<FanBio> getFan(long fanId) {
        return getFan(fanId, true);
    }

    protected Promise<FanBio> getFan(long fanId, final boolean saveFollowState) {
        return mFanApi.bio(fanId).done(new Promise.DoneListener<FanBio>() {
            @Override
            public void onPromiseDone(FanBio data) {
                if (saveFollowState) {
                    // Stores, under the fan's id, whether the viewer follows this fan, so
                    // FanFollowController matches the freshly loaded bio.
                    mFanFollow.setFollowed(data.getId(), data.isFollowing());
                }
            }
        });
    }

    public Promise<FanListResponse> getCollection(long fanId, Token olderThan) {
        // olderThan goes straight to the API as the paging token, and the collected-by entries of
        // each loaded page are merged into CollectedByController.
        return mFanApi.collection(fanId, olderThan).done(new Promise.DoneListener<FanListResponse>() {
            @Override
            public void onPromiseDone(FanListResponse data) {
                mCollectedBy.mergeDeets(data.getCollectedBy());
            }
        });
    }

    public Promise<FanListResponse> getWishlist(long fanId, Token olderThan) {
        return mFanApi.wishlist(fanId, olderThan).done(new Promise.DoneListener<FanListResponse>() {
            @Override
            public void onPromiseDone(FanListResponse data) {
                mCollectedBy.mergeDeets(data.getCollectedBy());
            }
        });
    }

    public Promise<FollowsResponse> getFollowing(long fanId) {
        Pair<Promise<FollowsResponse>, Boolean> result = mFanApi.following(fanId);
        Promise<FollowsResponse> promise = result.first;
        // Follow state is extracted only when the flag paired with the promise is false; when it
        // is true, the API's promise is returned as it is, with no follow-state update.
        if (!result.second) {
            promise = promise.transform(new Promise.ResultTransformer<FollowsResponse, FollowsResponse>() {
                @Override
                public FollowsResponse transform(FollowsResponse data) {
                    List<FollowedBand> bands = data.getFollowingBands();
                    List<FollowedFollowingFan> fans = data.getFollowingFans();

                    // Ids are split into followed and not-followed sets for each kind, so each
                    // controller gets one bulk update for the whole response instead of one call
                    // per entry; the sets also collapse repeated ids.
                    Set<Long> trueFanFollows = new HashSet<>();
                    Set<Long> falseFanFollows = new HashSet<>();
                    Set<Long> trueBandFollows = new HashSet<>();
                    Set<Long> falseBandFollows = new HashSet<>();

                    for (FollowedBand band : bands) {
                        if (band.isFollowedByFan()) {
                            trueBandFollows.add(band.getId());
                        } else {
                            falseBandFollows.add(band.getId());
                        }
                    }
                    for (FollowedFollowingFan fan : fans) {
                        if (fan.isFollowedByFan()) {
                            trueFanFollows.add(fan.getId());
                        } else {
                            falseFanFollows.add(fan.getId());
                        }
                    }

                    mBandFollow.setFollowedBulk(trueBandFollows, falseBandFollows);
                    mFanFollow.setFollowedBulk(trueFanFollows, falseFanFollows);

                    // transform hands back the same response object, so subscribers see the API's
                    // data unchanged.
                    return data;
                }
            });
        }
        return promise;
    }

    public void reloadLoggedInUserFollowers() {
        // Runs only for a logged-in user and only when the global fan API is the caching one; it
        // drops the cached followers for the user's own id before fetching again.
        if (LoginController.loggedIn() && Apis.fan() instanceof CachedFanApi) {
            ((CachedFanApi) Apis.fan()).invalidateFollowers(Controllers.bio().getId());
            // The returned promise is discarded, so this call matters only for its side effects,
            // such as the follow-state update inside getFollowers.
            getFollowers(Controllers.bio().getId());
        }
    }
    public Promise<FollowedByResponse> getFollowers(long fanId) {
        Pair<Promise<FollowedByResponse>, Boolean> result = mFanApi.followers(fanId);
        final Promise<FollowedByResponse> origPromise = result.first;
        Promise<FollowedByResponse> promise = origPromise;
        // Same flag rule as getFollowing; only fan follow state is updated, because this response
        // carries only fan entries.
        if (!result.second) {
            promise = promise.transform(new Promise.ResultTransformer<FollowedByResponse, FollowedByResponse>() {
                @Override
                public FollowedByResponse transform(FollowedByResponse data) {
                    List<FollowedFollowingFan> fans = data.getFollowedByFans();

                    Set<Long> trueFanFollows = new HashSet<>();

                    Set<Long> falseFanFollows = new HashSet<>();
                    for (FollowedFollowingFan fan : fans) {
                        if (fan.isFollowedByFan()) {
                            trueFanFollows.add(fan.getId());
                        } else {
                            falseFanFollows.add(fan.getId());
                        }
                    }
                    mFanFollow.setFollowedBulk(trueFanFollows, falseFanFollows);

                    return data;
                }
            });
        }
        return promise;
    }


}
