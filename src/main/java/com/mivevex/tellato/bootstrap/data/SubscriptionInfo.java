/*
 * Holds one subscription's id, price, currency, three optional dates and a list of bands, built
 * only through the fromJSON factories and written back with toJSON. fromJSON reads every key with
 * opt or isNull, so missing keys become defaults instead of exceptions, and toJSON leaves null
 * values out so they read back as null. Equality and hashing use the id alone. Ordering uses a
 * sort key built on first comparison: new date first, with a missing date treated as the largest
 * value, then id. The nested Band type follows the same factory, identity and JSON pattern.
 */
package com.mivevex.tellato.bootstrap.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.Compare;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.JSONUtils;
import com.mivevex.shared.util.ObjectUtils;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription information.
 */
public class SubscriptionInfo implements Comparable<SubscriptionInfo> {

    /**
     * Server id; the only field equals and hashCode look at, and the second element of the sort
     * key.
     */
    private long mId;

    private int mPrice;

    /**
     * Currency code, set to "USD" by fromJSON when the key is missing.
     */
    private String mCurrency;

    /**
     * Dates are boxed so an absent date is null; the Gson annotation applies a date adapter only
     * when the object goes through Gson, not through the hand-written JSON methods below.
     */
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mRenewalDate;

    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mCancellationDate;

    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mNewDate;

    /**
     * Never null after fromJSON, because Band.fromJSONArray returns an empty list for a missing
     * array; toJSON relies on this when it iterates.
     */
    private List<Band> mBands;

    // lazy
    private long[] mComparables;

    /**
     * Private so instances come only from fromJSON, which assigns every field.
     */
    private SubscriptionInfo() {
        // call factory methods
    }

    public long getId() {
        return mId;
    }

    public Long getNewDate() {
        return mNewDate;
    }

    public Long getRenewalDate() {
        return mRenewalDate;
    }

    /**
     * The cancellation date getter and setter are synchronized together; the setter takes a
     * primitive long, so it cannot clear the date back to null.
     */
    public synchronized Long getCancellationDate() {
        return mCancellationDate;
    }

    public synchronized void setCancellationDate(long date) {
        mCancellationDate = date;
    }

