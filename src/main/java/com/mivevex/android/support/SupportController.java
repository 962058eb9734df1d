package com.mivevex.android.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import app.auth.LoginController;
import app.sync.BannersController;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.root.BootstrapControllerInterface;
import com.mivevex.android.util.Utils;
import com.mivevex.android.support.event.BannerEvent;
import com.mivevex.android.support.model.Banner;
import com.mivevex.android.support.widget.BannerViewer;
import com.mivevex.android.support.widget.DialogBannerViewer;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Promise;
import api.Apis;
import api.Controllers;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;
import com.mivevex.shared.util.WeakObservable;
import com.mivevex.tellato.sync.data.ServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportController {

    private final static BCLog log = BCLog.API_LOG;

    /**
     * Preference keys for paths received at bootstrap. When a key has no value, the URL getters
     * fall back to fixed relative paths.
     */
    private static final String PREF_TOS_URL = "terms_of_service_url";
    private static final String PREF_PRIVACY_URL = "privacy_url";
    private static final String PREF_COPYRIGHT_URL = "copyright_url";

    private final Observable mObservable;
    private final SharedPreferences mPrefs;
    private final BannerViewer mBannerViewer;
    private final ServerInfoBootstrapListener mServerInfoBootstrapper;
    private String mTermsOfServicePath;

    /**
     * Insertion-ordered, so getBanner checks banners in the order they arrived. A banner whose
     * name is already present replaces the stored value but keeps its first position, and no entry
     * is removed by the shown code.
     */
    private Map<String, Banner> mBanners = new LinkedHashMap<>();

    /**
     * The synced server info's first banner, when this controller doesn't hold it yet; checked
     * after the bootstrap's own listener has had the same server info.
     */
    private final Observer mSyncedBannerObserver = new Observer() {
        @Override
        public void update(Observable o, final Object arg) {
            // Posted to the dispatcher, so the name check and setBanners run there rather than on
            // the notifying thread.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    ServerInfo.Banner banner = (ServerInfo.Banner) arg;
                    // Only a banner whose name is not yet held is passed on, wrapped as a one-item
                    // list.
                    if (!mBanners.containsKey(banner.getName())) {
                        setBanners(Banner.fromServerInfoBanners(Collections.singletonList(banner)));
                    }
                }
            });
        }
    };

    /**
     * The viewer's init runs before either listener is registered. The synced-banner observer is
     * added as a weak observer, and the mSyncedBannerObserver field keeps it reachable for as long
     * as this controller is.
     */
    SupportController(Observable eventTarget, SharedPreferences prefs,
            BootstrapControllerInterface bootstrapController, BannerViewer bannerViewer) {
        mObservable = eventTarget;
        mPrefs = prefs;
        mBannerViewer = bannerViewer;
        bannerViewer.init(this);

        mServerInfoBootstrapper = new ServerInfoBootstrapListener(this);
        bootstrapController.registerListener(mServerInfoBootstrapper);
        BannersController.getInstance().bannersUpdateObservable.addWeakObserver(mSyncedBannerObserver);
    }

    public SupportController() {
        this(
            new WeakObservable("support-controller"),
            TellaTo.getInstance().getSharedPreferences("support-controller", Context.MODE_PRIVATE),
            Controllers.getBootstrapController(), new DialogBannerViewer()
        );
    }

    public Observable getObservable() {
        return mObservable;
    }

    /**
     * Resolves with null when the response's ok field is truthy, otherwise with its error text.
     * For {"ok": false, "error": "x"} the result is x, and for {"ok": false} with no error it is
     * unknown.
     */
    public Promise<String> forgotPassword(String usernameOrEmail) {
        return Apis.getSupportApi().forgotPassword(usernameOrEmail).map(
            new Promise.Transformer<JSONObject, String>() {

                @Override
                public String transform(JSONObject data) {
                    String value = null;
                    if (!JSONUtils.isTruthy(data, "ok")) {
                        value = JSONUtils.getString(data, "error");
                        if (TextUtils.isEmpty(value)) {
                            // force null into unknown
                            value = "unknown";
                        }
                    }
                    return value;
                }
        });
    }

    /**
     * Builds the feedback form URL with the subject, return URL, the user's name and email, and
     * OS, app and device details. When the user is logged in it adds the fan field as username
     * (id), then opens the URL from the given context.
     */
    public void sendFeedback(Context context, @StringRes int subject) {
        RequestParams params = new RequestParams();
        TellaTo app = TellaTo.getInstance();
        Resources r = app.getResources();
        params.put("subj", r.getString(subject));
        params.put("return_url", r.getString(R.string.feedback_form_return_url));

        // XXX Should we send these?
        params.put("name", Controllers.getBioController().getDisplayName());
        params.add("email", Controllers.getBioController().getPrimaryEmail());

        Utils.DeviceInfo deviceInfo = new Utils.DeviceInfo(app);
        // Locale.US is used so the numbers in the version and id are written the same way on every
        // device locale.
        params.add("platform", String.format(Locale.US, "android (%s)", deviceInfo.osVersion));
        params.add("app_version", String.format(Locale.US, "%s (%d)",
            deviceInfo.appShortVersion, deviceInfo.appLongVersion));
        params.add("device", deviceInfo.device);
        if (LoginController.isLoggedIn()) {
            // more user info if available
            params.add("fan", String.format(Locale.US, "%s (%d)",
                Controllers.getBioController().getUsername(), Controllers.getBioController().getId()));
        }

        String url = Apis.getSessionApi().buildUrl(r.getString(R.string.feedback_form_url), params).toString();

        Controllers.getViewUtils().openUrl(context, url);
    }

    public void sendFeedback(Context context) {
        this.sendFeedback(context, R.string.feedback_form_subject);
    }

    /**
     * Walks the banners in arrival order and decides on the first one not skipped; a banner is
     * skipped only if it is dismissible and its name is in the dismissed set. If that first banner
     * has type 1, it is marked dismissed and null is returned without looking further. Example:
     * given A dismissible and dismissed, B of type 1, then C, the call skips A, records B and
     * returns null. A later call skips B only if B is dismissible.
     */
    @Nullable
    public Banner getBanner() {
        if (hasBanners()) {
            Set<String> dismissedBanners = Controllers.getSettingsStore().getDismissedBanners();
            for (Banner banner : mBanners.values()) {
                if (banner.dismissible && dismissedBanners.contains(banner.name)) {
                    continue;
                }
                if (banner.getType() == 1) {
                    // tell controller we did this
                    Controllers.getSettingsStore().addDismissedBanner(banner.name);
                }
                return (banner.getType() == 1) ? null : banner;
            }
        }
        return null;
    }

    /**
     * A banner whose name is already in the dismissed set is neither stored nor shown, whatever
     * its dismissible flag, and is reported to the server again. The others are stored by name,
     * and the banner shown is chosen from every stored banner, not only from this list.
     */
    public void setBanners(List<Banner> banners) {
        Set<String> dismissedBanners = Controllers.getSettingsStore().getDismissedBanners();

        List<String> needServerDismissal = new ArrayList<String>(dismissedBanners.size());
        for (Banner banner : banners) {
            if (dismissedBanners.contains(banner.name)) {
                needServerDismissal.add(banner.name);
                log.debug("skipping dismissed banner:", banner.name);
            } else {
                mBanners.put(banner.name, banner);
            }
        }
        if (!needServerDismissal.isEmpty()) {
            // Inform server that we have already seen these banners.
            Apis.getSupportApi().dismissBanners(needServerDismissal);
        }

        final Banner banner = getBanner();
        if (banner != null) {
            // Showing the banner is posted to the dispatcher, while observers get the BannerEvent
            // straight away on the calling thread.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    mBannerViewer.showBanner(banner);
                }
            });
            mObservable.notifyObservers(new BannerEvent(banner));
        }
    }

    private boolean hasBanners() {
        return (mBanners != null && !mBanners.isEmpty());
    }

    /**
     * A banner that is not dismissible is left as it is, whereas the name-based overload records
     * any name it is given.
     */
    public void dismissBanner(Banner banner) {
        if (banner.dismissible) {
            dismissBanner(banner.name);
        }
    }

    /**
     * Records the name locally and in BannersController, then reports it to the server as a
     * one-item list. The banner stays in this controller's map, and getBanner skips it afterwards
     * only when it is dismissible.
     */
    public void dismissBanner(String bannerName) {
        Controllers.getSettingsStore().addDismissedBanner(bannerName);
        BannersController.getInstance().dismissBanner(bannerName);
        // inform server that the dialog was presented
        List<String> bannerNames = new ArrayList<String>();
        bannerNames.add(bannerName);
        Apis.getSupportApi().dismissBanners(bannerNames);
    }

    public String getTermsOfServiceUrl() {
        return Apis.getSessionApi().buildUrl(mPrefs.getString(PREF_TOS_URL, "/terms_of_use?from=app"), null).toString();
    }

    public String getPrivacyPolicyUrl() {
        return Apis.getSessionApi().buildUrl(mPrefs.getString(PREF_PRIVACY_URL, "/privacy?from=app"), null).toString();
    }

    public String getCopyrightInfoUrl() {
        return Apis.getSessionApi().buildUrl(mPrefs.getString(PREF_COPYRIGHT_URL, "/copyright?from=app"), null).toString();
    }

    /**
     * apply updates the in-memory preferences at once, so the getters see the new path right away,
     * while the write to disk happens asynchronously.
     */
    private void setTermsOfServicePath(@NonNull String path) {
        mPrefs.edit().putString(PREF_TOS_URL, path).apply();
    }

    private void setPrivacyPolicyPath(@NonNull String path) {
        mPrefs.edit().putString(PREF_PRIVACY_URL, path).apply();
    }

    private void setCopyrightPolicyPath(@NonNull String path) {
        mPrefs.edit().putString(PREF_COPYRIGHT_URL, path).apply();
    }

    /**
     * Registered with the bootstrap controller under the name server_info. Each path is stored
     * only when present, so a missing key keeps the earlier value. The banners array is then
     * parsed and passed to setBanners before the listener resolves true.
     */
    private static class ServerInfoBootstrapListener extends BootstrapController.Listener {

        private final SupportController mController;

        ServerInfoBootstrapListener(SupportController controller) {
            super("server_info");
            mController = controller;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject data) {
            BCLog.DATA_LOG.debug("ServerInfo (support) bootstrap listener, received.");
            String path = JSONUtils.getString(data, "tos_path");
            if (path != null) {
                mController.setTermsOfServicePath(path);
            }
            path = JSONUtils.getString(data, "privacy_path");
            if (path != null) {
                mController.setPrivacyPolicyPath(path);
            }
            path = JSONUtils.getString(data, "copyright_path");
            if (path != null) {
                mController.setCopyrightPolicyPath(path);
            }

            // optJSONArray gives null when banners is missing or is not an array, and Banner.parse
            // receives that value as it is.
            JSONArray rawBanners = data.optJSONArray("banners");
            List<Banner> banners = Banner.parse(rawBanners);
            mController.setBanners(banners);

            BCLog.DATA_LOG.debug("ServerInfo (support) bootstrap listener, finished.");
            return new Promise<Boolean>().resolve(true);
        }
    }
}
