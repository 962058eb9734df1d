/*
 * Builds and holds one shared instance of each app-wide controller and service, and hands them out
 * through static getters. A caller must run one of the init methods first: it records the
 * Observable used for app-wide events, creates every instance in a fixed order, and then posts a
 * ControllersReadyEvent on that Observable. Every getter and observer method checks the
 * initialized flag and throws IllegalStateException before init has run. All public methods except
 * the no-argument init lock on the class, so values written by init on one thread are seen by
 * getters called on another.
 */
package com.mivevex.generated;

import android.support.annotation.NonNull;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.LoginRequiredController;
import com.mivevex.android.auth.SignupController;
import com.mivevex.android.band.BandController;
import com.mivevex.android.band.BandFollowController;
import com.mivevex.android.bcweekly.BCWeeklyController;
import com.mivevex.android.collection.CollectionController;
import com.mivevex.android.collection.SocialController;
import com.mivevex.android.collection.WishlistController;
import com.mivevex.android.controller.CollectedByController;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.controller.NavController;
import com.mivevex.android.controller.ServerInfoController;
import com.mivevex.android.controller.StreamUrlRefreshController;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.discover.DiscoverFollowController;
import com.mivevex.android.fan.FanFollowController;
import com.mivevex.android.fan.FansController;
import com.mivevex.android.home.HomeController;
import com.mivevex.android.messaging.MessageController;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.network.Imager;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.nowplaying.NowPlayingController;
import com.mivevex.android.playback.CacheAheadController;
import com.mivevex.android.playback.ContextTrackResumeController;
import com.mivevex.android.playback.PlaybackController;
import com.mivevex.android.polling.PollingController;
import com.mivevex.android.purchasing.ClientPrefsController;
import com.mivevex.android.purchasing.CurrencyController;
import com.mivevex.android.purchasing.PurchasingController;
import com.mivevex.android.push.PushNotificationController;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.settings.BioController;
import com.mivevex.android.settings.SettingsController;
import com.mivevex.android.sitesearch.CollectionSearchController;
import com.mivevex.android.sitesearch.SearchController;
import com.mivevex.android.stats.StatsController;
import com.mivevex.android.subscriptions.SubscriptionsController;
import com.mivevex.android.support.SupportController;
import com.mivevex.android.sync.CollectionSyncController;
import com.mivevex.android.sync.WishlistSyncController;
import com.mivevex.android.talrevia.MerchController;
import com.mivevex.android.talrevia.TalreviaInfoController;
import com.mivevex.android.upload.UploadController;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * Static-only holder; it has no constructor of its own, so nothing here stops a caller from
 * creating an instance, but any instance would have no state, since every field is static.
 */
public final class Controllers {
  /**
   * Only init sets this flag, and nothing clears it, so once init has run the getters pass their
   * check for the rest of the process.
   */
  private static boolean sInitialized = false;

  /**
   * Receives the ready event and the observers added through addObserver; a later init call
   * replaces it, and observers added to the previous Observable are not moved to the new one.
   */
  private static Observable sObservable;

  /**
   * Each field below is written only by init and read only through its matching getter, so a field
   * is null until init reaches its assignment.
   */
  private static ContextTrackResumeController sContextTrackResume;
  private static DiscoverFollowController sDiscoverFollow;
  private static BandController sBands;
  private static StreamUrlRefreshController sStreamUrlRefresher;
  private static UploadController sUploads;
  private static SocialController sSocial;
  private static BandFollowController sBandFollow;
  private static PlaybackController sPlayback;
  private static MonkeyController sMonkey;
  private static ModelController sModel;
  private static ViewUtils sViews;
  private static FanFollowController sFanFollow;
  private static NavController sNav;
  private static SearchController sSearch;
  private static NetworkState sNetwork;
  private static TalreviaInfoController sTalreviaInfo;
  private static PurchasingController sPurchasing;
  private static Imager sImager;
  private static BootstrapController sBootstrap;
  private static ClientPrefsController sClientPrefs;
  private static NowPlayingController sNowPlaying;
  private static CollectedByController sCollectedBy;
  private static MessageController sMessages;
  private static PollingController sPolling;
  private static MerchController sMerch;
  private static CollectionSearchController sCollectionSearch;
  private static CacheAheadController sCacheAhead;
  private static StatsController sStats;
  private static CurrencyController sCurrencies;
  private static SupportController sSupport;
  private static BCWeeklyController sBcweekly;
  private static SettingsController sSettings;
  private static FansController sFans;
  private static ServerInfoController sServerInfo;
  private static SubscriptionsController sSubscriptions;
  private static BioController sBio;
  private static LoginController sLogin;
  private static DiscoverController sDiscover;
  private static PushNotificationController sPush;
  private static WishlistSyncController sWishlistSync;
  private static CollectionSyncController sCollectionSync;
  private static LoginRequiredController sLoginRequired;
  private static HomeController sHome;
  private static CollectionController sCollection;
  private static SignupController sSignup;
  private static WishlistController sWishlist;

