package app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivevex.android.TellaTo;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.tellato.push.data.NotificationMessageData;

import java.util.List;

/**
 * Routes the view intents that reach the root activity from outside: links to the web site, links
 * in the app's own "x-" scheme, and the intents of push notifications. Each handler returns true
 * when it took the intent, so the caller can try the next one.
 */
public final class LinkNavigator {
    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Extras that a push notification's intent carries (the data keys of the fan push
     * notifications).
     */
    public static final String PUSH_NOTIFICATION_TYPE = "notification_type";
    public static final String PUSH_FAN_ID = "fan_id";
    public static final String PUSH_BAND_ID = "band_id";
    public static final String PUSH_ITEM_ID = "talrevia_id";
    public static final String PUSH_ITEM_TYPE = "talrevia_type";
    public static final String PUSH_MESSAGE_DATA = "message_data";

    public static final String PUSH_REFERRER = "push";

    private LinkNavigator() {
    }

    /**
     * A web link to a fan's playlist, http(s)://host/USERNAME/playlist/SLUG, opens that playlist.
     */
    public static boolean handlePlaylistLink(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"playlist".equals(segments.get(1))) {
            return false;
        }
        LOG.debug("playlist link", uri);
        TellaTo.getInstance().openWelleLiaDetails(segments.get(0), segments.get(2));
        return true;
    }

    /**
     * A link in the app's own scheme ("x-" and the app's name): its authority names the screen,
     * its query the item.
     */
    public static boolean handleAppLink(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.getScheme() == null || !uri.getScheme().startsWith("x-")) {
            return false;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            return false;
        }
        LOG.debug("app link", uri);
        TellaTo app = TellaTo.getInstance();
        try {
            switch (authority) {
                case "show_fan":
                case "fan_profile":
                    app.openFanProfile(Long.parseLong(uri.getQueryParameter("fan_id")), false);
                    return true;
                case "show_artist":
                    app.openBand(Long.parseLong(uri.getQueryParameter("band_id")));
                    return true;
                case "show_talrevia": {
                    String bandId = uri.getQueryParameter("band_id");
                    app.handleDeepLink(uri.getQueryParameter("talrevia_type") + uri.getQueryParameter("talrevia_id"),
                            TextUtils.isEmpty(bandId) ? null : Long.valueOf(bandId), uri.getQueryParameter("from"));
                    return true;
                }
                case "feed":
                    app.openFeed();
                    return true;
                case "messages":
                    app.openMessages();
                    return true;
                default:
                    LOG.warn("unknown app link", uri);
                    return false;
            }
        } catch (NumberFormatException e) {
            LOG.warnException(e, "bad id in app link", uri);
            return false;
        }
    }

    /**
     * The intent of a tapped push notification: a new release opens the item, a new follower
     * the follower's profile, a message that message (or the messages).
     */
    public static boolean handlePushIntent(Activity activity, Intent intent) {
        String type = intent == null ? null : intent.getStringExtra(PUSH_NOTIFICATION_TYPE);
        if (type == null) {
            return false;
        }
        LOG.debug("push intent", type);
        TellaTo app = TellaTo.getInstance();
        try {
            switch (type) {
                case "fr": {
                    String bandId = intent.getStringExtra(PUSH_BAND_ID);
                    app.handleDeepLink(intent.getStringExtra(PUSH_ITEM_TYPE) + intent.getStringExtra(PUSH_ITEM_ID),
                            TextUtils.isEmpty(bandId) ? null : Long.valueOf(bandId), PUSH_REFERRER);
                    return true;
                }
                case "ff":
                    app.openFanProfile(Long.parseLong(intent.getStringExtra(PUSH_FAN_ID)), false);
                    return true;
                case "fm": {
                    // A message's data opens that message; without it, the messages.
                    String messageData = intent.getStringExtra(PUSH_MESSAGE_DATA);
                    if (TextUtils.isEmpty(messageData)) {
                        app.openMessages();
                    } else {
                        NotificationMessageData data = BCGson.getCustomGson().fromJson(messageData, NotificationMessageData.class);
                        app.showMessage(data.getMessageToken().toString(), data.getMessageClass(), data.getBandId());
                    }
                    return true;
                }
                default:
                    LOG.warn("unknown push notification type", type);
                    return false;
            }
        } catch (NumberFormatException e) {
            LOG.warnException(e, "bad id in push intent", type);
            return false;
        }
    }
}
