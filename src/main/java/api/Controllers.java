/*
 * Keeps the app's shared controllers and stores in public static fields, built together by
 * initialize and read through synchronized getters that throw IllegalStateException until
 * initialize has run. initialize and the getters all lock the class, so another thread calling a
 * getter waits until initialization finishes, while a constructor on the initializing thread
 * re-enters the lock. initialize builds the objects in a fixed order and wires two of them into
 * other services on the way. It ends by sending a ControllersReadyEvent to the Observable it was
 * given, which is also where addObserver registers listeners. The social controller exists from
 * class load, and the playback and network-state objects are made on their first getter call.
 */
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
 * Each field is named after the type it holds, and most getters after the type they return.
 */
public final class Controllers {

    public static CollectionController collectionController;
    public static SettingsStore settingsStore;
    public static FanFollowController fanFollowController;
    public static BandFollowController bandFollowController;
    public static PushController pushController;
    public static UploadController uploadController;
    public static WishlistController wishlistController;
    public static CollectedByStore collectedByStore;
    public static HomeFeedController homeFeedController;
    public static TalreviaFragmentHost talreviaFragmentHost;
    public static Imager imager;
    public static LoginGate loginGate;
    public static SupportController supportController;
    public static SubscriptionsController subscriptionsController;
    public static ClientPrefs2 clientPrefs;
    public static DiscoverController discoverController;
    public static MessageController messageController;
    public static PackageDetailsFetcher packageDetailsFetcher;
    public static ViewUtils viewUtils;
    public static BootstrapController bootstrapController;
    public static PurchaseManager purchaseManager;
    public static BioController bioController;
    public static TalreviaCache talreviaCache;
    public static AccountController accountController;
    public static CurrencyManager currencyManager;
    public static ContentTypeRegistry contentTypeRegistry;
    public static ReflectiveEventObserver reflectiveEventObserver;
    public static NowPlayingController nowPlayingController;
    public static SignupController signupController;
    /**
     * Has no getter, so other code reaches it only through this public field.
     */
    public static ServerInfoCache serverInfoCache;
    public static FanFollowRepository fanFollowRepository;

    /**
     * The Observable from the latest initialize. addObserver and getObservable both use it, and it
     * is the one that receives ControllersReadyEvent.
     */
    public static Observable observable;
    /**
     * Set at the very start of initialize and never cleared in this class. A later initialize call
     * therefore passes every check and rebuilds all the eagerly made fields.
     */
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

    public static final synchronized SettingsStore getSettingsStore() {
        checkInitialized();
        return settingsStore;
    }

    public static final synchronized SignupController getSignupController() {
        checkInitialized();
        return signupController;
    }

    public static final synchronized SubscriptionsController getSubscriptionsController() {
        checkInitialized();
        return subscriptionsController;
    }

    public static final synchronized SupportController getSupportController() {
        checkInitialized();
        return supportController;
    }

    public static final synchronized TalreviaCache getTalreviaCache() {
        checkInitialized();
        return talreviaCache;
    }

    public static final synchronized UploadController getUploadController() {
        checkInitialized();
        return uploadController;
    }

    public static final synchronized ViewUtils getViewUtils() {
        checkInitialized();
        return viewUtils;
    }

    public static final synchronized WishlistController getWishlistController() {
        checkInitialized();
        return wishlistController;
    }

    /**
     * Observers join whichever Observable the last initialize stored. If initialize runs again
     * with a new source, earlier observers stay on the old one and do not receive the next
     * ControllersReadyEvent.
     */
    public static final synchronized void addObserver(Observer observer) {
        checkInitialized();
        observable.addObserver(observer);
    }

    public static final synchronized BandFollowController getBandFollowController() {
        checkInitialized();
        return bandFollowController;
    }

    public static final synchronized BioController getBioController() {
        checkInitialized();
        return bioController;
    }

    public static final synchronized BootstrapController getBootstrapController() {
        checkInitialized();
        return bootstrapController;
    }

    public static final synchronized ClientPrefs2 getClientPrefs() {
        checkInitialized();
        return clientPrefs;
    }

    public static final synchronized CollectedByStore getCollectedByStore() {
        checkInitialized();
        return collectedByStore;
    }

    public static final synchronized CollectionController getCollectionController() {
        checkInitialized();
        return collectionController;
    }

    /**
     * Returns the CurrencyManager field, under a getter name that differs from the field.
     */
    public static final synchronized CurrencyManager getPaymentController() {
        checkInitialized();
        return currencyManager;
    }

    public static final synchronized DiscoverController getDiscoverController() {
        checkInitialized();
        return discoverController;
    }

    public static final synchronized AccountController getAccountController() {
        checkInitialized();
        return accountController;
    }

    public static final synchronized FanFollowController getFanFollowController() {
        checkInitialized();
        return fanFollowController;
    }

    public static final synchronized FanFollowRepository getFanFollowRepository() {
        checkInitialized();
        return fanFollowRepository;
    }

    /**
     * If initialize was given null, it threw at its end but left initialized true and observable
     * null, so this then returns null.
     */
    public static final synchronized Observable getObservable() {
        checkInitialized();
        return observable;
    }