  /**
   * Convenience entry point that creates a WeakObservable labelled "Controllers" and passes it to
   * the locking init, so both paths run the same setup.
   */
  public static final void init() {
    init(new WeakObservable("Controllers"));
  }

  /**
   * Callers who need to see the ready event must attach their observers to the Observable before
   * passing it in, because addObserver refuses to run until init has set the flag. Calling init
   * again replaces every instance with a fresh one, and callers that kept references to the old
   * ones keep using those.
   */
  public static final synchronized void init(@NonNull Observable observable) {
    // The flag is set before any instance is built, so a constructor that calls a getter passes
    // the check; it still gets null for any field assigned further down, for example sPlayback
    // when called while sBands is being built.
    sInitialized = true;
    sObservable = observable;

    // Creation runs top to bottom in this order, so an instance whose constructor relies on
    // another must appear after it in this list.
    sContextTrackResume = new ContextTrackResumeController();
    sDiscoverFollow = new DiscoverFollowController();
    sBands = new BandController();
    sStreamUrlRefresher = new StreamUrlRefreshController();
    sUploads = new UploadController();
    sSocial = new SocialController();
    sBandFollow = new BandFollowController();
    sPlayback = new PlaybackController();
    sMonkey = new MonkeyController();
    sModel = new ModelController();
    // ViewUtils and, further down, NetworkState and Imager are created and returned the same way
    // as the controllers, although their types are not controllers.
    sViews = new ViewUtils();
    sFanFollow = new FanFollowController();
    sNav = new NavController();
    sSearch = new SearchController();
    sNetwork = new NetworkState();
    sTalreviaInfo = new TalreviaInfoController();
    sPurchasing = new PurchasingController();
    sImager = new Imager();
    sBootstrap = new BootstrapController();
    sClientPrefs = new ClientPrefsController();
    sNowPlaying = new NowPlayingController();
    sCollectedBy = new CollectedByController();
    sMessages = new MessageController();
    sPolling = new PollingController();
    sMerch = new MerchController();
    sCollectionSearch = new CollectionSearchController();
    sCacheAhead = new CacheAheadController();
    sStats = new StatsController();
    sCurrencies = new CurrencyController();
    sSupport = new SupportController();
    sBcweekly = new BCWeeklyController();
    sSettings = new SettingsController();
    sFans = new FansController();
    sServerInfo = new ServerInfoController();
    sSubscriptions = new SubscriptionsController();
    sBio = new BioController();
    sLogin = new LoginController();
    sDiscover = new DiscoverController();
    sPush = new PushNotificationController();
    sWishlistSync = new WishlistSyncController();
    sCollectionSync = new CollectionSyncController();
    sLoginRequired = new LoginRequiredController();
    sHome = new HomeController();
    sCollection = new CollectionController();
    sSignup = new SignupController();
    sWishlist = new WishlistController();

    // The event goes out only after all fields are assigned, so an observer reacting to it can
    // call any getter and get a non-null instance. Notification runs on the thread that called
    // init while it still holds the class lock; Java monitors are reentrant, so that thread's
    // observers can call getters without deadlock, while other threads block until init returns.
    sObservable.notifyObservers(new ControllersReadyEvent());
  }

  /**
   * Returns the same Observable that receives the ready event, so code can attach to it directly
   * instead of going through addObserver and deleteObserver.
   */
  public static final synchronized Observable getObservable() {
    assertInitialized();
    return sObservable;
  }

  /**
   * Delegates to the current Observable under the class lock, so an observer added while a second
   * init call is running goes to either the old or the new Observable, never half of each.
   */
  public static final synchronized void addObserver(Observer observer) {
    assertInitialized();
    sObservable.addObserver(observer);
  }

  /**
   * Removes the observer only from the Observable now in use; if init has since replaced it, an
   * observer registered on the earlier one stays attached there.
   */
  public static final synchronized void deleteObserver(Observer observer) {
    assertInitialized();
    sObservable.deleteObserver(observer);
  }

  /**
   * Each getter below follows the same pattern: the check throws before init, and the class lock
   * makes the returned reference the one init last wrote, not a stale or partly published value.
   */
  public static final synchronized ContextTrackResumeController contextTrackResume() {
    assertInitialized();
    return sContextTrackResume;
  }

  public static final synchronized DiscoverFollowController discoverFollow() {
    assertInitialized();
    return sDiscoverFollow;
  }

  public static final synchronized BandController bands() {
    assertInitialized();
    return sBands;
  }

