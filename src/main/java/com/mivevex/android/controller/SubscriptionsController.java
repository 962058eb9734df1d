/*
 * Holds the user's subscriptions and, when present, the band service info, both loaded from
 * persisted settings and rebuilt from them after every store. Subscriptions are also indexed by
 * band id, so band checks are map lookups. Posting and deleting artist messages go through the
 * API; when a reply carries ok true, the shared feed and mini feed are replaced from that reply.
 * Observers registered on observable receive a BandMessageEvent after the server accepts a post.
 */
package com.mivevex.android.controller;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.band.BandMessage;
import com.mivevex.android.model.band.BandServiceInfo;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.subscriptions.SubscriptionInfo;
import com.mivevex.android.util.BCObservable;
import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsController {

    private final PlayerApplication mApp;

    /**
     * Public so screens can register on it; postMessage sends a BandMessageEvent through it.
     */
    public Observable observable = new BCObservable();
    private List<SubscriptionInfo> mSubscriptions;
    /**
     * Maps each band id to every subscription covering that band; loadSubscriptionInfo rebuilds it
     * wholesale instead of editing it in place.
     */
    private HashMap<Long, List<SubscriptionInfo>> mSubscriptionsByBandId;
    /**
     * Null when settings hold no band service info; isBandWithSubscription and getBandData depend
     * on this.
     */
    private BandServiceInfo mBandService;

    public SubscriptionsController(PlayerApplication app) {
        mApp = app;
        // Loads once at construction so the getters work without a prior store call.
        loadSubscriptionInfo();
    }

    private void loadSubscriptionInfo() {
        JSONArray rawSubscriptionInfo = mApp.settings().getSubscriptions();
        if (rawSubscriptionInfo == null) {
            mSubscriptions = new ArrayList<>();
            mSubscriptionsByBandId = new HashMap<>();
        } else {
            mSubscriptions = SubscriptionInfo.fromJSONArray(rawSubscriptionInfo);
            mSubscriptionsByBandId = new HashMap<>();
            // A subscription naming two bands lands in both bands' lists, and a band named by two
            // subscriptions gets a list of two, so each list's size counts the subscriptions for
            // that band.
            for (SubscriptionInfo info : mSubscriptions) {
                for (SubscriptionInfo.SubscriptionBand band : info.getBands()) {
                    if (! mSubscriptionsByBandId.containsKey(band.getId())) {
                        mSubscriptionsByBandId.put(band.getId(), new ArrayList<SubscriptionInfo>());
                    }
                    List<SubscriptionInfo> bandSubs = mSubscriptionsByBandId.get(band.getId());
                    bandSubs.add(info);
                }
            }
        }

        JSONObject rawBandServiceInfo = mApp.settings().getBandServiceInfo();
        if (rawBandServiceInfo != null) {
            mBandService = BandServiceInfo.fromJSON(rawBandServiceInfo);
        } else {
            mBandService = null;
        }
    }

    /**
     * Persists first and then reloads, so in-memory state mirrors what settings return rather than
     * the raw array passed in.
     */
    public void storeSubscriptionInfo(JSONArray rawSubscriptionInfo) {
        mApp.settings().setSubscriptions(rawSubscriptionInfo);
        loadSubscriptionInfo();
    }

    public void storeBandServiceInfo(JSONObject bandServiceInfo) {
        mApp.settings().setBandServiceInfo(bandServiceInfo);
        loadSubscriptionInfo();
    }

    public List<SubscriptionInfo> getSubscriptionInfo() {
        if (mSubscriptions == null) {
            mSubscriptions = new ArrayList<>();
            mSubscriptionsByBandId = new HashMap<>();
        }
        return mSubscriptions;
    }

    public boolean hasSubscriptionForBand(long bandId) {
        if (mSubscriptions == null) {
            mSubscriptions = new ArrayList<>();
            mSubscriptionsByBandId = new HashMap<>();
        }
        // A band counts only if its list is non-empty.
        return mSubscriptionsByBandId.containsKey(bandId) && mSubscriptionsByBandId.get(bandId).size() > 0;
    }

    public void cancelSubscription(SubscriptionInfo subscription) {
        // Marks the subscription as ending on its renewal date, then re-serializes the whole
        // current list and stores it. If serializing throws, the error is only printed and
        // settings are left unchanged, although the date was already set on the object.
        subscription.setCancellationDate(subscription.getRenewalDate());
        try {
            JSONArray subsJson = new JSONArray();
            for (SubscriptionInfo sub : mSubscriptions) {
                subsJson.put(sub.toJSON());
            }
            storeSubscriptionInfo(subsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public boolean isBandWithSubscription() {
        return mBandService != null;
    }

    public BandFull getBandData() {
        return mBandService == null ? null : mBandService.getBandInfo();
    }

    public BandServiceInfo getService() {
        return mBandService;
    }

    public Promise<Void> postMessage(BandMessage message) {
        final Promise<Void> result = new Promise<>();

        mApp.api().postArtistMessage(message).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                // A successful transport is not enough: the reply must carry ok true; otherwise
                // its error_message, or a generic text, becomes the rejection.
                if (data.optBoolean("ok", false)) {
                    try {
                        mApp.feed().getFeedModel().replaceFeed(new Feed(data.optJSONObject("feed")));
                        mApp.feed().setMiniFeed(data.optJSONObject("mini_feed"));
                        result.resolve(null);
                    } catch (JSONException e) {
                        result.reject("Error parsing json", e);
                        e.printStackTrace();
                    }
                    // Sits outside the try, so observers are notified for any accepted post, even
                    // when rebuilding the feed failed and the promise was rejected.
                    observable.notifyObservers(new BandMessageEvent());
                } else {
                    result.reject(data.optString("error_message", "An error occurred."), null);
                }
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    public Promise<Void> deleteMessage(final long messageId) {
        final Promise<Void> result = new Promise<>();

        // Requires loaded band service info, since the band id is taken from getBandData().
        mApp.api().cancelArtistMessage(getBandData().getId(), messageId).done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(JSONObject data) {
                if (data.optBoolean("ok", false)) {
                    try {
                        // The message is removed from the local feed model before the feed is
                        // replaced from the reply.
                        mApp.feed().getFeedModel().deleteMessage(messageId);
                        mApp.feed().getFeedModel().replaceFeed(new Feed(data.optJSONObject("feed")));
                        mApp.feed().setMiniFeed(data.optJSONObject("mini_feed"));
                        result.resolve(null);
                    } catch (JSONException e) {
                        result.reject("Error parsing json", e);
                        e.printStackTrace();
                    }
                } else {
                    result.reject(data.optString("error_message", "An error occurred."), null);
                }
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
    }

    public boolean isBandWithService(long serviceID) {
        // True only when band service info exists and its service id equals serviceID.
        return isBandWithSubscription() && getService() != null && getService().getServiceId() == serviceID;
    }

    public boolean isBandWithSubscription(long bandID) {
        // Compares the id of the band in the band service info with bandID; subscriptions in
        // mSubscriptions are not consulted.
        return isBandWithSubscription() && getBandData().getId() == bandID;
    }

    /**
     * Empty marker object; its type alone tells observers that a message was posted.
     */
    public static class BandMessageEvent {}
}
