// Stand-in web API, sign-in: the fan accounts of StandInData and their OAuth sessions.
// /api/mobile/26/check_login lists the accounts of an email or username (the password is checked
// by the token grant); /oauth_login (password grant), /oauth_token (refresh grant) and
// /oauth_revoke issue and drop tokens; /api/mobile/26/bootstrap_data_for_fan (and 21, which sign-up
// asks) answers the server info with the fan of the live session (one device). Shapes as the app parses them
// (CheckLoginResponse, LoginResponse, sync.data.BootstrapResponse with user.data.FanInfo); a
// wrong name or password answers the error codes Login maps (nameNoMatch, passwordNoMatch).
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInAccount {

    /** /api/mobile/26/check_login: the accounts whose email or username is the one given. */
    public static Map<String, Object> checkLogin(StandInData d, String emailOrUsername) {
        List<Object> accounts = new ArrayList<>();
        StandInData.Account a = find(d, emailOrUsername, false);
        if (a != null) {
            accounts.add(obj("user_id", a.userId, "fan_id", a.fanId, "username", a.username, "email", a.email,
                    "is_private_fan", false, "two_factor_required", false, "bands", new ArrayList<>()));
        }
        return obj("ok", true, "accounts", accounts);
    }

    /** /oauth_login: the password grant, by username or email, or by user id. */
    public static Map<String, Object> oauthLogin(StandInData d, Map<String, String> p) {
        StandInData.Account a = find(d, p.get("username"), p.containsKey("username_is_user_id"));
        if (a == null) {
            return obj("error", "nameNoMatch", "error_description", "no such account");
        }
        if (!a.password.equals(p.get("password"))) {
            return obj("error", "passwordNoMatch", "error_description", "wrong password");
        }
        String refresh = "standin-refresh-" + (++d.tokenCount);
        d.sessions.put(refresh, a.userId);
        return tokens(d, refresh);
    }

    /** /oauth_token: the refresh grant; a refresh token that is not live answers invalid_grant. */
    public static Map<String, Object> oauthToken(StandInData d, String refreshToken) {
        if (refreshToken == null || !d.sessions.containsKey(refreshToken)) {
            return obj("error", "invalid_grant", "error_description", "refresh token not live");
        }
        return tokens(d, refreshToken);
    }

    /** /oauth_revoke: ends the session of the refresh token. */
    public static Map<String, Object> oauthRevoke(StandInData d, String refreshToken) {
        d.sessions.remove(refreshToken);
        return obj("ok", true);
    }

    /** /api/mobile/26/ and 21/bootstrap_data_for_fan: the server info and the fan of the live session. */
    public static Map<String, Object> bootstrapForFan(StandInData d, String baseUrl) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        return obj("server_info", d.serverInfo(baseUrl), "feed_content", StandInFeed.feed(d, null, false),
                "search_discover_data", d.searchDiscover(),
                "fan_info", obj("fan_id", a.fanId, "username", a.username, "name", a.name,
                        "primary_email", a.email, "private", false, "is_activated", true,
                        "paypal_emails", d.settingsOf(a.userId).paypalEmails,
                        "subscriptions_info", StandInSettings.subscriptions(d, a),
                        "bio", d.settingsOf(a.userId).bio, "website_url", d.settingsOf(a.userId).website,
                        "image_id", d.settingsOf(a.userId).imageId, "banner_image_id", d.settingsOf(a.userId).bannerImageId,
                        "banner_is_custom", d.settingsOf(a.userId).bannerImageId != null,
                        "location", d.settingsOf(a.userId).location == null ? null : obj("text", d.settingsOf(a.userId).location)),
                "push_notification_opts", StandInSettings.opts(d.settingsOf(a.userId).pushOpts));
    }

    private static Map<String, Object> tokens(StandInData d, String refresh) {
        return obj("access_token", "standin-access-" + (++d.tokenCount), "token_type", "bearer",
                "expires_in", 3600, "refresh_token", refresh);
    }

    private static StandInData.Account find(StandInData d, String name, boolean byUserId) {
        for (StandInData.Account a : d.accounts.values()) {
            if (byUserId ? String.valueOf(a.userId).equals(name)
                    : a.email.equalsIgnoreCase(name) || a.username.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }
}
