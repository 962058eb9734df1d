/*
 * Models a subscription and its list of bands, and converts both to and from org.json objects.
 * fromJSON reads each field with defaults and hands the "bands" array to
 * SubscriptionBand.fromJSONArray; toJSON writes the same keys back, passing dates through the
 * Utils date formatter. Every field is fixed at construction except the cancellation date, which
 * setCancellationDate can replace later.
 */
package com.mivevex.android.model.subscriptions;

import com.mivevex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo {
    private final long mId;
    private final int mPrice;
    private final String mCurrency;
    /**
     * The three dates are boxed Longs so that null can stand for a missing or JSON-null date, and
     * fromJSON and toJSON both keep that distinction.
     */
    private final Long mRenewalDate;
    /**
     * The only non-final field, because setCancellationDate replaces it after construction.
     */
    private Long mCancellationDate;
    private final Long mNewDate;
    private final List<SubscriptionBand> mBands;

    public SubscriptionInfo(long id, int price, String currency, Long renewalDate, Long cancellationDate, Long newDate, List<SubscriptionBand> bands) {
        mId = id;
        mPrice = price;
        mCurrency = currency;
        mRenewalDate = renewalDate;
        mCancellationDate = cancellationDate;
        mNewDate = newDate;
        // The list is stored as given, not copied, so later changes to the caller's list show
        // through getBands and toJSON.
        mBands = bands;
    }

    public static SubscriptionInfo fromJSON(JSONObject raw) {
        long id = raw.optLong("id");
        int price = raw.optInt("price");
        // Falls back to "USD" when the key is absent.
        String currency = raw.optString("currency", "USD");
        // isNull is true both for a missing key and for JSON null, so either case gives a null
        // date, and the date parser runs only when a value is present.
        Long renewalDate = raw.isNull("renewal_date") ? null : Utils.parseJSONDate(raw.optString("renewal_date"));
        Long cancellationDate = raw.isNull("cancellation_date") ? null : Utils.parseJSONDate(raw.optString("cancellation_date"));
        Long newDate = raw.isNull("new_date") ? null : Utils.parseJSONDate(raw.optString("new_date"));
        // A missing "bands" array becomes an empty list rather than null, so toJSON can loop over
        // the bands without a check.
        List<SubscriptionBand> bands = SubscriptionBand.fromJSONArray(raw.optJSONArray("bands"));
        return new SubscriptionInfo(id, price, currency, renewalDate, cancellationDate, newDate, bands);
    }

    public static List<SubscriptionInfo> fromJSONArray(JSONArray subscriptionInfo) {
        List<SubscriptionInfo> result = new ArrayList<>(subscriptionInfo.length());
        for (int i = 0; i < subscriptionInfo.length(); i++) {
            // Elements are parsed in index order, so the result keeps the array's ordering.
            SubscriptionInfo info = fromJSON(subscriptionInfo.optJSONObject(i));
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    public long getId() {
        return mId;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public Long getRenewalDate() {
        return mRenewalDate;
    }

    public Long getCancellationDate() {
        return mCancellationDate;
    }

    public Long getNewDate() {
        return mNewDate;
    }

    public List<SubscriptionBand> getBands() {
        return mBands;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", mId);
        result.put("price", mPrice);
        result.put("currency", mCurrency);
        if (getRenewalDate() != null) {
            result.put("renewal_date", Utils.formatJSONDate(getRenewalDate()));
        } else {
            // In org.json, putting a null value removes the key instead of storing JSON null, so a
            // null date is written as an absent key; fromJSON's isNull check reads that back as
            // null.
            result.put("renewal_date", null);
        }
        if (getCancellationDate() != null) {
            result.put("cancellation_date", Utils.formatJSONDate(getCancellationDate()));
        } else {
            result.put("cancellation_date", null);
        }
        if (getNewDate() != null) {
            result.put("new_date", Utils.formatJSONDate(getNewDate()));
        } else {
            result.put("new_date", null);
        }
        JSONArray bands = new JSONArray();
        for (SubscriptionBand band : getBands()) {
            bands.put(band.toJSON());
        }
        result.put("bands", bands);
        return result;
    }

    /**
     * Takes a primitive long, so a cancellation date set here can't be cleared back to null.
     */
    public void setCancellationDate(long date) {
        mCancellationDate = date;
    }

    /**
     * One band attached to a subscription, following the same JSON round-trip pattern as the outer
     * class.
     */
    public static class SubscriptionBand {
        private final long mId;
        private final String mName;
        private final String mUrl;
        private final Long mImageId;

        public SubscriptionBand(long id, String name, String url, Long imageId) {
            mId = id;
            mName = name;
            mUrl = url;
            mImageId = imageId;
        }

        public static SubscriptionBand fromJSON(JSONObject raw) {
            long id = raw.optLong("id");
            String name = raw.optString("name");
            String url = raw.optString("url");
            // A missing or JSON-null image_id becomes null instead of 0, which keeps "no image"
            // distinct from an image id of 0.
            Long imageId = raw.isNull("image_id") ? null : raw.optLong("image_id");
            return new SubscriptionBand(id, name, url, imageId);
        }

        public static List<SubscriptionBand> fromJSONArray(JSONArray subscriptionBand) {
            // A null array, as when the "bands" key is missing, yields an empty mutable list.
            if (subscriptionBand == null) {
                return new ArrayList<>();
            }
            List<SubscriptionBand> result = new ArrayList<>(subscriptionBand.length());
            for (int i = 0; i < subscriptionBand.length(); i++) {
                SubscriptionBand band = fromJSON(subscriptionBand.optJSONObject(i));
                if (band != null) {
                    result.add(band);
                }
            }
            return result;
        }

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }

        public Long getImageId() {
            return mImageId;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", getId());
            result.put("name", getName());
            result.put("url", getUrl());
            if (getImageId() != null) {
                result.put("image_id", getImageId());
            } else {
                // As in the outer class, a null image id leaves the key out of the output.
                result.put("image_id", null);
            }
            return result;
        }
    }
}
