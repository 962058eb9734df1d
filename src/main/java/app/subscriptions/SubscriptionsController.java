/*
 * Holds the fan's subscriptions and band service info in memory and keeps them in step with the
 * settings store cache. The constructor loads the cache, registers two bootstrap listeners that
 * save fresh data from each bootstrap response, and observes Controllers and app events.
 * subscriptionsLock guards the subscription list and its by-band index, which
 * setSubscriptionsFromJson replaces together. bandLock guards bandService. The Unlocked getters
 * and the FromJson setters expect the caller to hold the matching lock. The save methods write the
 * cache first and then rebuild memory from the same JSON.
 */
package app.subscriptions;

import com.mivevex.android.TellaTo;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.BandServiceInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.tellato.user.data.SubscriptionInfo;

import api.Apis;
import api.Controllers;
import com.mivevex.generated.ApisReadyEvent;

import app.model.FlagHolder;
import app.model.LabelHolder;
import com.mivevex.android.root.BootstrapController;

import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsController implements Observer {

    public final Object subscriptionsLock = new Object();
    public List<SubscriptionInfo> subscriptions;
    /**
     * Maps each band id to every subscription that lists that band, so a subscription covering two
     * bands appears under both keys.
     */
    public HashMap<Long, List<SubscriptionInfo>> subscriptionsByBand;

    public final Object bandLock = new Object();
    public BandServiceInfo bandService;

    /**
     * Its observers receive the upper-cased strings forwarded by update().
     */
    public Observable subscriptionsObservable = new WeakObservable("subscriptions controller");

    // BootstrapListener
    public SubscriptionsSyncListener subscriptionsSyncListener = new SubscriptionsSyncListener(this);
    public BandServiceSyncListener bandServiceSyncListener = new BandServiceSyncListener(this);

    public SubscriptionsController() {
        // Cached state is loaded before the listeners and observers are registered, so both fields
        // are already set when their callbacks arrive.
        loadFromCache();
        Controllers.getBootstrapController().addBootstrapListener(subscriptionsSyncListener);
        Controllers.getBootstrapController().addBootstrapListener(bandServiceSyncListener);
        Controllers.addObserver(this);
        TellaTo.appEvents.addObserver(this);
    }

    /**
     * On API success the subscription is marked cancelled as of its renewal date, the whole list
     * is written back to JSON and saved, and the promise resolves. On failure the reason and
     * exception are passed through. A JSONException is printed and the promise still resolves.
     */
    public Promise<Void> cancelSubscription(SubscriptionInfo subscription) {
        final Promise<Void> promise = new Promise<>();
        Apis.getSubscriptionCanceller().cancelSubscription(subscription.getId())
                .addSuccessListener(new Promise.SuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        synchronized (subscriptionsLock) {
                            // update subscription end date
                            subscription.setCancellationDate(subscription.getRenewalDate());
                            try {
                                JSONArray jsonArray = new JSONArray();
                                // The entry whose id matches is updated too, which also covers an
                                // argument that is a different instance from the stored one.
                                for (SubscriptionInfo sub : subscriptions) {
                                    if (sub.getId() == subscription.getId()) {
                                        sub.setCancellationDate(sub.getRenewalDate());
                                    }
                                    jsonArray.put(sub.toJSON());
                                }
                                // saveSubscriptions takes subscriptionsLock again; Java monitors
                                // are reentrant on the same thread, so this does not block.
                                saveSubscriptions(jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        promise.resolve(result);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String reason, Throwable exception) {
                        promise.fail(reason, exception);
                    }
                });
        return promise;
    }

    public BandFull getBand() {
        synchronized (bandLock) {
            return getBandUnlocked();
        }
    }

    /**
     * The caller must hold bandLock. Returns null both when there is no band service and when it
     * has no band info.
     */
    public final BandFull getBandUnlocked() {
        if (bandService == null) {
            return null;
        } else {
            return bandService.getBandInfo();
        }
    }

    public BandServiceInfo getBandServiceInfo() {
        synchronized (bandLock) {
            return getBandServiceUnlocked();
        }
    }

    public final BandServiceInfo getBandServiceUnlocked() {
        return bandService;
    }

    /**
     * Keys are copied under the lock and unboxed outside it. The initial 10 is only a capacity
     * hint, and the order follows HashMap iteration.
     */
    public long[] getSubscribedBandIds() {
        int len = 10;
        List<Long> tempList = new ArrayList<>(len);
        synchronized (subscriptionsLock) {
            tempList.addAll(subscriptionsByBand.keySet());
        }
        len = tempList.size();
        long[] result = new long[len];
        for (int i = 0; i < len; i++) {
            result[i] = tempList.get(i);
        }
        return result;
    }

    public List<SubscriptionInfo> getSubscriptions() {
        synchronized (subscriptionsLock) {
            // Creates both fields at once so the list and the index are never out of step.
            if (subscriptions == null) {
                subscriptions = new ArrayList<>();
                subscriptionsByBand = new HashMap<>();
            }
            // Returns a copy so callers can iterate without the lock while saves replace the list.
            List<SubscriptionInfo> list = new ArrayList<>(subscriptions);
            return list;
        }
    }

    public boolean isSubscribed(long bandID) {
        synchronized (subscriptionsLock) {
            if (subscriptions == null) {
                subscriptions = new ArrayList<>();
                subscriptionsByBand = new HashMap<>();
            }
            // True only when the band has a key and at least one subscription under it.
            return (subscriptionsByBand.containsKey(bandID) && !subscriptionsByBand.get(bandID).isEmpty());
        }
    }

    public boolean isOwnBand(long bandID) {
        synchronized (bandLock) {
            if (!hasBandService()) {
                return false;
            }
            BandBasic band = getBandUnlocked();
            return (band != null && band.getID() == bandID);
        }
    }

    public final boolean hasBandService() {
        return (bandService != null);
    }

    /**
     * The caller must hold bandLock. A null object clears the band service.
     */
    public final void setBandServiceFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            bandService = BandServiceInfo.fromJSON(jsonObject);
        } else {
            bandService = null;
        }
    }

    public final void loadFromCache() {
        synchronized (subscriptionsLock) {
            setSubscriptionsFromJson(Controllers.getSettingsStore().getSubscriptionsJson());
        }
        synchronized (bandLock) {
            setBandServiceFromJson(Controllers.getSettingsStore().getBandServiceJson());
        }
    }

    /**
     * The caller must hold subscriptionsLock. A null array gives empty state. Example: A with
     * bands 1 and 2, and B with band 2, give {1: [A], 2: [A, B]}.
     */
    public final void setSubscriptionsFromJson(JSONArray subscriptionsJson) {
        if (subscriptionsJson == null) {
            subscriptions = new ArrayList<>();
            subscriptionsByBand = new HashMap<>();
        } else {
            subscriptions = SubscriptionInfo.fromJSONArray(subscriptionsJson);
            subscriptionsByBand = new HashMap<>();
            for (SubscriptionInfo subscription : subscriptions) {
                for (SubscriptionInfo.Band band : subscription.getBands()) {
                    if (!subscriptionsByBand.containsKey(band.getId())) {
                        subscriptionsByBand.put(band.getId(), new ArrayList<>());
                    }
                    subscriptionsByBand.get(band.getId()).add(subscription);
                }
            }
        }
    }

    public void saveBandService(JSONObject bandService) {
        synchronized (bandLock) {
            // Cache and memory are both updated inside bandLock, so readers never see the cache
            // updated while memory is not.
            Controllers.getSettingsStore().saveBandServiceJson(bandService);
            setBandServiceFromJson(bandService);
        }
    }

    public void saveSubscriptions(JSONArray subs) {
        synchronized (subscriptionsLock) {
            Controllers.getSettingsStore().saveSubscriptionsJson(subs);
            setSubscriptionsFromJson(subs);
        }
    }

    /**
     * Returns true for any id.
     */
    public boolean isAllowed(long talreviaId) {
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Clears only the in-memory state; the cached JSON stays, and a later LabelHolder reload
        // brings it back.
        if (arg instanceof FlagHolder) {
            synchronized (subscriptionsLock) {
                // clear() needs non-null fields; loadFromCache in the constructor sets them.
                subscriptions.clear();
                subscriptionsByBand.clear();
            }
            synchronized (bandLock) {
                bandService = null;
            }
        }
        if (arg instanceof LabelHolder) {
            loadFromCache();
        }
        if (arg instanceof ApisReadyEvent) {
            Controllers.getCacheManager().modelObservable.register(this);
        }
        if (arg instanceof String) {
            // Locale.US makes the upper-casing independent of the device locale.
            subscriptionsObservable.notifyObservers(arg.toString().toUpperCase(Locale.US));
        }
    }

    public static class SubscriptionsSyncListener implements BootstrapController.BootstrapListener {

        public final SubscriptionsController controller;

        public SubscriptionsSyncListener(SubscriptionsController controller) {
            this.controller = controller;
        }

        /**
         * Saves only when the response has fan info and a subscription list. A null list leaves
         * the state as it is, while an empty list clears it. It resolves true in every case, so
         * the bootstrap is never held up.
         */
        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse response) {
            if (response != null && response.getFanInfo() != null) {
                List<SubscriptionInfo> subscriptions = response.getFanInfo().getSubscriptions();
                if (subscriptions != null) {
                    try {
                        JSONArray subscriptionsJson = SubscriptionInfo.toJSONArray(subscriptions);
                        controller.saveSubscriptions(subscriptionsJson);
                    } catch (JSONException ignore) {
                    }
                }
            }
            return new Promise<Boolean>().resolve(true);
        }
    }

    public static class BandServiceSyncListener implements BootstrapController.BootstrapListener {

        public final SubscriptionsController controller;

        public BandServiceSyncListener(SubscriptionsController controller) {
            this.controller = controller;
        }

        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse response) {
            if (response != null) {
                FanInfo.BandService bandService = null;
                    if (response.getFanInfo() != null) {
                        bandService = response.getFanInfo().getBandService();
                    }
                // A missing band service in the response keeps the cached one instead of clearing
                // it.
                if (bandService != null) {
                    // Update latest band service into cache
                    try {
                        controller.saveBandService(bandService.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new Promise<Boolean>().resolve(true);
        }
    }
}
