package com.mivevex.tellato.bootstrap.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ServerInfo {

    private String mCopyrightPath;
    private String mPrivacyPath;
    private String mTosPath;
    private String mImageSiteroot;
    private String mImageSiterootHttps;
    // Stats and flags are read from the JSON keys bc_stats and server_flags.
    @SerializedName("bc_stats")
    private Stats mStats;
    @SerializedName("server_flags")
    private Flags mFlags;
    private UploadInfo mUploadInfo;
    private List<Banner> mBanners;

    private ServerInfo() {}

    public String getCopyrightPath() {
        return mCopyrightPath;
    }

    public String getPrivacyPath() {
        return mPrivacyPath;
    }

    public String getTosPath() {
        return mTosPath;
    }

    public String getImageSiteroot() {
        return mImageSiteroot;
    }

    public String getImageSiterootHttps() {
        return mImageSiterootHttps;
    }

    public Stats getStats() {
        return mStats;
    }

    public Flags getFlags() {
        return mFlags;
    }

    public UploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    public List<Banner> getBanners() {
        return mBanners;
    }

    @SuppressWarnings("unused")
    public static class Flags {
        /**
         * Read from the key generated, like the generation time in CollectionHead, and 0 when
         * absent.
         */
        @SerializedName("generated")
        private long mGeneratedSeconds;
        /**
         * The feature flags stay false when their keys are missing, because Gson leaves unset
         * booleans at false.
         */
        private boolean mDiscoverCustomGenres;
        private boolean mDisablePurchasesIos;
        private boolean mFeedCommentsEnabled;
        private boolean mShowWishlistDialog;

        private Flags() {
        }

        public long getGeneratedSeconds() {
            return mGeneratedSeconds;
        }

        public boolean discoverCustomGenresEnabled() {
            return mDiscoverCustomGenres;
        }

        public boolean shouldIosDisablePurchases() {
            return mDisablePurchasesIos;
        }

        public boolean showWishlistDialog() {
            return mShowWishlistDialog;
        }

        public boolean feedCommentsEnabled() {
            return mFeedCommentsEnabled;
        }
    }

    @SuppressWarnings("unused")
    public static class Stats {
        private long mTrackCount;
        private long mAlbumCount;

        private Stats() {
        }

        public long getTrackCount() {
            return mTrackCount;
        }

        public long getAlbumCount() {
            return mAlbumCount;
        }
    }

    @SuppressWarnings("unused")
    public static class UploadInfo {
        private String mType;
        private String mFlashurl;
        /**
         * Gson fills this field from the key url.
         */
        @SerializedName("url")
        private String mUrlWithoutProtocol;
        private Map<String, String> mParams;

        private UploadInfo() {
        }

        public String getType() {
            return mType;
        }

        /**
         * Returns the params map itself. getPolicy and getSignature read from it, so mParams must
         * be set before they are called.
         */
        public Map<String, String> getParams() {
            return mParams;
        }

        /**
         * A missing Policy entry gives an empty string instead of null. A key that is present with
         * a null value still returns null.
         */
        public String getPolicy() {
            return mParams.containsKey("Policy") ? mParams.get("Policy") : "";
        }

        /**
         * Same lookup for Signature, giving an empty string when the entry is absent.
         */
        public String getSignature() {
            return mParams.containsKey("Signature") ? mParams.get("Signature") : "";
        }

        public String getFlashurl() {
            return mFlashurl;
        }

        public String getUrlWithoutProtocol() {
            return mUrlWithoutProtocol;
        }
    }

    @SuppressWarnings("unused")
    public static class Banner {
        private String mText;
        private String mTargetUrl;
        private String mName;
        private boolean mDismissible;

        private Banner() {
        }

        public String getText() {
            return mText;
        }

        public String getTargetUrl() {
            return mTargetUrl;
        }

        public String getName() {
            return mName;
        }

        public boolean isDismissible() {
            return mDismissible;
        }
    }
}
