// Stand-in web API, the fan's account and settings: sign-up (/api/mobile/26/fan_signup,
// check_username, check_email), forgot password, the signed-in fan's download codes
// (/api/mobile/26/redeem_code) and subscriptions (the bootstrap's subscriptions_info,
// /api/artistsub/3/cancel_subscription), and the settings of the signed-in fan (email options,
// saved card and shipping address (save_default_shipping_address keeps one the address form made),
// account deletion; the bootstrap's push options, kept by
// /api/mobile/21/update_notification_opt_states), the profile
// (/api/mobile/24/update_profile, its images made from uploads by make_profile_image and
// make_custom_banner_image) and its location search (/api/location/1/geoname_search, geoname_lookup). Answered from and kept in StandInData (accounts, redeem codes,
// password resets, subscriptions), in the shapes the app parses (com.mivevex.tellato.user.data's responses,
// com.mivevex.android.model.YumResponse); a form error answers validation_errors as
// FanAccountApi names them (field, error).
package standin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInSettings {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/mobile/26/check_username":
            return obj("available", findByName(d, p.get("username")) == null);
        case "/api/mobile/26/check_email":
            return obj("ok", true, "affiliations", obj("fan", findByName(d, p.get("email")) != null,
                    "band_member", false, "is_label", false, "fan_already_linked_email", false));
        case "/api/mobile/26/fan_signup":
            return signup(d, p.get("email"), p.get("password"), p.get("username"));
        case "/api/mobile/26/forgot_password":
            StandInData.Account a = findByName(d, p.get("username_or_email"));
            if (a == null) {
                return invalid("user not found", "username_or_email");
            }
            d.passwordResets.add(a.email);
            return obj("ok", true);
        case "/api/mobile/26/redeem_code":
            return redeem(d, p.get("code"));
        case "/api/mobile/26/saved_purchase_prefs":
        case "/api/mobile/26/email_opt_states":
        case "/api/mobile/26/update_email_opt_states":
        case "/api/mobile/26/remove_stored_card":
        case "/api/mobile/26/remove_default_shipping_address":
        case "/api/mobile/26/save_default_shipping_address":
        case "/api/mobile/26/delete_fan_account":
        case "/api/mobile/21/update_notification_opt_states":
            StandInData.Account fan = d.signedIn();
            return fan == null ? StandInServer.error("not logged in") : settings(d, fan, path.substring(path.lastIndexOf('/') + 1), p);
        case "/api/location/1/geoname_search":
            return places(d, p.get("q"));
        case "/api/location/1/geoname_lookup":
            return lookupPlace(d, p.get("q"));
        case "/api/mobile/24/update_profile":
            StandInData.Account owner = d.signedIn();
            return owner == null ? StandInServer.error("not logged in") : updateProfile(d, owner, p.get("facets"));
        case "/api/mobile/24/make_profile_image":
        case "/api/mobile/24/make_custom_banner_image":
            return d.signedIn() == null ? StandInServer.error("not logged in") : StandInPlaylists.makeImage(d, p.get("upload_response"));
        case "/api/artistsub/3/cancel_subscription":
            return cancelSubscription(d, StandInServer.longParam(p, "subscription_id", 0));
        default:
            return null;
        }
    }

    /** A new fan account, signed in by the password grant that follows. */
    static Map<String, Object> signup(StandInData d, String email, String password, String username) {
        if (findByName(d, email) != null) {
            return invalid("duplicate", "email");
        }
        if (findByName(d, username) != null) {
            return invalid("duplicate", "username");
        }
        StandInData.Account a = new StandInData.Account();
        a.userId = 9700 + d.accounts.size() + 100;
        a.fanId = a.userId - 9000;
        a.email = email;
        a.password = password;
        a.username = username;
        a.name = username;
        d.accounts.put(a.userId, a);
        return obj("fan_id", a.fanId, "user_id", a.userId, "fan_url", d.baseUrl + username,
                "is_new_user", true, "verification_needed", false, "suggested_public_name", username);
    }

    /** Redeems an unused code for the signed-in fan: the item joins the fan's collection. */
    static Map<String, Object> redeem(StandInData d, String code) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        Long albumId = code == null ? null : d.redeemCodes.get(code.trim().toLowerCase());
        if (albumId == null) {
            return StandInServer.error("invalid code");
        }
        d.redeemCodes.remove(code.trim().toLowerCase());
        StandInData.Fan fan = d.fans.get(a.fanId);
        if (fan == null) {
            fan = new StandInData.Fan();
            fan.id = a.fanId;
            fan.name = a.name;
            fan.username = a.username;
            d.fans.put(fan.id, fan);
        }
        d.own(fan, albumId);
        return obj("ok", true, "talrevia_id", albumId, "talrevia_type", "album");
    }

    /** The signed-in fan's settings: read, changed or the account deleted, by endpoint. */
    static Map<String, Object> settings(StandInData d, StandInData.Account a, String endpoint, Map<String, String> p) {
        StandInData.AccountSettings s = d.settingsOf(a.userId);
        switch (endpoint) {
        case "saved_purchase_prefs":
            return obj("stored_card", s.card, "default_shipping_address", StandInCheckout.savedAddress(d));
        case "email_opt_states":
            return obj("opts", opts(s.emailOpts));
        case "update_email_opt_states":
        case "update_notification_opt_states":
            Map<String, Boolean> states = endpoint.startsWith("update_email") ? s.emailOpts : s.pushOpts;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.get("opts")).getAsJsonObject().entrySet()) {
                if (!states.containsKey(e.getKey())) {
                    return StandInServer.error("no option " + e.getKey());
                }
                states.put(e.getKey(), e.getValue().getAsBoolean());
            }
            return obj("ok", true);
        case "remove_stored_card":
            s.card = null;
            return obj("ok", true);
        case "remove_default_shipping_address":
            s.shippingAddress = null;
            return obj("ok", true);
        case "save_default_shipping_address":
            Map<String, Object> address = d.addresses.get(StandInServer.longParam(p, "address_id", 0));
            if (address == null || !StandInCheckout.signature("address", (Long) address.get("address_id")).equals(p.get("address_id_sig"))) {
                return StandInServer.error("no such address");
            }
            s.shippingAddress = address;
            return obj("ok", true);
        default:
            d.accounts.remove(a.userId);
            d.sessions.values().removeIf(id -> id == a.userId);
            return obj("ok", true);
        }
    }

    /** The places whose name starts with the query, ignoring case. */
    static Map<String, Object> places(StandInData d, String q) {
        List<Object> results = new ArrayList<>();
        for (StandInData.Place place : d.places) {
            if (q != null && place.name.toLowerCase().startsWith(q.trim().toLowerCase())) {
                results.add(obj("id", place.id, "name", place.name, "fullname", place.fullName));
            }
        }
        return obj("ok", true, "results", results);
    }

    /** The full name of the place of an id, or of the nearest place to coordinates ("lat, lng"). */
    static Map<String, Object> lookupPlace(StandInData d, String q) {
        StandInData.Place found = null;
        String[] latLng = q == null ? new String[0] : q.split(",");
        for (StandInData.Place place : d.places) {
            if (latLng.length == 2) {
                double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
                if (found == null || Math.hypot(place.lat - lat, place.lng - lng) < Math.hypot(found.lat - lat, found.lng - lng)) {
                    found = place;
                }
            } else if (q != null && q.equals(String.valueOf(place.id))) {
                found = place;
            }
        }
        return found == null ? StandInServer.error("no place " + q) : obj("ok", true, "result", found.fullName);
    }

    /** A web address: a host with a dot, optionally after http(s):// and before a path. */
    static final String WEB_ADDRESS = "((?i)https?://)?[^\\s/.]+(\\.[^\\s/.]+)+(/\\S*)?";

    /**
     * Keeps the profile's name, bio, website, location and images (the facets' JSON); an empty name
     * or a website that is no web address answers a validation error and keeps nothing.
     */
    static Map<String, Object> updateProfile(StandInData d, StandInData.Account a, String facetsJson) {
        JsonObject facets = JsonParser.parseString(facetsJson).getAsJsonObject();
        if (facets.get("name").isJsonNull() || facets.get("name").getAsString().trim().isEmpty()) {
            return invalid("blank", "name");
        }
        if (!facets.get("website_url").getAsString().matches(WEB_ADDRESS + "|")) {
            return invalid("invalid", "website_url");
        }
        StandInData.AccountSettings s = d.settingsOf(a.userId);
        a.name = facets.get("name").getAsString();
        s.bio = facets.get("bio").getAsString();
        s.website = facets.get("website_url").getAsString();
        if (facets.has("location")) {
            s.location = facets.get("location").getAsString();
        }
        if (facets.has("image_id")) {
            s.imageId = facets.get("image_id").getAsLong();
        }
        if (facets.has("custom_banner_image_id")) {
            s.bannerImageId = facets.get("custom_banner_image_id").getAsLong();
        } else if (facets.has("banner_id")) {
            s.bannerImageId = null;
        }
        return obj("ok", true);
    }

    /** Email or push options as the app reads them: type, label and state. */
    static List<Object> opts(Map<String, Boolean> states) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : states.entrySet()) {
            list.add(obj("type", e.getKey(), "label", OPT_LABELS.getOrDefault(e.getKey(), e.getKey()), "enabled", e.getValue()));
        }
        return list;
    }

    private static final Map<String, String> OPT_LABELS = Map.of("nf", "New from artists you follow",
            "nr", "Recommendations", "fr", "New releases", "fm", "Messages from artists");

    /** The bootstrap's subscriptions_info: the signed-in fan's subscriptions with their bands. */
    static List<Object> subscriptions(StandInData d, StandInData.Account a) {
        List<Object> list = new ArrayList<>();
        for (StandInData.Subscription s : d.subscriptions) {
            if (s.userId == a.userId) {
                StandInData.Band b = d.bands.get(s.bandId);
                list.add(obj("id", s.id, "price", 5, "currency", "USD",
                        "renewal_date", StandInData.timestamp(s.renewalDate),
                        "cancellation_date", s.cancellationDate == null ? null : StandInData.timestamp(s.cancellationDate),
                        "bands", Collections.singletonList(obj("id", b.id, "name", b.name, "image_id", b.imageId))));
            }
        }
        return list;
    }

    /** Cancels a live subscription of the signed-in fan: it ends at its renewal date. */
    static Map<String, Object> cancelSubscription(StandInData d, long id) {
        StandInData.Account a = d.signedIn();
        for (StandInData.Subscription s : d.subscriptions) {
            if (a != null && s.id == id && s.userId == a.userId && s.cancellationDate == null) {
                s.cancellationDate = s.renewalDate;
                return obj("ok", true);
            }
        }
        return StandInServer.error("no live subscription " + id);
    }

    private static Map<String, Object> invalid(String error, String field) {
        return obj("error", true, "validation_errors", Collections.singletonList(obj("error", error, "field", field)));
    }

    /** The account of an email or username, ignoring case, or null. */
    static StandInData.Account findByName(StandInData d, String name) {
        for (StandInData.Account a : d.accounts.values()) {
            if (a.email.equalsIgnoreCase(name) || a.username.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }
}