  public static final synchronized StreamUrlRefreshController streamUrlRefresher() {
    assertInitialized();
    return sStreamUrlRefresher;
  }

  public static final synchronized UploadController uploads() {
    assertInitialized();
    return sUploads;
  }

  public static final synchronized SocialController social() {
    assertInitialized();
    return sSocial;
  }

  public static final synchronized BandFollowController bandFollow() {
    assertInitialized();
    return sBandFollow;
  }

  public static final synchronized PlaybackController playback() {
    assertInitialized();
    return sPlayback;
  }

  public static final synchronized MonkeyController monkey() {
    assertInitialized();
    return sMonkey;
  }

  public static final synchronized ModelController model() {
    assertInitialized();
    return sModel;
  }

  public static final synchronized ViewUtils views() {
    assertInitialized();
    return sViews;
  }

  public static final synchronized FanFollowController fanFollow() {
    assertInitialized();
    return sFanFollow;
  }

  public static final synchronized NavController nav() {
    assertInitialized();
    return sNav;
  }

  public static final synchronized SearchController search() {
    assertInitialized();
    return sSearch;
  }

  public static final synchronized NetworkState network() {
    assertInitialized();
    return sNetwork;
  }

  public static final synchronized TalreviaInfoController talreviaInfo() {
    assertInitialized();
    return sTalreviaInfo;
  }

  public static final synchronized PurchasingController purchasing() {
    assertInitialized();
    return sPurchasing;
  }

  public static final synchronized Imager imager() {
    assertInitialized();
    return sImager;
  }

  public static final synchronized BootstrapController bootstrap() {
    assertInitialized();
    return sBootstrap;
  }

  public static final synchronized ClientPrefsController clientPrefs() {
    assertInitialized();
    return sClientPrefs;
  }

  public static final synchronized NowPlayingController nowPlaying() {
    assertInitialized();
    return sNowPlaying;
  }

  public static final synchronized CollectedByController collectedBy() {
    assertInitialized();
    return sCollectedBy;
  }

  public static final synchronized MessageController messages() {
    assertInitialized();
    return sMessages;
  }

  public static final synchronized PollingController polling() {
    assertInitialized();
    return sPolling;
  }

  public static final synchronized MerchController merch() {
    assertInitialized();
    return sMerch;
  }

  public static final synchronized CollectionSearchController collectionSearch() {
    assertInitialized();
    return sCollectionSearch;
  }

  public static final synchronized CacheAheadController cacheAhead() {
    assertInitialized();
    return sCacheAhead;
  }

  public static final synchronized StatsController stats() {
    assertInitialized();
    return sStats;
  }

  public static final synchronized CurrencyController currencies() {
    assertInitialized();
    return sCurrencies;
  }

  public static final synchronized SupportController support() {
    assertInitialized();
    return sSupport;
  }

  public static final synchronized BCWeeklyController bcweekly() {
    assertInitialized();
    return sBcweekly;
  }

  public static final synchronized SettingsController settings() {
    assertInitialized();
    return sSettings;
  }

  public static final synchronized FansController fans() {
    assertInitialized();
    return sFans;
  }

  public static final synchronized ServerInfoController serverInfo() {
    assertInitialized();
    return sServerInfo;
  }

  public static final synchronized SubscriptionsController subscriptions() {
    assertInitialized();
    return sSubscriptions;
  }

  public static final synchronized BioController bio() {
    assertInitialized();
    return sBio;
  }

  public static final synchronized LoginController login() {
    assertInitialized();
    return sLogin;
  }

  public static final synchronized DiscoverController discover() {
    assertInitialized();
    return sDiscover;
  }

  public static final synchronized PushNotificationController push() {
    assertInitialized();
    return sPush;
  }

  public static final synchronized WishlistSyncController wishlistSync() {
    assertInitialized();
    return sWishlistSync;
  }

  public static final synchronized CollectionSyncController collectionSync() {
    assertInitialized();
    return sCollectionSync;
  }

  public static final synchronized LoginRequiredController loginRequired() {
    assertInitialized();
    return sLoginRequired;
  }

  public static final synchronized HomeController home() {
    assertInitialized();
    return sHome;
  }

  public static final synchronized CollectionController collection() {
    assertInitialized();
    return sCollection;
  }

  public static final synchronized SignupController signup() {
    assertInitialized();
    return sSignup;
  }

  public static final synchronized WishlistController wishlist() {
    assertInitialized();
    return sWishlist;
  }

  /**
   * Guard shared by every getter and by the observer methods; it tests only the flag, not whether
   * a particular field has been assigned yet.
   */
  private static void assertInitialized() {
    if (!sInitialized) {
      // Unchecked exception, so callers that run before init fail at the call site instead of
      // getting a null back.
      throw new IllegalStateException("Controllers.init() has not been called.");
    }
  }
}
