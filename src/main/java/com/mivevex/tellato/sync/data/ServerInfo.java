/*
 * Server-provided configuration, deserialized by Gson, kept as one process-wide current instance.
 * It covers banners, legal paths, image siteroots, stats, feature flags and upload credentials.
 * update() stores the instance, and in the DEV environment it first rewrites localhost URLs to the
 * API host. It then pushes the upload URL, signature and policy to the uploader, the banners to
 * BannersController and the HTTPS siteroot to ImageCache. get() returns whatever update() last
 * stored.
 */
package com.mivevex.tellato.sync.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;

import app.download.ErrorResponse;

import app.image.ImageCache;

import app.sync.BannersController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ServerInfo extends ErrorResponse {

    /**
     * Returns null until update has been called at least once.
     */
    public static ServerInfo get() {
        return serverInfo;
    }

    /**
     * info must be non-null and must carry upload info and both siteroots, since their fields are
     * read without checks.
     */
    public static void update(ServerInfo info) {
        serverInfo = info;

    // <DEVHACK>
        if (API.getEnvironment() == API.Environment2.DEV) {
            String host = API.getInstance().getHost();
            // matches() must cover the whole string, and the surrounding wildcards make it true
            // whenever "localhost" appears anywhere in the URL.
            if (serverInfo.imageSiteroot.matches(".*localhost.*")) {
                serverInfo.imageSiteroot = mungeUrlServer(serverInfo.imageSiteroot, host, true);
                BCLog.API_LOG.debug("setting dev-munged image siteroot url:", serverInfo.imageSiteroot);
            }
            if (serverInfo.imageSiterootHttps.matches(".*localhost.*")) {
                serverInfo.imageSiterootHttps = mungeUrlServer(serverInfo.imageSiterootHttps, host, true);
                BCLog.API_LOG.debug("setting dev-munged image siteroot https url:", serverInfo.imageSiterootHttps);
            }
            if (serverInfo.uploadInfo.url.matches(".*localhost.*")) {
                serverInfo.uploadInfo.url = mungeUrlServer(serverInfo.uploadInfo.url, host, true);
                BCLog.API_LOG.debug("setting dev-munged upload url:", serverInfo.uploadInfo.url);
            }
        }
    // </DEVHACK>

        UploadInfo uploadInfo = info.getUploadInfo();
        // The DEV rewrite changed serverInfo, which is this same info object, so the upload URL
        // and siteroot read from here on already carry the rewritten host.
        BCLog.API_LOG.debug("setting uploadURL:", uploadInfo.getURLWithoutProtocol(),
                "image siteroot:", info.getImageSiterootHttps());
        // Signature and policy come from the upload params map and become empty strings when their
        // keys are missing.
        API.getInstance().getUploader().setUploadInfo(
                uploadInfo.getURLWithoutProtocol(),
                uploadInfo.getSignature(),
                uploadInfo.getPolicy());

        BannersController.getInstance().updateBanners(info.getBanners());
        // The image cache takes the HTTPS siteroot, not the plain one.
        ImageCache.getInstance().setSiteRoot(info.getImageSiterootHttps());
    }


    /**
     * Filled by Gson; update hands the whole list of these to BannersController.
     */
    @SuppressWarnings("FieldCanBeLocal") public static class Banner {
        private boolean dismissible;
        private String name;
        private String text;
        private String targetURL;

        private Banner() {}

        public String getName() { return name; }
        public String getTargetUrl() { return targetURL; }
        public String getText() { return text; }
        public boolean isDismissible() { return dismissible; }
    };

    @SuppressWarnings("FieldCanBeLocal") public static class Stats {
        private long albumCount;
        private long trackCount;

        private Stats() {}

        public long getAlbumCount() { return albumCount; }
        public long getTrackCount() { return trackCount; }
    }

    @SuppressWarnings("FieldCanBeLocal") public static class UploadInfo {
        private String type;
        private String flashURL;
        private String url;
        private Map<String, String> params;

        private UploadInfo() {}

        public String getFlashURL() { return flashURL; }

        public Map<String, String> getParams() { return params; }

        /**
         * Returns the params entry for "Policy", or an empty string when that key is absent;
         * getSignature below works the same way with "Signature".
         */
        public String getPolicy() {
            if (params.containsKey("Policy"))
                return params.get("Policy");
            else
                return "";
        }

        public String getSignature() {
            if (params.containsKey("Signature"))
                return params.get("Signature");
            else
                return "";
        }

        public String getType() { return type; }
        public String getURLWithoutProtocol() { return url; }
    }

    @SuppressWarnings("FieldCanBeLocal") public static class Flags {
        private String buyButtonOverride;
        private boolean discoverCustomGenres;
        private boolean feedCommentsEnabled;
        private boolean disablePurchasesIOS;
        private boolean disableWebPurchaseSteeringAndroid;
        private boolean disableWebPurchaseSteeringIOS;
        private boolean showWishlistDialog;
        private long generated;

        private Flags() {}

        public boolean discoverCustomGenresEnabled() {
            return discoverCustomGenres;
        }
        public boolean feedCommentsEnabled() {
            return feedCommentsEnabled;
        }
        public boolean shouldAndroidDisableWebPurchaseSteering() {
            return disableWebPurchaseSteeringAndroid;
        }
        public boolean shouldIosDisablePurchases() {
            return disablePurchasesIOS;
        }
        public boolean shouldIosDisableWebPurchaseSteering() {
            return disableWebPurchaseSteeringIOS;
        }
        public boolean showWishlistDialog() {
            return showWishlistDialog;
        }
        public String getBuyButtonOverride() {
            return buyButtonOverride;
        }
        public long getGenerated() { return generated; }

    }

    private ServerInfo() {}

    /**
     * volatile, so a thread calling get() sees the reference most recently written by update().
     */
    private static volatile ServerInfo serverInfo = null;

    /**
     * Gson sets every instance field. Afterwards only imageSiteroot, imageSiterootHttps and
     * uploadInfo.url ever change, and only through update in DEV.
     */
    private List<Banner> banners;
    private String copyrightPath;
    private String imageSiteroot;
    private String imageSiterootHttps;
    private String privacyPath;
    private String tosPath;

    private Stats bcStats;
    private Flags serverFlags;

    private UploadInfo uploadInfo;


    // <DEVHACK>
    private static String mungeUrlServer(final String originalString, final String newServer, final boolean setDevPort) {
        try {
            final URL originalUrl = new URL(originalString);
            return (new URL(setDevPort ? "http" : "https",
                            newServer, setDevPort ? 7099 : -1, originalUrl.getPath())).toString();
        } catch (MalformedURLException e) {
            // A malformed input is logged and then returned unchanged.
            BCLog.API_LOG.warn("failed to munge the server", newServer, "into the url", originalString);
        }
        return originalString;
    }
    // </DEVHACK>


    public List<Banner> getBanners() {
        return banners;
    }
    public String getCopyrightPath() { return copyrightPath; }
    public Flags getFlags() { return serverFlags; }
    public String getImageSiteroot() { return imageSiteroot; }
    public String getImageSiterootHttps() { return imageSiterootHttps; }
    public String getPrivacyPath() { return privacyPath; }
    public Stats getStats() { return bcStats; }
    public String getTosPath() { return tosPath; }
    public UploadInfo getUploadInfo() { return uploadInfo; }
}
