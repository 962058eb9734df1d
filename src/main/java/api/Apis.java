/*
 * Keeps one shared instance of each network-facing service in public static fields, created
 * together by initialize and read back through getters. Every getter runs checkInitialized first,
 * so reads fail with IllegalStateException until initialize has run, although the fields are
 * public and can be read directly without that check. initialize builds the services in a fixed
 * order and stacks the fan data source as a cache over a network source. It then stores the given
 * Observable and sends it an ApisReadyEvent if it is not null. No method here takes a lock.
 */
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
 * Each field is named after the type it holds. Most getter names do not match the type they
 * return: for example, getFollowApi returns the FollowApi.
 */
public final class Apis {

    /**
     * Served by both getApiClient and getSessionApi, so those two getters always return the same
     * object.
     */
    public static ApiClient apiClient;
    public static MerchApi merchApi;
    public static DiscoverApi discoverApi;
    public static SearchApi searchApi;
    public static SubscriptionCanceller subscriptionCanceller;
    public static FanDataSource fanDataSource;
    public static PurchaseApi downloadApi;
    public static ProfileApi profileApi;
    public static FollowApi followApi;
    public static ProfileService profileService;
    public static FanSuggestionService fanSuggestionService;
    public static MessageCommentsApi messageCommentsApi;
    public static SupportApi supportApi;
    public static BootstrapAPI bootstrapApi;

    /**
     * The Observable from the most recent initialize call, possibly null. Only initialize reads
     * it, and no getter exposes it.
     */
    public static Observable observable;
    /**
     * Only initialize sets this, and this class never clears it. A second initialize call leaves
     * it true and rebuilds every service field.
     */
    public static boolean initialized;

    /**
     * Every getter calls this first, so any getter used before initialize throws IllegalStateException.
     */
    public static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Apis.initialize() has not been called.");
        }
    }

    public static final FollowApi getFollowApi() {
        checkInitialized();
        return followApi;
    }

    public static final ProfileApi getProfileApi() {
        checkInitialized();
        return profileApi;
    }

    public static final DiscoverApi getDiscoverApi() {
        checkInitialized();
        return discoverApi;
    }

    public static final FanDataSource getFanDataSource() {
        checkInitialized();
        return fanDataSource;
    }

    public static final FanSuggestionService getFanSuggestionService() {
        checkInitialized();
        return fanSuggestionService;
    }

    /**
     * The flag is set before any instance is built. A constructor below that calls a getter passes
     * the check, but it gets null for fields assigned after it. Calling initialize again replaces every
     * instance.
     */
    public static final void initialize(Observable source) {
        initialized = true;
        observable = source;
        apiClient = new ApiClient();
        merchApi = new MerchApiImpl();
        discoverApi = new DiscoverClient();
        searchApi = new SearchApiImpl();
        subscriptionCanceller = new NetworkSubscriptionCanceller();
        // The network source is made first and handed to the cache. Each initialize call makes a
        // new pair, so anything the previous cache held is dropped.
        fanDataSource = new FanDataCache(new NetworkFanDataSource());
        downloadApi = new NothingPurchaseApi();
        profileApi = new ProfileApiImpl();
        followApi = new FollowApiImpl();
        profileService = new ProfileServiceImpl();
        fanSuggestionService = new FanSuggestionServiceImpl();
        messageCommentsApi = new MessageCommentsService();
        supportApi = new NetworkedSupportApi();
        bootstrapApi = new NetworkedBootstrapAPI();
        // The static field is read once into a local, so the null check and the notify act on the
        // same reference. A null source simply skips the event.
        Observable target = observable;
        if (target != null) {
            // Observable.notifyObservers reaches observers only when the source's changed flag is
            // set, and setChanged is protected. Whether this event is delivered therefore depends
            // on the Observable passed in.
            target.notifyObservers(new ApisReadyEvent());
        }
    }

    public static final MerchApi getMerchApi() {
        checkInitialized();
        return merchApi;
    }

    public static final MessageCommentsApi getMessageCommentsApi() {
        checkInitialized();
        return messageCommentsApi;
    }

    public static final PurchaseApi getDownloadApi() {
        checkInitialized();
        return downloadApi;
    }

    public static ApiClient getApiClient() {
        checkInitialized();
        return apiClient;
    }

    /**
     * Returns the same apiClient field as getApiClient.
     */
    public static ApiClient getSessionApi() {
        checkInitialized();
        return apiClient;
    }

    public static final SearchApi getSearchApi() {
        checkInitialized();
        return searchApi;
    }

    public static final SubscriptionCanceller getSubscriptionCanceller() {
        checkInitialized();
        return subscriptionCanceller;
    }

    public static final BootstrapAPI getBootstrapApi() {
        checkInitialized();
        return bootstrapApi;
    }

    public static final SupportApi getSupportApi() {
        checkInitialized();
        return supportApi;
    }

    public static final ProfileService getProfileService() {
        checkInitialized();
        return profileService;
    }
}
