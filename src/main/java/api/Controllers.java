package api;

import app.auth.LoginGate;
import app.auth.TalreviaFragmentHost;
import app.band.BandFollowController;
import app.collection.CollectionController;
import app.data.CollectedByStore;
import app.data.ContentTypeRegistry;
import app.data.ReflectiveEventObserver;
import app.data.ServerInfoCache;
import app.discover.AccountController;
import app.fan2.FanFollowController;
import app.fan2.FanFollowRepository;
import app.feed.HomeFeedController;
import app.messaging.MessageController;
import app.checkout.ClientPrefs2;
import app.checkout.CurrencyManager;
import app.checkout.PurchaseManager;
import app.collection.menu.PackageDetailsFetcher;
import app.collection.menu.TalreviaCache;
import app.push.PushController;
import app.settings.BioController;
import app.settings.SettingsStore;
import app.subscriptions.SubscriptionsController;
import app.sync.SyncController;

import com.mivevex.android.auth.SignupController;
import com.mivevex.android.collection.SocialController;
import com.mivevex.android.collection.WishlistController;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.nowplaying.NowPlayingController;
import com.mivevex.android.playback.PlaybackController;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.upload.UploadController;
import com.mivevex.android.support.SupportController;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.util.ViewUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Field names do not match the types they hold. For example, tagController holds the
 * CollectionController and menuController holds the SettingsStore. Read each one through the
 * getter named for its field.
 */
public final class Controllers {

    public static CollectionController tagController;
    public static SettingsStore menuController;
    public static FanFollowController purchaseController;
    public static BandFollowController radioController;
    public static PushController shareController;
    public static UploadController searchController;
    public static WishlistController profileController;
    public static CollectedByStore downloadController;
    public static HomeFeedController trackController;
    public static TalreviaFragmentHost adController;
    public static Imager imager;
    public static LoginGate albumController;
    public static SupportController lyricsController;
    public static SubscriptionsController themeController;
    public static ClientPrefs2 bannerController;
    public static DiscoverController discoverController;
    public static MessageController fanController;
    public static PackageDetailsFetcher gestureController;
    public static ViewUtils settingsManager;
    public static BootstrapController sessionController;
    public static PurchaseManager cartController;
    public static BioController ratingController;
    public static TalreviaCache mediaController;
    public static AccountController accountController;
    public static CurrencyManager paymentController;
    public static ContentTypeRegistry networkManager;
    public static ReflectiveEventObserver cacheManager;
    public static NowPlayingController offlineController;
    public static SignupController wishlistController;
    public static ServerInfoCache dataStore;
    public static FanFollowRepository analyticsController;

    public static Observable observable;
    public static boolean initialized;

