/*
 * Wraps the fan data source so that each fetch also copies data from its response into shared
 * caches. Collected-by data goes into the collection store, and follow flags go into the fan and
 * band follow controllers. Each method returns the source's promise with a success listener or a
 * mapping added, so callers get the same value while the caches are updated. The no-argument
 * constructor takes its four collaborators from the Apis and Controllers lookups.
 */
package app.fan2;

import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.BandFollow;
import com.mivevex.tellato.fan.data.FanFollow;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.tellato.fan.data.FanItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import api.Apis;
import api.Controllers;

import app.band.BandFollowController;

import app.data.CollectedByStore;

import fan.cache.FanDataSource;

import androidx.core.util.Pair;

public class FanFollowRepository {

    public final FanDataSource fanApi;
    public final CollectedByStore collectionCache;
    public final FanFollowController fanFollowCache;
    public final BandFollowController bandFollowCache;

    public FanFollowRepository() {
        this(Apis.getFanDataSource(),Controllers.getCollectedByStore(), Controllers.getFanFollowController(), Controllers.getBandFollowController());
    }

    public FanFollowRepository(
            FanDataSource fanApi,
            CollectedByStore collectionCache,
            FanFollowController fanFollowCache,
            BandFollowController bandFollowCache
    ) {
        this.fanApi = fanApi;
        this.collectionCache = collectionCache;
        this.fanFollowCache = fanFollowCache;
        this.bandFollowCache = bandFollowCache;
    }

    public Promise<FanItems> fetchCollectionPage(long fanId, String newestToken) {
        return fanApi.fetchCollection(fanId, newestToken).addSuccessListener(new Promise.SuccessListener<FanItems>() {
            @Override
            public void onSuccess(FanItems fanItems) {
                // Runs only on success, and merges the page's collected-by entries into the store.
                collectionCache.absorbCollectedBy(fanItems.getCollectedBy());
            }
        });
    }

    public Promise<FanBio> fetchFanBio(long fanId) {
        // Always updates the follow controller. Calling fetchFanBioAndCache with false fetches the
        // bio without touching the controller.
        return fetchFanBioAndCache(fanId, true);
    }

    public Promise<FanBio> fetchFanBioAndCache(long fanId, boolean updateCache) {
        return fanApi.fetchBio(fanId).addSuccessListener(new Promise.SuccessListener<FanBio>() {
            @Override
            public void onSuccess(FanBio fanBio) {
                // The bio's own id and following flag set a single follow state.
                if (updateCache)
                    fanFollowCache.setFollowState(fanBio.getID(), fanBio.isFollowing());
            }
        });
    }

    public Promise<FanFollows> fetchFollows(long fanId) {
        Pair<Promise<FanFollows>, Boolean>  followResponse = fanApi.fetchFollows(fanId);

        // When the pair's second value is true, the promise is returned without the mapping, and
        // neither controller is updated.
        return followResponse.second ? followResponse.first : followResponse.first
                // Record the follow states from the response in both follow controllers.
                .map(new Promise.Transformer<FanFollows, FanFollows>() {
                    @Override
                    public FanFollows transform(FanFollows val) {
                        List<BandFollow> bandFollowList = val.getFollowingBands();
                        List<FanFollow> fanFollowList = val.getFollowingFans();

                        // The sets drop repeated ids, and an id listed once as followed and once
                        // as not followed lands in both sets of its kind. For example, bands 7
                        // (followed) and 9 (not followed) give followed {7} and not followed {9}.
                        Set<Long> fanIdsFollowed = new HashSet<>();
                        Set<Long> fanIdsNotFollowed = new HashSet<>();
                        Set<Long> bandIdsFollowed = new HashSet<>();
                        Set<Long> bandIdsNotFollowed = new HashSet<>();

                        for (BandFollow bandFollow : bandFollowList) {
                            (bandFollow.isFollowedByFan() ? bandIdsFollowed : bandIdsNotFollowed).add(bandFollow.getID());
                        }

                        for (FanFollow fanFollow : fanFollowList) {
                            (fanFollow.isFollowedByFan() ? fanIdsFollowed : fanIdsNotFollowed).add(fanFollow.getID());
                        }

                        bandFollowCache.updateFollowing(bandIdsFollowed,bandIdsNotFollowed);
                        fanFollowCache.applyBulkStates(fanIdsFollowed, fanIdsNotFollowed);

                        // The response is returned unchanged, so the mapping only adds the cache
                        // update.
                        return val;
                    }
                });
    }

    public Promise<FanItems> fetchCollectionItems(long fanid, String newestToken) {
        // Requests the wishlist starting from newestToken and, like fetchCollectionPage, merges
        // its collected-by data into the store on success.
        return fanApi.fetchWishlist(fanid, newestToken).addSuccessListener(new Promise.SuccessListener<FanItems>() {
            @Override
            public void onSuccess(FanItems fanItems) {
                collectionCache.absorbCollectedBy(fanItems.getCollectedBy());
            }
        });
    }

}
