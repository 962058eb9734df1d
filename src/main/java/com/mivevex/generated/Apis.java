/*
 * Creates one shared instance of every network API and hands each out through a static accessor.
 * init() must run before any accessor, addObserver or deleteObserver, since each of these checks
 * the flag set by init() and otherwise throws IllegalStateException. The band, fan and weekly APIs
 * are wrapped in caching decorators around their networked class, while the rest use the networked
 * class directly. The Observable passed to init() is kept so callers can register for the
 * ApisReadyEvent that init() posts as its last step.
 */
package com.mivevex.generated;

import com.mivevex.android.auth.network.AccountApi;
import com.mivevex.android.auth.network.NetworkedAccountApi;
import com.mivevex.android.band.network.BandApi;
import com.mivevex.android.band.network.CachedBandApi;
import com.mivevex.android.band.network.NetworkedBandApi;
import com.mivevex.android.bcweekly.network.BCWeeklyApi;
import com.mivevex.android.bcweekly.network.CachedBCWeeklyApi;
import com.mivevex.android.bcweekly.network.NetworkedBCWeeklyApi;
import com.mivevex.android.discover.network.DiscoverApi;
import com.mivevex.android.discover.network.NetworkedDiscoverApi;
import com.mivevex.android.fan.network.CachedFanApi;
import com.mivevex.android.fan.network.FanApi;
import com.mivevex.android.fan.network.NetworkedFanApi;
import com.mivevex.android.home.network.HomeAPI;
import com.mivevex.android.home.network.NetworkedHomeAPI;
import com.mivevex.android.messaging.api.MessagingApi;
import com.mivevex.android.messaging.api.NetworkedMessagingApi;
import com.mivevex.android.network.API;
import com.mivevex.android.polling.network.NetworkedPollingApi;
import com.mivevex.android.polling.network.PollingApi;
import com.mivevex.android.purchasing.network.NetworkedPurchasingApi;
import com.mivevex.android.purchasing.network.PurchasingApi;
import com.mivevex.android.root.BootstrapAPI;
import com.mivevex.android.root.NetworkedBootstrapAPI;
import com.mivevex.android.settings.network.BioApi;
import com.mivevex.android.settings.network.NetworkedBioApi;
import com.mivevex.android.sitesearch.network.NetworkedSearchApi;
import com.mivevex.android.sitesearch.network.SearchApi;
import com.mivevex.android.stats.network.NetworkedStatsApi;
import com.mivevex.android.stats.network.StatsApi;
import com.mivevex.android.subscriptions.network.NetworkedSubscriptionsAPI;
import com.mivevex.android.subscriptions.network.SubscriptionsAPI;
import com.mivevex.android.support.network.NetworkedSupportApi;
import com.mivevex.android.support.network.SupportApi;
import com.mivevex.android.talrevia.network.MerchApi;
import com.mivevex.android.talrevia.network.NetworkedMerchApi;

import java.util.Observable;
import java.util.Observer;

/**
 * Apis holds global instances of all API objects and hands them out on-demand as needed. It should
 * be initialized as early as possible in your app's lifecycle. During init(), an ApisReadyEvent is
 * passed to the provided Observable. You must provide an Observable that has the same lifecycle as
 * your app -- it's ok for it to be static.
 */
@SuppressWarnings("ALL")
public final class Apis {
	/**
	 * Only init() sets this, and nothing resets it; it is the one thing assertInitialized()
	 * checks, so a second init() simply replaces every instance.
	 */
	private static boolean sInitialized = false;
	/**
	 * May be null; init(), addObserver and deleteObserver all skip the Observable in that case
	 * instead of failing.
	 */
	private static Observable sObservable;
	private static API sRoot;
	private static DiscoverApi sDiscover;
	private static SubscriptionsAPI sSubscriptions;
	private static PurchasingApi sPurchasing;
	private static BCWeeklyApi sBcweekly;
	private static BioApi sBio;
	private static PollingApi sPolling;
	private static BootstrapAPI sBootstrap;
	private static HomeAPI sHome;
	private static MessagingApi sMessaging;
	private static MerchApi sMerch;
	private static FanApi sFan;
	private static SearchApi sSearch;
	private static StatsApi sStats;
	private static BandApi sBand;
	private static SupportApi sSupport;
	private static AccountApi sAccount;

