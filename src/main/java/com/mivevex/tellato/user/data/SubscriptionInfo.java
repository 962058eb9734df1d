/*
 * Models a subscription with its price, currency, optional renewal, cancellation and new dates,
 * and the bands it covers, and converts it to and from org.json objects. fromJSON and toJSON use
 * the same keys: missing or null dates are read as null, and null dates are left out when writing.
 * Equality and hashing use only the id, while ordering uses a cached pair of new date then id.
 * Apart from the cancellation date, which has a synchronized setter, no field is changed after
 * fromJSON sets it.
 */
package com.mivevex.tellato.user.data;

import com.google.gson.annotations.JsonAdapter;

import com.mivevex.shared.util.BCGson;

import java.util.ArrayList;
import java.util.List;

import util.DateUtils2;
import util.JsonUtils;
import util.LongArrays;
import util.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo implements Comparable<SubscriptionInfo> {
    private long mId;
    private int mPrice;
    private String mCurrency;
    /**
     * When Gson reads or writes this class, these three date fields go through
     * BCGson.JsonDateTypeAdapter instead of Gson's default handling.
     */
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mRenewalDate;
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mCancellationDate;
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mNewDate;
    private List<Band> mBands;

    private SubscriptionInfo() {

    }

    public static SubscriptionInfo fromJSON(JSONObject json) {
        SubscriptionInfo info = new SubscriptionInfo();
        // Missing keys fall back to 0 for id and price and to USD for currency.
        info.mId = json.optLong("id");
        info.mPrice = json.optInt("price");
        info.mCurrency = json.optString("currency", "USD");
        // isNull is true both for an absent key and for JSON null, so either case leaves the date
        // null and skips parsing.
        info.mRenewalDate =
                json.isNull("renewal_date") ? null : DateUtils2.parseTimestamp(
                        json.optString("renewal_date"));
        info.mCancellationDate =
                json.isNull("cancellation_date") ? null : DateUtils2.parseTimestamp(
                        json.optString("cancellation_date"));
        info.mNewDate =
                json.isNull("new_date") ? null : DateUtils2.parseTimestamp(
                        json.optString("new_date"));

        // An absent bands array yields an empty list rather than null.
        info.mBands = Band.fromJSONArray(json.optJSONArray("bands"));

        return info;
    }

    public static List<SubscriptionInfo> fromJSONArray(JSONArray json) {
        List<SubscriptionInfo> infos;
        // A null array gives an empty list.
        if (json == null) {
            infos = new ArrayList<SubscriptionInfo>();
        } else {
            infos = new ArrayList<SubscriptionInfo>(json.length());
            for (int i = 0; i < json.length(); i++) {
                SubscriptionInfo info = SubscriptionInfo.fromJSON(json.optJSONObject(i));
                if (info != null)
                    infos.add(info);
            }
        }
        return infos;
    }

    // Cache our comparables
    private long[] mComparables;

    /**
     * Built on the first comparison and reused after that. Slot 0 holds the new date, with a
     * missing date mapped to Long.MAX_VALUE, and slot 1 holds the id. Example: no new date and id
     * 42 give [Long.MAX_VALUE, 42]. Neither field changes after creation, so the cache stays
     * valid.
     */
    private synchronized long[] getComparables() {
        if (mComparables == null) {
            mComparables = new long[2];
            mComparables[0] = getNewDate() == null ? Long.MAX_VALUE : getNewDate();
            mComparables[1] = getId();
        }
        return mComparables;
    }

    /**
     * A null list produces an empty JSON array.
     */
    public static JSONArray toJSONArray(List<SubscriptionInfo> subs) throws JSONException {
        JSONArray array = new JSONArray();
        if (subs != null) {
            for (SubscriptionInfo si : subs) {
                array.put(si.toJSON());
            }
        }
        return array;
    }

    /**
     * Matches on id alone, the same value hashCode uses.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null &&
                o instanceof SubscriptionInfo && getId() == ((SubscriptionInfo) o).getId());
    }

    public List<Band> getBands() {
        return mBands;
    }

    /**
     * Synchronized together with setCancellationDate, the only setter, so a read on another thread
     * sees the latest written value.
     */
    public synchronized Long getCancellationDate() {
        return mCancellationDate;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public long getId() {
        return mId;
    }

    public Long getNewDate() {
        return mNewDate;
    }

    public int getPrice() {
        return mPrice;
    }

    public Long getRenewalDate() {
        return mRenewalDate;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the id, which agrees with equals.
        return ObjectUtils.hashAll(getClass(), mId);
    }

    public synchronized void setCancellationDate(long cancellationDate) {
        mCancellationDate = cancellationDate;
    }

    /**
     * Writes the same keys that fromJSON reads.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", mId);
        json.put("price", mPrice);
        json.put("currency", mCurrency);

        if (getRenewalDate() != null) {
            json.put("renewal_date", DateUtils2.formatTimestamp(getRenewalDate()));
        } else {
            // org.json's putOpt ignores a null value, so a missing date is left out rather than
            // written as JSON null, and fromJSON reads both cases the same way.
            json.putOpt("renewal_date", null);
        }

        if (getCancellationDate() != null) {
            json.put("cancellation_date", DateUtils2.formatTimestamp(getCancellationDate()));
        } else {
            json.putOpt("cancellation_date", null);
        }

        if (getNewDate() != null) {
            json.put("new_date", DateUtils2.formatTimestamp(getNewDate()));
        } else {
            json.putOpt("new_date", null);
        }

        JSONArray array = new JSONArray();
        for (Band b : getBands()) {
            array.put(b.toJSON());
        }
        json.put("bands", array);

        return json;
    }

    @Override
    public int compareTo(SubscriptionInfo subscriptionInfo) {
        // Compares the cached [new date, id] arrays of both objects through
        // LongArrays.compareArrays.
        return LongArrays.compareArrays(getComparables(), subscriptionInfo.getComparables());
    }

    /**
     * A band covered by the subscription. It is parsed and written the same way as the outer class
     * and is equal by id only.
     */
    public static class Band {
        private long mId;
        private String mName;
        private String mUrl;
        private Long mImageId;

        private Band() {

        }

        public static Band fromJSON(JSONObject json) {
            Band band = new Band();
            band.mId = json.optLong("id");
            band.mName = JsonUtils.optStringOrNull(json, "name");
            band.mUrl = JsonUtils.optStringOrNull(json, "url");
            // An absent or null image_id stays null instead of becoming 0.
            band.mImageId = json.isNull("image_id") ? null : json.optLong("image_id");

            return band;
        }

        public static List<Band> fromJSONArray(JSONArray json) {
            if (json == null)
                return new ArrayList<Band>();
            List<Band> list = new ArrayList<Band>(json.length());

            for (int i = 0; i < json.length(); i++) {
                Band band = Band.fromJSON(json.optJSONObject(i));
                if (band != null)
                    list.add(band);
            }

            return list;
        }

        @Override
        public boolean equals(Object o) {
            return (o != null &&
                    o instanceof Band && getId() == ((Band) o).getId());
        }

        public long getId() {
            return mId;
        }

        public Long getImageId() {
            return mImageId;
        }

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(getClass(), mId);
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", getId());
            // org.json's put with a null value removes the key, so a null name or url is left out
            // of the output.
            json.put("name", getName());
            json.put("url", getUrl());
            if (getImageId() != null) {
                json.put("image_id", getImageId());
            } else {
                json.putOpt("image_id", null);
            }
            return json;
        }
    }
}