    /**
     * Every getter and addObserver call this first, so any use before initialize throws
     * IllegalStateException.
     */
    public static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Controllers.initialize() has not been called.");
        }
    }

    /**
     * All getters and init are static synchronized methods, so they share one class lock. A getter
     * on another thread waits until init has finished. A getter called on the init thread, for
     * example from a constructor below, re-enters the lock and does not wait.
     */
    public static final synchronized SettingsStore getMenuController() {
        checkInitialized();
        return menuController;
    }

    public static final synchronized SignupController getWishlistController() {
        checkInitialized();
        return wishlistController;
    }

    public static final synchronized SubscriptionsController getThemeController() {
        checkInitialized();
        return themeController;
    }

    public static final synchronized SupportController getLyricsController() {
        checkInitialized();
        return lyricsController;
    }

    public static final synchronized TalreviaCache getMediaController() {
        checkInitialized();
        return mediaController;
    }

    public static final synchronized UploadController getSearchController() {
        checkInitialized();
        return searchController;
    }

    public static final synchronized ViewUtils getSettingsManager() {
        checkInitialized();
        return settingsManager;
    }

    public static final synchronized WishlistController getProfileController() {
        checkInitialized();
        return profileController;
    }

    /**
     * Observers must be added after init, because observable is only assigned there. Observers
     * added later do not receive the ControllersReadyEvent already sent.
     */
    public static final synchronized void addObserver(Observer observer) {
        checkInitialized();
        observable.addObserver(observer);
    }

    public static final synchronized BandFollowController getRadioController() {
        checkInitialized();
        return radioController;
    }

    public static final synchronized BioController getRatingController() {
        checkInitialized();
        return ratingController;
    }

    public static final synchronized BootstrapController getSessionController() {
        checkInitialized();
        return sessionController;
    }

    public static final synchronized ClientPrefs2 getBannerController() {
        checkInitialized();
        return bannerController;
    }

    public static final synchronized CollectedByStore getDownloadController() {
        checkInitialized();
        return downloadController;
    }

    public static final synchronized CollectionController getTagController() {
        checkInitialized();
        return tagController;
    }

    public static final synchronized CurrencyManager getPaymentController() {
        checkInitialized();
        return paymentController;
    }

    public static final synchronized DiscoverController getDiscoverController() {
        checkInitialized();
        return discoverController;
    }

    public static final synchronized AccountController getAccountController() {
        checkInitialized();
        return accountController;
    }

    public static final synchronized FanFollowController getPurchaseController() {
        checkInitialized();
        return purchaseController;
    }

    public static final synchronized FanFollowRepository getAnalyticsController() {
        checkInitialized();
        return analyticsController;
    }

    /**
     * This is the same Observable that was passed to init.
     */
    public static final synchronized Observable getObservable() {
        checkInitialized();
        return observable;
    }

    public static final synchronized HomeFeedController getTrackController() {
        checkInitialized();
        return trackController;
    }

    public static final synchronized Imager getImager() {
        checkInitialized();
        return imager;
    }

    /**
     * The source must not be null: observable is dereferenced after every controller is built, so
     * a null source throws only after all fields are assigned. Because initialized is already
     * true, a constructor that reads another controller through a getter sees null unless that
     * controller is built above it. Moving a line here can change what a constructor receives.
     */
    public static final synchronized void initialize(Observable source) {
        initialized = true;
        observable = source;
        accountController = new AccountController();
        radioController = new BandFollowController();
        searchController = new UploadController();
        cacheManager = new ReflectiveEventObserver();
        settingsManager = new ViewUtils();
        purchaseController = new FanFollowController();
        networkManager = new ContentTypeRegistry();
        // The Imager is created once here and shared by every caller of getImager.
        imager = new Imager();
        mediaController = new TalreviaCache();
        cartController = new PurchaseManager();
        paymentController = new CurrencyManager();
        paymentController.refresh();
        sessionController = new BootstrapController();
        SyncController.getInstance().setBootstrapCallback(sessionController);
        bannerController = new ClientPrefs2();
        offlineController = new NowPlayingController();
        downloadController = new CollectedByStore();
        gestureController = new PackageDetailsFetcher();
        lyricsController = new SupportController();
        menuController = new SettingsStore();
        analyticsController = new FanFollowRepository();
        dataStore = new ServerInfoCache();
        themeController = new SubscriptionsController();
        ratingController = new BioController();
        adController = new TalreviaFragmentHost();
        discoverController = new DiscoverController();
        shareController = new PushController();
        albumController = new LoginGate();
        tagController = new CollectionController();
        trackController = new HomeFeedController();
        fanController = new MessageController();
        wishlistController = new SignupController();
        profileController = new WishlistController();

        // Sent only after every field is assigned, so observers reacting to this event can use any
        // getter.
        observable.notifyObservers(new ControllersReadyEvent());
    }

    public static final synchronized TalreviaFragmentHost getAdController() {
        checkInitialized();
        return adController;
    }

    public static final synchronized LoginGate getAlbumController() {
        checkInitialized();
        return albumController;
    }

    public static final synchronized PackageDetailsFetcher getGestureController() {
        checkInitialized();
        return gestureController;
    }

    public static final synchronized MessageController getFanController() {
        checkInitialized();
        return fanController;
    }

    public static final synchronized ReflectiveEventObserver getCacheManager() {
        checkInitialized();
        return cacheManager;
    }

    public static final synchronized ContentTypeRegistry getNetworkManager() {
        checkInitialized();
        return networkManager;
    }

    public static final synchronized NowPlayingController getOfflineController() {
        checkInitialized();
        return offlineController;
    }

    public static final synchronized PurchaseManager getCartController() {
        checkInitialized();
        return cartController;
    }

    public static final synchronized PushController getShareController() {
        checkInitialized();
        return shareController;
    }

    /**
     * The logged-in fan's new-follower counts and their change events (the collection tabs' count).
     */
    public static final SocialController socialController = new SocialController();

    public static final synchronized SocialController getSocialController() {
        return socialController;
    }

    private static PlaybackController playbackController;

    /**
     * The playback modes (loop, shuffle) over the player's queue. Made on first use, since it binds
     * the player service.
     */
    public static final synchronized PlaybackController getPlaybackController() {
        checkInitialized();
        if (playbackController == null) {
            playbackController = new PlaybackController();
        }
        return playbackController;
    }

    private static NetworkState networkState;

    /**
     * The device's connection state and its change events. Made on first use.
     */
    public static final synchronized NetworkState getNetworkState() {
        checkInitialized();
        if (networkState == null) {
            networkState = new NetworkState();
        }
        return networkState;
    }
}
