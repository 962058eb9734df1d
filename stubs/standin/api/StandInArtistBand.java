// Stand-in web API, artist app (StandInArtist): a band's stats, fans, pro plan and settings:
// stats_sales (the band's merch orders in a date range, at the prices paid),
// stats_plays (per album of the band, the
// plays of it and of each of its tracks in a date range, by owners of the track or its album or by
// visitors, from StandInData.plays), stats_graphs (the sync's graphs of the band's orders up to the
// end date, or of those of artist_band_id's items), list_supporters_with_counts (buyers and
// followers, and the count of subscriptions not ended), fan_deets and buyer_deets (one of
// them, by fan id or by account email: follower, buyer and orders), cancel_pro (ends the pro plan),
// resubscribe_pro (restores the plan that cancel_pro ended; a band that never had one is refused),
// update_band_settings (name, location, genre, tags, and the bio and sites that the fan app's band
// page shows; over SettingsModule's limits, an empty name or location, an unknown genre id or a site
// that is no web address, it stores nothing and answers the error string that
// SettingsModule.errorToType maps) and set_band_image (the band's image from a kept
// upload; id "0" removes it). Followers are the fans who follow the band in the fan app
// (bandFollows); amounts are in the band's currency.
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInArtistBand {

    /** Answers the band's call at path, or null for a path this area doesn't serve. */
    static Object route(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        switch (path) {
        case "/api/artistapp/3/stats_sales":
            return obj("items", sales(d, b, longParam(p, "start_date", 0), longParam(p, "end_date", Long.MAX_VALUE)));
        case "/api/artistapp/2/stats_plays":
            return obj("tralbums", plays(d, b, longParam(p, "start_date", 0), longParam(p, "end_date", Long.MAX_VALUE),
                    "owner_plays".equals(p.get("type"))));
        case "/api/artistapp/2/stats_graphs":
            long end = longParam(p, "end_date", StandInData.now());
            long artist = longParam(p, "artist_band_id", 0);
            return obj("graphs", obj("first_section", StandInArtist.graph(d, b, end, 0, artist),
                    "second_section", StandInArtist.graph(d, b, end, 1, artist),
                    "third_section", StandInArtist.graph(d, b, end, 2, artist)));
        case "/api/artistapp/1/list_supporters_with_counts":
            Set<Long> buyers = StandInArtist.buyers(b);
            List<Object> list = new ArrayList<>();
            for (long fanId : StandInArtist.fans(d, b)) {
                list.add(obj("fan_id", fanId, "name", StandInArtist.fanName(d, fanId), "is_supporter", buyers.contains(fanId)));
            }
            int subscribers = 0;
            for (StandInData.Subscription s : d.subscriptions) {
                // a cancelled subscription ends at its renewal date
                boolean ended = s.cancellationDate != null && s.renewalDate <= StandInData.now();
                subscribers += s.bandId == b.bandId && !ended ? 1 : 0;
            }
            return obj("list", list, "result_count", list.size(), "supporter_count", buyers.size(),
                    "follower_count", d.bandFollowersOf(b.bandId).size(), "subscriber_count", subscribers);
        case "/api/artistapp/1/fan_deets":
            return deets(d, b, longParam(p, "fan_id", 0));
        case "/api/artistapp/1/buyer_deets":
            for (StandInData.Account a : d.accounts.values()) {
                if (a.email.equalsIgnoreCase(p.get("email"))) {
                    return deets(d, b, a.fanId);
                }
            }
            return error("no account with that email");
        case "/api/artistapp/1/cancel_pro":
            if (!b.pro) {
                return error("no pro plan to cancel");
            }
            b.pro = false;
            return obj("ok", true);
        case "/api/artistapp/1/resubscribe_pro":
            if (b.pro || b.proServiceId == 0) {
                return error(b.pro ? "pro plan already on" : "no pro plan to resume");
            }
            b.pro = true;
            return obj("ok", true);
        case "/api/artistapp/2/update_band_settings":
            String invalid = settingsError(d, p);
            if (invalid != null) {
                return obj("error", invalid, "error_message", invalid);
            }
            StandInData.Band band = d.bands.get(b.bandId);
            if (p.containsKey("name")) {
                band.name = p.get("name");
            }
            if (p.containsKey("location_text")) {
                band.location = p.get("location_text");
            }
            if (p.containsKey("genre_id")) {
                b.genreId = "null".equals(p.get("genre_id")) ? null : longParam(p, "genre_id", 0);
            }
            if (p.containsKey("tags_text")) {
                b.tagsText = p.get("tags_text");
            }
            if (p.containsKey("bio")) {
                band.bio = p.get("bio");
            }
            if (p.containsKey("sites")) {
                band.sites = new ArrayList<>();
                for (JsonElement site : JsonParser.parseString(p.get("sites")).getAsJsonArray()) {
                    band.sites.add(site.getAsString());
                }
            }
            return obj("tags_text", b.tagsText);
        case "/api/artistapp/2/set_band_image":
            long upload = longParam(p, "id", 0);
            if (upload < 0 || upload > d.uploads.size()) {
                return error("no such upload");
            }
            d.bands.get(b.bandId).imageId = upload == 0 ? 0 : 9900 + upload;
            return upload == 0 ? obj() : obj("image_id", d.bands.get(b.bandId).imageId);
        default:
            return null;
        }
    }

    /** update_band_settings' limits, as the artist app's SettingsModule names them. */
    private static final int MAX_NAME_LENGTH = 100;
    private static final int MAX_BIO_LENGTH = 400;
    private static final int MAX_SITES = 5;
    private static final int MAX_SITE_LENGTH = 100;
    private static final int MAX_TAG_LENGTH = 32;
    private static final int MAX_TAGS = 5;

    /**
     * The first error of the settings asked for, as SettingsModule.errorToType knows it (name, bio,
     * location, genre_id: one of the tags' ids, tags_text's comma-separated tags and sites, by
     * index), or null: none.
     */
    private static String settingsError(StandInData d, Map<String, String> p) {
        String name = p.get("name");
        if (name != null && name.trim().isEmpty()) {
            return "nameEmpty";
        }
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            return "nameTooLong";
        }
        if (p.get("bio") != null && p.get("bio").length() > MAX_BIO_LENGTH) {
            return "bioTooLong";
        }
        if (p.get("location_text") != null && p.get("location_text").trim().isEmpty()) {
            return "locationEmpty";
        }
        String genre = p.get("genre_id");
        if (genre != null && !"null".equals(genre) && !d.tags.containsValue(longParam(p, "genre_id", 0))) {
            return "genreIdBad";
        }
        List<String> tags = new ArrayList<>();
        for (String tag : p.getOrDefault("tags_text", "").split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim());
            }
        }
        if (tags.size() > MAX_TAGS) {
            return "tagTooMany";
        }
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).length() > MAX_TAG_LENGTH) {
                return "tagTooLong_" + i;
            }
        }
        JsonArray sites = p.get("sites") == null ? new JsonArray() : JsonParser.parseString(p.get("sites")).getAsJsonArray();
        if (sites.size() > MAX_SITES) {
            return "siteTooMany";
        }
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).getAsString().length() > MAX_SITE_LENGTH) {
                return "siteTooLong_" + i;
            }
            if (!sites.get(i).getAsString().matches(StandInSettings.WEB_ADDRESS)) {
                return "siteBadFormat_" + i;
            }
        }
        return null;
    }

    /**
     * Per album of the band played from start to end (seconds), its plays by kind (skips, partial,
     * complete) and listeners, and each of its tracks'; owners' plays, or else visitors'.
     */
    private static List<Object> plays(StandInData d, StandInData.ArtistBand b, long start, long end, boolean owners) {
        List<Object> albums = new ArrayList<>();
        for (StandInData.Album a : d.albums.values()) {
            int[] albumPlays = new int[3];
            Set<Long> albumListeners = new HashSet<>();
            List<Object> tracks = new ArrayList<>();
            for (StandInData.Track t : d.tracks.values()) {
                if (t.albumId != a.id || a.bandId != b.bandId) {
                    continue;
                }
                int[] trackPlays = new int[3];
                Set<Long> listeners = new HashSet<>();
                for (StandInData.Play play : d.plays) {
                    StandInData.Fan f = d.fans.get(play.fanId);
                    boolean owner = f != null && (f.collection.contains(t.id) || f.collection.contains(a.id));
                    if (play.trackId == t.id && play.at >= start && play.at <= end && owner == owners) {
                        trackPlays[play.kind]++;
                        albumPlays[play.kind]++;
                        listeners.add(play.fanId);
                    }
                }
                albumListeners.addAll(listeners);
                tracks.add(obj("item_id", "t" + t.id, "title", t.title, "album_title", a.title,
                        "artist", d.bands.get(a.bandId).name, "band_id", a.bandId, "art_id", a.artId,
                        "plays", trackPlays, "listeners", listeners.size()));
            }
            if (!albumListeners.isEmpty()) {
                albums.add(obj("item_id", "a" + a.id, "title", a.title, "artist", d.bands.get(a.bandId).name,
                        "band_id", a.bandId, "art_id", a.artId, "plays", albumPlays, "listeners", albumListeners.size(),
                        "tracks", tracks));
            }
        }
        return albums;
    }

    /** A buyer or follower of the band (SupporterDeets): whether either, and the fan's orders. */
    private static Object deets(StandInData d, StandInData.ArtistBand b, long fanId) {
        if (!StandInArtist.fans(d, b).contains(fanId)) {
            return error("not a fan of this band");
        }
        List<Object> orders = new ArrayList<>();
        for (StandInData.Order o : b.orders) {
            if (o.fanId == fanId) {
                orders.add(obj("payment_id", o.paymentId, "item_title", d.merch.get(o.merchId).title,
                        "quantity", o.quantity, "date", o.soldAt, "shipped", o.shipped));
            }
        }
        return obj("supporter_deets", obj("fan_id", fanId, "name", StandInArtist.fanName(d, fanId),
                "is_follower", d.bandFollowersOf(b.bandId).contains(fanId), "is_supporter", !orders.isEmpty(), "orders", orders));
    }

    /** Per merch item, the orders sold from start to end (seconds) and what they paid. */
    private static List<Object> sales(StandInData d, StandInData.ArtistBand b, long start, long end) {
        List<Object> items = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            int sales = 0;
            int quantity = 0;
            long subtotal = 0;
            for (StandInData.Order o : b.orders) {
                if (o.merchId == m.id && o.soldAt >= start && o.soldAt <= end) {
                    sales++;
                    quantity += o.quantity;
                    subtotal += Math.round(o.price * 100) * o.quantity;
                }
            }
            if (sales > 0) {
                items.add(obj("item_id", "p" + m.id, "title", m.title, "band_id", m.bandId, "sales", sales,
                        "quantity", quantity, "subtotal", subtotal,
                        "currency", d.bands.get(m.bandId).currency));
            }
        }
        return items;
    }
}