    public List<Band> getBands() {
        return mBands;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    /**
     * Builds the two-element key once and caches it, so later calls return the same array.
     * Example: a new date of 1000 gives {1000, id}, while a missing date gives {Long.MAX_VALUE,
     * id}, so it compares as the largest possible date.
     */
    private synchronized long[] getComparables() {
        if (mComparables == null) {
            // order by new date (missing dates last), then by id
            mComparables = new long[2];
            mComparables[0] = getNewDate() == null ? Long.MAX_VALUE : getNewDate();
            mComparables[1] = getId();
        }
        return mComparables;
    }

    @Override
    public int hashCode() {
        // Hash comes from the runtime class and id only, matching equals.
        return ObjectUtils.hashCode(getClass(), mId);
    }

    @Override
    public boolean equals(Object o) {
        // Two subscriptions are equal whenever their ids match, whatever their price, dates or
        // bands.
        return o != null &&
               o instanceof  SubscriptionInfo &&
               getId() == ((SubscriptionInfo) o).getId();

    }

    @Override
    public int compareTo(@NonNull SubscriptionInfo subscriptionInfo) {
        // Passes both objects' cached keys to Compare.arrays, building either key on demand.
        return Compare.arrays(getComparables(), subscriptionInfo.getComparables());
    }

    /**
     * A null date goes through putOpt, which leaves the key out entirely; fromJSON's isNull check
     * treats a missing key as null, so absent dates round-trip.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", mId);
        result.put("price", mPrice);
        result.put("currency", mCurrency);
        if (getRenewalDate() != null) {
            result.put("renewal_date", DateUtils.toJSONDate(getRenewalDate()));
        } else {
            result.putOpt("renewal_date", null);
        }
        if (getCancellationDate() != null) {
            result.put("cancellation_date", DateUtils.toJSONDate(getCancellationDate()));
        } else {
            result.putOpt("cancellation_date", null);
        }
        if (getNewDate() != null) {
            result.put("new_date", DateUtils.toJSONDate(getNewDate()));
        } else {
            result.putOpt("new_date", null);
        }
        JSONArray bands = new JSONArray();
        for (Band band : getBands()) {
            bands.put(band.toJSON());
        }
        result.put("bands", bands);
        return result;
    }

    /**
     * A null list gives an empty array rather than an error.
     */
    public static JSONArray toJSONArray(List<SubscriptionInfo> subscriptions) throws JSONException {
        JSONArray result = new JSONArray();
        if (subscriptions != null) {
            for (SubscriptionInfo s : subscriptions) {
                result.put(s.toJSON());
            }
        }
        return result;
    }

    /**
     * Missing keys give defaults: id and price 0, currency "USD", each date null and bands an
     * empty list.
     */
    public static SubscriptionInfo fromJSON(JSONObject raw) {
        SubscriptionInfo result = new SubscriptionInfo();
        result.mId = raw.optLong("id");
        result.mPrice = raw.optInt("price");
        result.mCurrency = raw.optString("currency", "USD");
        result.mRenewalDate = raw.isNull("renewal_date") ? null :
                DateUtils.parseJSONDate(raw.optString("renewal_date"));
        result.mCancellationDate = raw.isNull("cancellation_date") ? null :
                DateUtils.parseJSONDate(raw.optString("cancellation_date"));
        result.mNewDate = raw.isNull("new_date") ? null :
                DateUtils.parseJSONDate(raw.optString("new_date"));
        result.mBands = Band.fromJSONArray(raw.optJSONArray("bands"));
        return result;
    }

    /**
     * Sizes the list from the array length; a null array gives an empty list.
     */
    public static List<SubscriptionInfo> fromJSONArray(JSONArray subscriptionInfo) {
        List<SubscriptionInfo> result;
        if (subscriptionInfo == null) {
            result = new ArrayList<>();
        } else {
            result = new ArrayList<>(subscriptionInfo.length());
            for (int i = 0; i < subscriptionInfo.length(); i++) {
                SubscriptionInfo info = fromJSON(subscriptionInfo.optJSONObject(i));
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * A band attached to a subscription. Like the outer class, it is created only through its
     * fromJSON factories and compares by id alone.
     */
    public static class Band {

        private long mId;

        private Long mImageId;

        private String mName;

        private String mUrl;

        private Band() {
            // call factory methods
        }

        public long getId() {
            return mId;
        }

        public String getUrl() {
            return mUrl;
        }

        @Nullable
        public Long getImageId() {
            return mImageId;
        }

        public String getName() {
            return mName;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashCode(getClass(), mId);
        }

        @Override
        public boolean equals(Object o) {
            return o != null &&
                   o instanceof Band &&
                   getId() == ((Band) o).getId();

        }

        /**
         * A missing image id is left out through putOpt, which matches fromJSON mapping a missing
         * key to null.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", getId());
            result.put("name", getName());
            result.put("url", getUrl());
            if (getImageId() != null) {
                result.put("image_id", getImageId());
            } else {
                result.putOpt("image_id", null);
            }
            return result;
        }

        public static Band fromJSON(JSONObject raw) {
            Band result = new Band();
            result.mId = raw.optLong("id");
            result.mName = JSONUtils.getString(raw, "name");
            result.mUrl = JSONUtils.getString(raw, "url");
            // isNull is true both for an absent key and for JSON null, and either gives a null
            // image id; any other value goes through optLong, which gives 0 if it cannot be read
            // as a number.
            result.mImageId = raw.isNull("image_id") ? null : raw.optLong("image_id");
            return result;
        }

        /**
         * Mirrors the outer fromJSONArray: null input gives an empty list, never null.
         */
        public static List<Band> fromJSONArray(JSONArray subscriptionBand) {
            if (subscriptionBand == null) {
                return new ArrayList<>();
            }
            List<Band> result = new ArrayList<>(subscriptionBand.length());
            for (int i = 0; i < subscriptionBand.length(); i++) {
                Band band = fromJSON(subscriptionBand.optJSONObject(i));
                if (band != null) {
                    result.add(band);
                }
            }
            return result;
        }
    }
}
