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
}
