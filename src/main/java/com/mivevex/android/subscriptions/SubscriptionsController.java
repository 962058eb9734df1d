/*
 * Keeps the signed-in fan's subscriptions and band service info in memory, backed by the settings
 * store. State is loaded from settings at construction and again on a login event, cleared on a
 * logout event, and replaced when bootstrap data, fan info or a successful cancellation arrives;
 * each store call writes settings first and then rebuilds the in-memory copy. Subscription data
 * and band service data have separate locks, so the two can be read and updated independently.
 */
package com.mivevex.android.subscriptions;

import android.support.annotation.NonNull;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.BandServiceInfo;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.bootstrap.data.FanInfo;
import com.mivevex.tellato.bootstrap.data.SubscriptionInfo;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsController implements Observer {

    public static final String DEFAULT_SERVICE_NAME = "subscription";

    /**
     * Full subscription list, guarded by mSubscriptionsLock together with mSubscriptionsByBandId
     * and rebuilt alongside it on every load.
     */
    private List<SubscriptionInfo> mSubscriptions;
    private final Object mSubscriptionsLock = new Object();

    /**
     * Index from band id to each subscription that lists that band; a subscription covering two
     * bands appears under both ids.
     */
    private HashMap<Long, List<SubscriptionInfo>> mSubscriptionsByBandId;
    public Observable observable = new WeakObservable("subscriptions controller");

    /**
     * Null means no band service is stored; guarded by mBandServiceLock.
     */
    private BandServiceInfo mBandService;
    private final Object mBandServiceLock = new Object();

    private SubscriptionInfoBootstrapListener mSubsInfoBootstrapListener;
    private BandServiceInfoBootstrapListener mBandServiceBootstrapListener;

    public SubscriptionsController() {
        this.mSubsInfoBootstrapListener = new SubscriptionInfoBootstrapListener(this);
        this.mBandServiceBootstrapListener = new BandServiceInfoBootstrapListener(this);
        // Stored state is loaded from settings before the bootstrap listeners and the login
        // observer are registered, so callbacks through them never run against unloaded fields.
        loadSubscriptionInfo();
        Controllers.bootstrap().registerListener(mSubsInfoBootstrapListener);
        Controllers.bootstrap().registerListener(mBandServiceBootstrapListener);
        PlayerApplication.observable.addObserver(this);
    }

    /**
     * Stores the subscriptions and band service from a parsed FanInfo; a missing band service
     * passes null, which loadBandServiceInner turns into no band service. A JSONException is
     * rethrown unchecked.
     */
    public void onFanInfoBootstrapOrNewness(@NonNull FanInfo info) {
        try {
            final List<SubscriptionInfo> subs = info.getSubscriptions();
            storeSubscriptionInfo(SubscriptionInfo.toJSONArray(subs));

            final FanInfo.BandService service = info.getBandService();
            storeBandServiceInfo(service == null ? null : service.toJSON());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Persisting and rebuilding happen under one lock so readers never see the list and the band
     * index out of step.
     */
    public void storeSubscriptionInfo(final JSONArray rawSubscriptionInfo) {
        synchronized (mSubscriptionsLock) {
            Controllers.settings().setSubscriptions(rawSubscriptionInfo);
            loadSubscriptionInfoInner(rawSubscriptionInfo);
        }
    }

    /**
     * Persists, then reparses under the band service lock; a null argument leaves mBandService
     * null.
     */
    public void storeBandServiceInfo(final JSONObject bandServiceInfo) {
        synchronized (mBandServiceLock) {
            Controllers.settings().setBandServiceInfo(bandServiceInfo);
            loadBandServiceInner(bandServiceInfo);
        }
    }

    /**
     * @return List of fan's {@link SubscriptionInfo}
     */
    public List<SubscriptionInfo> getSubscriptionInfo() {
        // Creates empty state if nothing has loaded yet, then returns a copy so callers can
        // iterate without holding the lock.
        synchronized (mSubscriptionsLock) {
            if (mSubscriptions == null) {
                mSubscriptions = new ArrayList<SubscriptionInfo>();
                mSubscriptionsByBandId = new HashMap<>();
            }

            return new ArrayList<>(mSubscriptions); // copy, so we don't have threading issues
        }
    }


    /**
     * @return List of fan's {@link SubscriptionInfo} for given band
     */
    public List<SubscriptionInfo> getSubscriptionInfo(long bandId) {
        synchronized (mSubscriptionsLock) {
            List<SubscriptionInfo> subList;
            // Gives an empty list before any load; otherwise the index's own list for that band,
            // which is null when the band has no entry.
            if (mSubscriptionsByBandId == null) {
                subList = Collections.emptyList();
            } else {
                subList = mSubscriptionsByBandId.get(bandId);
            }

            return subList;
        }
    }

    public boolean hasSubscriptionForBand(long bandId) {
        synchronized (mSubscriptionsLock) {
            if (mSubscriptions == null) {
                mSubscriptions = new ArrayList<SubscriptionInfo>();
                mSubscriptionsByBandId = new HashMap<>();
            }

            // True only when the band has at least one subscription in the index; the lazy setup
            // above lets this run before any load.
            return mSubscriptionsByBandId.containsKey(bandId) &&
                    !mSubscriptionsByBandId.get(bandId).isEmpty();
        }
    }

    /**
     * Asks the server to cancel; on success marks the matching local subscription as cancelled at
     * its renewal date, persists the updated list and resolves, and on failure forwards the
     * message and error to the returned promise.
     */
    public Promise<Void> cancelSubscription(final SubscriptionInfo subscription) {

        final Promise<Void> result = new Promise<Void>();
        Apis.subscriptions().cancelSubscription(subscription.getId())
                .done(new Promise.DoneListener<Void>() {
                    @Override
                    public void onPromiseDone(final Void data) {
                        synchronized(mSubscriptionsLock) {
                            // We always set the cancellation date equal to the renewal date.
                            subscription.setCancellationDate(subscription.getRenewalDate());

                            try {
                                final JSONArray subsJson = new JSONArray();
                                for (SubscriptionInfo sub : mSubscriptions) {
                                    // Ids are compared through their string forms.
                                    if (String.valueOf(sub.getId()).equals(String.valueOf(subscription.getId()))) {
                                        sub.setCancellationDate(sub.getRenewalDate());
                                    }
                                    subsJson.put(sub.toJSON());
                                }
                                // Rebuilds list and index from the edited JSON; calling it while
                                // already holding mSubscriptionsLock works because Java monitors
                                // are reentrant.
                                storeSubscriptionInfo(subsJson);
                            } catch (JSONException e) {
                                // A JSON failure is only printed; the promise below still
                                // resolves, so the caller sees success even when local state was
                                // not rewritten.
                                e.printStackTrace();
                            }
                        }

                        result.resolve(data);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(final String message, final Throwable err) {
                        result.reject(message, err);
                    }
                });

        return result;
    }

    public boolean isBandWithSubscription() {
        synchronized (mBandServiceLock) {
            return isBandWithSubscriptionInner();
        }
    }

    public BandServiceInfo getService() {
        synchronized (mBandServiceLock) {
            return getServiceInner();
        }
    }

    public BandFull getBandData() {
        synchronized (mBandServiceLock) {
            return getBandDataInner();
        }
    }

    public boolean isBandWithService(long serviceID) {
        synchronized (mBandServiceLock) {
            // True only when a band service is stored and its service id equals serviceID.
            return isBandWithSubscriptionInner() &&
                    getServiceInner() != null &&
                    getServiceInner().getServiceId() == serviceID;
        }
    }

    public boolean isBandWithSubscription(long bandID) {
        synchronized (mBandServiceLock) {
            // True only when the stored band service carries band data whose id equals bandID.
            return isBandWithSubscriptionInner() &&
                    getBandDataInner() != null &&
                    getBandDataInner().getId() == bandID;
        }
    }
    //======================================================================================================
    //  PRIVATE METHODS
    //======================================================================================================

    private void loadSubscriptionInfo() {
        // The two sections take their locks one at a time, never both at once.
        synchronized (mSubscriptionsLock) {
            final JSONArray rawSubscriptionInfo = Controllers.settings().getSubscriptions();

            loadSubscriptionInfoInner(rawSubscriptionInfo);
        }

        synchronized (mBandServiceLock) {
            final JSONObject rawBandServiceInfo = Controllers.settings().getBandServiceInfo();

            loadBandServiceInner(rawBandServiceInfo);
        }
    }

    private void loadSubscriptionInfoInner(final JSONArray rawSubscriptionInfo) {
        // Both structures become empty rather than null, so later readers need no null check after
        // a load.
        if (rawSubscriptionInfo == null) {
            //  NO SAVED SUBSCRIPTION INFO.
            mSubscriptions = new ArrayList<SubscriptionInfo>();
            mSubscriptionsByBandId = new HashMap<>();
        } else {
            //  SOME SAVED SUBSCRIPTION INFO. REHYDRATE.
            mSubscriptions = SubscriptionInfo.fromJSONArray(rawSubscriptionInfo);
            mSubscriptionsByBandId = new HashMap<>();

            for (final SubscriptionInfo info : mSubscriptions) {
                // Example: subscription S covering bands 7 and 9 yields {7: [S], 9: [S]}; adding
                // S2 for band 7 makes band 7 map to [S, S2].
                for (final SubscriptionInfo.Band band : info.getBands()) {
                    if (!mSubscriptionsByBandId.containsKey(band.getId())) {
                        mSubscriptionsByBandId.put(band.getId(), new ArrayList<SubscriptionInfo>());
                    }

                    final List<SubscriptionInfo> bandSubs = mSubscriptionsByBandId.get(band.getId());
                    bandSubs.add(info);
                }
            }
        }
    }

    private void loadBandServiceInner(final JSONObject rawBandServiceInfo) {
        if (rawBandServiceInfo != null) {
            mBandService = BandServiceInfo.fromJSON(rawBandServiceInfo);
        } else {
            mBandService = null;
        }
    }

    private boolean isBandWithSubscriptionInner() {
        return (mBandService != null);
    }

    private BandFull getBandDataInner() {
        return (mBandService == null) ? null : mBandService.getBandInfo();
    }

    private BandServiceInfo getServiceInner() {
        return mBandService;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Logout empties the cached collections in place and drops the band service; settings are
        // not touched here, so a later login event reloads whatever settings still hold.
        if (data instanceof LoggedOutEvent) {
            synchronized(mSubscriptionsLock) {
                mSubscriptions.clear();
                mSubscriptionsByBandId.clear();
            }
            synchronized(mBandServiceLock) {
                mBandService = null;
            }
        }

        if (data instanceof LoggedInEvent) {
            // loadSubscriptionInfo takes each lock itself.
            loadSubscriptionInfo();
        }
    }

    /**
     * Keys are copied under the lock and unboxed afterward, so the lock is not held while building
     * the array; order follows the HashMap's key order.
     */
    public long[] getSubscriptionBandIds() {
        List<Long> bandIds = new ArrayList<Long>(10);

        synchronized(mSubscriptionsLock) {
            bandIds.addAll(mSubscriptionsByBandId.keySet());
        }

        final long[] result = new long[bandIds.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = bandIds.get(i);
        }

        return result;
    }

    public boolean useSubscriptionWording(long bandId) {
        // Returns true for every bandId.
        return true;
    }
    //======================================================================================================
    //  LISTENER CLASSES
    //======================================================================================================

    private static class SubscriptionInfoBootstrapListener extends BootstrapController.Listener {
        private final SubscriptionsController mParent;

        SubscriptionInfoBootstrapListener(final SubscriptionsController parent) {
            super("fan_info");
            mParent = parent;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(final JSONObject data) {
            final JSONArray subscriptionInfo = data.optJSONArray("subscriptions_info");
            if (subscriptionInfo != null) {
                mParent.storeSubscriptionInfo(subscriptionInfo);
            }

            return new Promise<Boolean>().resolve(true);
        }
    }

    /**
     * Same pattern for "band_service"; its absence leaves an existing band service in place,
     * unlike onFanInfoBootstrapOrNewness, which stores null.
     */
    private static class BandServiceInfoBootstrapListener extends BootstrapController.Listener {
        private final SubscriptionsController mParent;

        BandServiceInfoBootstrapListener(final SubscriptionsController parent) {
            super("fan_info");
            mParent = parent;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(final JSONObject data) {
            final JSONObject serviceInfo = data.optJSONObject("band_service");
            if (serviceInfo != null) {
                mParent.storeBandServiceInfo(serviceInfo);
            }

            return new Promise<Boolean>().resolve(true);
        }
    }
}
