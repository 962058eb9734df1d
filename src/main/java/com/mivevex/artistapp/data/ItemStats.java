/*
 * Read-only statistics for one item of a band, with fields filled from outside and exposed through
 * getters. The item ID string carries the item type in its first character and a numeric ID in the
 * rest. Plays adds per-outcome play counts and, for albums, per-track stats; Sales adds amounts
 * that are wrapped as Money in the item's currency. SalesReferer describes one referring source
 * and turns empty strings into null.
 */
package com.mivevex.artistapp.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;

/**
 * Fields shared by play and sales stats; the filter ID it reports is the band ID.
 */
public class ItemStats implements stats.StatPoint {

    private long mBandID;
    private String mTitle;
    private String mItemID;
    private String mArtist;
    private String mAlbumTitle;
    private ImageId mArtID;
    private ImageId mImageID;
    private boolean mKilled;

    /**
     * One value per first character of the item ID.
     */
    public enum Type {
        TRACK,
        ALBUM,
        PACKAGE,
        BUNDLE
    }

    @NonNull
    public Type getType() {
        // For example "a123" gives ALBUM; any other first character throws, and an empty ID fails
        // at charAt.
        switch (mItemID.charAt(0)) {
            case 't':
                return Type.TRACK;
            case 'a':
                return Type.ALBUM;
            case 'p':
                return Type.PACKAGE;
            case 'b':
                return Type.BUNDLE;
            default:
                throw new RuntimeException("Invalid talrevia type in id " + mItemID);
        }
    }

    public long getID() {
        // "a123" gives 123; a non-numeric rest throws NumberFormatException.
        return Long.parseLong(mItemID.substring(1));
    }

    @NonNull
    public String getItemID() {
        return mItemID;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getArtist() {
        return mArtist;
    }

    public long getBandID() {
        return mBandID;
    }

    @Nullable
    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    @NonNull
    public String getFullTitle() {
        // Joins album and title with an em dash set between thin spaces; with no album only the
        // title is returned.
        return (mAlbumTitle == null ? mTitle : (mAlbumTitle + "\u2009\u2014\u2009" + mTitle));
    }

    @Nullable
    public ImageId getArtID() {
        // Prefer the image ID when it is set.
        return (mImageID == null ? mArtID : mImageID);
    }

    public boolean isKilled() {
        return mKilled;
    }

    /**
     * A band's stats filter by artist band, so an item's filter id is its band id.
     */
    @Override
    public long getFilterId() {
        return mBandID;
    }

    /**
     * Counts for each play outcome, stored in one array indexed by the constants below; a null
     * array reads as zero for every outcome.
     */
    @SuppressWarnings("unused") // fields are set by reflection
    public static class Plays extends ItemStats {

        private int[] mPlays;

        /**
         * Positions in mPlays: skipped, partial and complete plays.
         */
        private final static int SKIP = 0;
        private final static int PARTIAL = 1;
        private final static int COMPLETE = 2;

        private int mListeners;
        private Plays[] mTracks;          // if this is an album, the stats for its tracks
        private Plays mMostPlayedTrack;   // filled in by getMostPlayedTrack() on demand if possible

        @Nullable
        public Plays[] getTracks() {
            return mTracks;
        }

        @Nullable
        public Plays getMostPlayedTrack() {
            // Computed once and cached; ties keep the earlier track, so totals 3, 7, 7 pick the
            // second. It stays null, and is retried, while there are no tracks.
            if (mMostPlayedTrack == null && mTracks != null && mTracks.length > 0) {
                for (Plays track : mTracks) {
                    if (mMostPlayedTrack == null || track.getPlayTotal() > mMostPlayedTrack.getPlayTotal()) {
                        mMostPlayedTrack = track;
                    }
                }
            }
            return mMostPlayedTrack;
        }

        public int getPlaySkips() {
            return mPlays != null ? mPlays[SKIP] : 0;
        }

        public int getPlayPartials() {
            return mPlays == null ? 0 : mPlays[PARTIAL];
        }

        public int getPlayComplete() {
            return mPlays == null ? 0 : mPlays[COMPLETE];
        }

        public int getPlayTotal() {
            // With mPlays of 2, 5 and 10 the total is 17.
            return getPlaySkips() + getPlayPartials() + getPlayComplete();
        }

        public int getListeners() {
            return mListeners;
        }
    }

    /**
     * Sales figures for one item; each money getter builds a new Money from the stored long and
     * mCurrency.
     */
    @SuppressWarnings("unused")
    public static class Sales extends ItemStats {

        private int mSales;
        private int mQuantity;
        private long mSubtotal;
        private long mTax;
        private long mShipping;
        private Currency mCurrency;
        private SalesReferer[] mReferers;

        public Currency getCurrency() {
            return mCurrency;
        }

        public int getSales() {
            return mSales;
        }

        public int getQuantity() {
            return mQuantity;
        }

        @NonNull
        public Money getSubtotal() {
            return new Money(mSubtotal, mCurrency);
        }

        @NonNull
        public Money getTax() {
            return new Money(mTax, mCurrency);
        }

        @NonNull
        public Money getShipping() {
            return new Money(mShipping, mCurrency);
        }

        @NonNull
        public SalesReferer[] getReferers() {
            return mReferers;
        }
    }

    /**
     * One referring source for sales; it has no currency, so callers supply one to build Money.
     */
    public static class SalesReferer {

        private long mSubtotal;
        private int mSales;
        private String mHost;
        private String mTerms;
        private String mURL;

        @Nullable
        public String getHost() {
            // Empty is turned into null so callers only have to check one case.
            return (mHost == null || mHost.isEmpty() ? null : mHost);
        }

        @Nullable
        public String getTerms() {
            return (mTerms == null || mTerms.isEmpty() ? null : mTerms);
        }

        @Nullable
        public URL getURL() {
            if (mURL == null || mURL.isEmpty()) {
                return null;
            }
            try {
                String url = mURL;
                if (!url.startsWith("http")) {
                    url = "http://" + mURL;
                }
                return new URL(url);
            }
            catch (MalformedURLException e) {
                BCLog.DATA_LOG.warn("Invalid item stats URL", mURL);
                return null;
            }
        }

        public int getSales() {
            return mSales;
        }

        public long getSubtotal() {
            return mSubtotal;
        }

        /**
         * Callers pass the currency of the Sales stats this referer belongs to.
         */
        @NonNull
        public Money getSubtotal(Currency currency) {
            return new Money(mSubtotal, currency);
        }
    }

}