    public static final synchronized HomeFeedController getHomeFeedController() {
        checkInitialized();
        return homeFeedController;
    }

    public static final synchronized Imager getImager() {
        checkInitialized();
        return imager;
    }

    public static final synchronized void initialize(Observable source) {
        // Setting the flag first lets a constructor below that calls a getter pass the check. On a
        // first initialize it gets null for any field assigned after it, for example
        // getClientPrefs before clientPrefs is set. On a repeat initialize it gets the instance
        // left from the previous run.
        initialized = true;
        observable = source;
        accountController = new AccountController();
        bandFollowController = new BandFollowController();
        uploadController = new UploadController();
        reflectiveEventObserver = new ReflectiveEventObserver();
        viewUtils = new ViewUtils();
        fanFollowController = new FanFollowController();
        contentTypeRegistry = new ContentTypeRegistry();
        imager = new Imager();
        talreviaCache = new TalreviaCache();
        purchaseManager = new PurchaseManager();
        currencyManager = new CurrencyManager();
        // refresh is called once here, right after the manager is made and still under the class
        // lock. It runs before the bootstrap controller and every object assigned after it exist.
        currencyManager.refresh();
        bootstrapController = new BootstrapController();
        // The sync singleton is given this bootstrap controller as its callback. Each initialize
        // replaces the callback with the newly built controller.
        SyncController.getInstance().setBootstrapCallback(bootstrapController);
        clientPrefs = new ClientPrefs2();
        nowPlayingController = new NowPlayingController();
        collectedByStore = new CollectedByStore();
        packageDetailsFetcher = new PackageDetailsFetcher();
        supportController = new SupportController();
        settingsStore = new SettingsStore();
        fanFollowRepository = new FanFollowRepository();
        serverInfoCache = new ServerInfoCache();
        subscriptionsController = new SubscriptionsController();
        bioController = new BioController();
        talreviaFragmentHost = new TalreviaFragmentHost();
        discoverController = new DiscoverController();
        pushController = new PushController();
        loginGate = new LoginGate();
        collectionController = new CollectionController();
        homeFeedController = new HomeFeedController();
        messageController = new MessageController();
        signupController = new SignupController();
        wishlistController = new WishlistController();

        // There is no null check here, so a null source throws NullPointerException at this point,
        // after every field is assigned and with initialized already true. As with any Observable,
        // observers get the event only if the source's changed flag is set.
        observable.notifyObservers(new ControllersReadyEvent());
    }

    public static final synchronized TalreviaFragmentHost getTalreviaFragmentHost() {
        checkInitialized();
        return talreviaFragmentHost;
    }

    public static final synchronized LoginGate getLoginGate() {
        checkInitialized();
        return loginGate;
    }

    public static final synchronized PackageDetailsFetcher getPackageDetailsFetcher() {
        checkInitialized();
        return packageDetailsFetcher;
    }

    public static final synchronized MessageController getMessageController() {
        checkInitialized();
        return messageController;
    }

    /**
     * Returns the ReflectiveEventObserver field, under a getter name that differs from its type.
     */
    public static final synchronized ReflectiveEventObserver getCacheManager() {
        checkInitialized();
        return reflectiveEventObserver;
    }

    public static final synchronized ContentTypeRegistry getContentTypeRegistry() {
        checkInitialized();
        return contentTypeRegistry;
    }

    public static final synchronized NowPlayingController getNowPlayingController() {
        checkInitialized();
        return nowPlayingController;
    }

    /**
     * Returns the PurchaseManager field, under a different name.
     */
    public static final synchronized PurchaseManager getCartController() {
        checkInitialized();
        return purchaseManager;
    }

    public static final synchronized PushController getPushController() {
        checkInitialized();
        return pushController;
    }

    /**
     * The logged-in fan's new-follower counts and their change events (the collection tabs' count).
     */
    public static final SocialController socialController = new SocialController();

    /**
     * The one getter that skips checkInitialized, because the field is built at class load. It
     * works before initialize.
     */
    public static final synchronized SocialController getSocialController() {
        return socialController;
    }

    /**
     * initialize never touches this field, so once created it survives later initialize calls.
     */
    private static PlaybackController playbackController;

    /**
     * The playback modes (loop, shuffle) over the player's queue. Made on first use, since it binds
     * the player service.
     */
    public static final synchronized PlaybackController getPlaybackController() {
        checkInitialized();
        // The null check and the creation both happen under the class lock, so concurrent first
        // calls build just one instance.
        if (playbackController == null) {
            playbackController = new PlaybackController();
        }
        return playbackController;
    }

    /**
     * Like playbackController, this is not reset by initialize.
     */
    private static NetworkState networkState;

    /**
     * The device's connection state and its change events. Made on first use.
     */
    public static final synchronized NetworkState getNetworkState() {
        checkInitialized();
        if (networkState == null) {
            // Made only after the initialized check passes, so a call before initialize throws
            // instead of creating it.
            networkState = new NetworkState();
        }
        return networkState;
    }
}
