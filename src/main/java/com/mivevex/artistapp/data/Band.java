package com.mivevex.artistapp.data;

/**
 * A band that the signed-in artist-app user manages, as the artistapp sync returns it.
 */
public class Band {
    private long mID;
    private ProInfo mProInfo;

    public long getID() {
        return mID;
    }

    public ProInfo getProInfo() {
        return mProInfo;
    }

    /**
     * The band's pro subscription: the checkout service that it is billed through.
     */
    public static class ProInfo {
        private long mServiceId;

        public long getServiceId() {
            return mServiceId;
        }
    }

    /** The band's data that the syncs fill in; made on first use, kept while the band stays selected. */
    transient Cache mCache;
    private boolean mImpersonated;

    /**
     * The band's merch, stats, orders, fans, activity feed and messages, as the syncs filled them
     * in. Clearing it drops them all; the next sync fills in new ones.
     */
    public Cache getCache() {
        if (mCache == null) {
            mCache = new Cache();
        }
        return mCache;
    }

    public BandMerchItems getMerchItems() {
        Cache cache = getCache();
        if (cache.mMerchItems == null) {
            cache.mMerchItems = new BandMerchItems(mID);
        }
        return cache.mMerchItems;
    }

    public BandStats getStats() {
        Cache cache = getCache();
        if (cache.mStats == null) {
            cache.mStats = new BandStats(mID);
        }
        return cache.mStats;
    }

    public BandMerchOrders getMerchOrders() {
        Cache cache = getCache();
        if (cache.mMerchOrders == null) {
            cache.mMerchOrders = new BandMerchOrders(mID);
        }
        return cache.mMerchOrders;
    }

    public BandFans getFans() {
        Cache cache = getCache();
        if (cache.mFans == null) {
            cache.mFans = new BandFans();
        }
        return cache.mFans;
    }

    public ActivityFeed getActivityFeed() {
        Cache cache = getCache();
        if (cache.mActivityFeed == null) {
            cache.mActivityFeed = new ActivityFeed();
        }
        return cache.mActivityFeed;
    }

    public BandMessages getMessages() {
        Cache cache = getCache();
        if (cache.mMessages == null) {
            cache.mMessages = new BandMessages();
        }
        return cache.mMessages;
    }

    /** Marks a band that an admin opened in the name of its artist (admin_band_sync). */
    public void setImpersonated(boolean impersonated) {
        mImpersonated = impersonated;
    }

    /**
     * The data of a band that the syncs filled in.
     */
    public static class Cache {
        private BandMerchItems mMerchItems;
        private BandStats mStats;
        private BandMerchOrders mMerchOrders;
        private BandFans mFans;
        private ActivityFeed mActivityFeed;
        private BandMessages mMessages;

        public void clear() {
            mMerchItems = null;
            mStats = null;
            mMerchOrders = null;
            mFans = null;
            mActivityFeed = null;
            mMessages = null;
        }
    }
}
