package api;

import app.follow.FollowApi;
import app.follow.FollowApiImpl;
import app.messaging2.MessageCommentsApi;
import app.messaging2.MessageCommentsService;
import app.services.ApiClient;
import com.mivevex.android.root.BootstrapAPI;
import com.mivevex.android.root.NetworkedBootstrapAPI;
import com.mivevex.android.support.network.NetworkedSupportApi;
import com.mivevex.android.support.network.SupportApi;
import app.subscription.NetworkSubscriptionCanceller;
import app.subscription.SubscriptionCanceller;
import com.mivevex.generated.ApisReadyEvent;
import app.discover2.DiscoverClient;
import discover.DiscoverApi;
import fan.cache.FanDataCache;
import fan.cache.FanDataSource;
import fan.cache.NetworkFanDataSource;
import fan.suggestions.FanSuggestionService;
import fan.suggestions.FanSuggestionServiceImpl;
import merch.MerchApi;
import merch.MerchApiImpl;
import profile.api.ProfileApi;
import profile.api.ProfileApiImpl;
import profile.service.ProfileService;
import profile.service.ProfileServiceImpl;
import purchase.NothingPurchaseApi;
import purchase.PurchaseApi;
import search.SearchApi;
import search.SearchApiImpl;

import java.util.Observable;

/**
 * Field names do not match the types they hold. For example, trackApi holds the FollowApi, so read
 * each one through the getter named for its field.
 */
public final class Apis {

    public static ApiClient sessionApi;
    public static MerchApi mobileApi;
    public static DiscoverApi fanApi;
    public static SearchApi searchApi;
    public static SubscriptionCanceller userApi;
    public static FanDataSource authApi;
    public static PurchaseApi downloadApi;
    public static ProfileApi playlistApi;
    public static FollowApi trackApi;
    public static ProfileService profileApi;
    public static FanSuggestionService radioApi;
    public static MessageCommentsApi feedApi;
    public static SupportApi supportApi;
    public static BootstrapAPI bootstrapApi;

    public static Observable observable;
    public static boolean initialized;

    /**
     * Every getter calls this first, so any getter used before initialize throws IllegalStateException.
     */
    public static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Apis.initialize() has not been called.");
        }
    }

    public static final FollowApi getTrackApi() {
        checkInitialized();
        return trackApi;
    }

    public static final ProfileApi getPlaylistApi() {
        checkInitialized();
        return playlistApi;
    }

    public static final DiscoverApi getFanApi() {
        checkInitialized();
        return fanApi;
    }

    public static final FanDataSource getAuthApi() {
        checkInitialized();
        return authApi;
    }

    public static final FanSuggestionService getRadioApi() {
        checkInitialized();
        return radioApi;
    }

    /**
     * The flag is set before any instance is built. A constructor below that calls a getter passes
     * the check, but it gets null for fields assigned after it. Calling initialize again replaces every
     * instance.
     */
    public static final void initialize(Observable source) {
        initialized = true;
        observable = source;
        sessionApi = new ApiClient();
        mobileApi = new MerchApiImpl();
        fanApi = new DiscoverClient();
        searchApi = new SearchApiImpl();
        userApi = new NetworkSubscriptionCanceller();
        // Fan data is read through a cache that wraps the network source.
        authApi = new FanDataCache(new NetworkFanDataSource());
        downloadApi = new NothingPurchaseApi();
        playlistApi = new ProfileApiImpl();
        trackApi = new FollowApiImpl();
        profileApi = new ProfileServiceImpl();
        radioApi = new FanSuggestionServiceImpl();
        feedApi = new MessageCommentsService();
        supportApi = new NetworkedSupportApi();
        bootstrapApi = new NetworkedBootstrapAPI();
        Observable target = observable;
        // A null source is allowed; it only skips the event.
        if (target != null) {
            target.notifyObservers(new ApisReadyEvent());
        }
    }

    public static final MerchApi getMobileApi() {
        checkInitialized();
        return mobileApi;
    }

    public static final MessageCommentsApi getFeedApi() {
        checkInitialized();
        return feedApi;
    }

    public static final PurchaseApi getDownloadApi() {
        checkInitialized();
        return downloadApi;
    }

    public static ApiClient getApiClient() {
        checkInitialized();
        return sessionApi;
    }

    public static ApiClient getSessionApi() {
        checkInitialized();
        return sessionApi;
    }

    public static final SearchApi getSearchApi() {
        checkInitialized();
        return searchApi;
    }

    public static final SubscriptionCanceller getUserApi() {
        checkInitialized();
        return userApi;
    }

    public static final BootstrapAPI getBootstrapApi() {
        checkInitialized();
        return bootstrapApi;
    }

    public static final SupportApi getSupportApi() {
        checkInitialized();
        return supportApi;
    }

    public static final ProfileService getProfileApi() {
        checkInitialized();
        return profileApi;
    }
}