	/**
	 * Calling this again builds fresh instances, but references handed out earlier keep pointing
	 * at the old objects.
	 */
	public static final void init(Observable notify) {
		sInitialized = true;
		sObservable = notify;
		sRoot = new API();
		sDiscover = new NetworkedDiscoverApi();
		sSubscriptions = new NetworkedSubscriptionsAPI();
		sPurchasing = new NetworkedPurchasingApi();
		// Callers always receive the caching wrapper, which is given the networked implementation
		// to delegate to.
		sBcweekly = new CachedBCWeeklyApi(new NetworkedBCWeeklyApi());
		sBio = new NetworkedBioApi();
		sPolling = new NetworkedPollingApi();
		sBootstrap = new NetworkedBootstrapAPI();
		sHome = new NetworkedHomeAPI();
		sMessaging = new NetworkedMessagingApi();
		sMerch = new NetworkedMerchApi();
		sFan = new CachedFanApi(new NetworkedFanApi());
		sSearch = new NetworkedSearchApi();
		sStats = new NetworkedStatsApi();
		sBand = new CachedBandApi(new NetworkedBandApi());
		sSupport = new NetworkedSupportApi();
		sAccount = new NetworkedAccountApi();
		// java.util.Observable only delivers to observers already registered, and only when it has
		// been marked changed, so whether anyone receives this event depends on the supplied
		// Observable.
		if (null != sObservable) {
			sObservable.notifyObservers(new ApisReadyEvent());
		}
	}

	/**
	 * Requires init() first, so observers added through this method cannot be registered in time
	 * for the ready event posted inside init().
	 */
	public static final void addObserver(Observer observer) {
		assertInitialized();
		if (null != sObservable) {
			sObservable.addObserver(observer);
		}
	}

	public static final void deleteObserver(Observer observer) {
		assertInitialized();
		if (null != sObservable) {
			sObservable.deleteObserver(observer);
		}
	}

	public static API root() {
		assertInitialized();
		return sRoot;
	}

	/**
	 * Every accessor follows the same pattern: fail fast if init() has not run, then return the
	 * shared instance, which is the same object on every call until init() runs again.
	 */
	public static final DiscoverApi discover() {
		assertInitialized();
		return sDiscover;
	}

	public static final SubscriptionsAPI subscriptions() {
		assertInitialized();
		return sSubscriptions;
	}

	public static final PurchasingApi purchasing() {
		assertInitialized();
		return sPurchasing;
	}

	public static final BCWeeklyApi bcweekly() {
		assertInitialized();
		return sBcweekly;
	}

	public static final BioApi bio() {
		assertInitialized();
		return sBio;
	}

	public static final PollingApi polling() {
		assertInitialized();
		return sPolling;
	}

	public static final BootstrapAPI bootstrap() {
		assertInitialized();
		return sBootstrap;
	}

	public static final HomeAPI home() {
		assertInitialized();
		return sHome;
	}

	public static final MessagingApi messaging() {
		assertInitialized();
		return sMessaging;
	}

	public static final MerchApi merch() {
		assertInitialized();
		return sMerch;
	}

	public static final FanApi fan() {
		assertInitialized();
		return sFan;
	}

	public static final SearchApi search() {
		assertInitialized();
		return sSearch;
	}

	public static final StatsApi stats() {
		assertInitialized();
		return sStats;
	}

	public static final BandApi band() {
		assertInitialized();
		return sBand;
	}

	public static final SupportApi support() {
		assertInitialized();
		return sSupport;
	}

	public static final AccountApi account() {
		assertInitialized();
		return sAccount;
	}

	/**
	 * Guards every public method except init() itself.
	 */
	private static void assertInitialized() {
		if (!sInitialized) {
			throw new IllegalStateException("Apis.init() has not been called.");
		}
	}
}
