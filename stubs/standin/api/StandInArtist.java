// Stand-in web API, artist app: the api/artistapp paths that com.mivevex.shared.network.ArtistApi's
// modules call, for the artist account of the live session (StandInData.artistBands): status (the
// server info, no session needed); login_sync (an account of one band: that band's sync; of several:
// the list of its bands, as list_bands answers; of none, a fan's: the error "no band"; a staff
// account's with impersonate_user_id: as that user's account for the rest of the session, another's
// is refused), band_sync (the user, server info, band, its merch with the catalogue of merch types,
// graphs, unshipped orders, fans, activity feed and messages), admin_band_sync (a staff account's
// sync of any band by its subdomain, "band" + id, which the session is served afterwards),
// activity_feed (the band's sales older than before_id), set_push_opts (kept in the account's push
// options), resend_push_notification (the band's newest notification of the push type, kept in
// resentPushes) and stat_record (the events kept in artistStatEvents). A band's other calls are
// answered by StandInArtistBand (stats, fans, pro and settings), StandInArtistMerch (merch items and
// orders) and StandInArtistMessages (messages). A band that the account doesn't run, and that the
// session didn't open with admin_band_sync, answers an error.
package standin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInArtist {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (!path.startsWith("/api/artistapp/")) {
            return null;
        }
        if (path.equals("/api/artistapp/2/status")) {
            return obj("server_info", d.serverInfo(baseUrl));
        }
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return error("not logged in");
        }
        // Staff: login_sync's impersonate_user_id makes the session act as that user's account.
        boolean staff = a.mayImpersonate;
        if (path.equals("/api/artistapp/2/login_sync") && p.get("impersonate_user_id") != null) {
            StandInData.Account user = d.accounts.get(longParam(p, "impersonate_user_id", 0));
            if (!staff || user == null) {
                return error(staff ? "no user " + p.get("impersonate_user_id") : "not staff");
            }
            d.impersonatedUsers.put(d.session(), user.userId);
        }
        a = d.accounts.getOrDefault(d.impersonatedUsers.get(d.session()), a);
        List<Object> bands = new ArrayList<>();
        StandInData.ArtistBand only = null;
        for (StandInData.ArtistBand b : d.artistBands.values()) {
            if (b.userId == a.userId) {
                bands.add(band(b));
                only = b;
            }
        }
        switch (path) {
        case "/api/artistapp/2/login_sync":
            if (bands.size() == 1) {
                return sync(d, baseUrl, a, only, longParam(p, "stats_end_date", StandInData.now()));
            }
            // several bands: their list, as list_bands
        case "/api/artistapp/2/list_bands":
            if (bands.isEmpty()) {
                return error("no band");
            }
            return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                    "bands", bands);
        case "/api/artistapp/2/admin_band_sync":
            if (!staff) {
                return error("not staff");
            }
            for (StandInData.ArtistBand b : d.artistBands.values()) {
                if (("band" + b.bandId).equals(p.get("subdomain"))) {
                    d.staffBands.put(d.session(), b.bandId);
                    return sync(d, baseUrl, a, b, longParam(p, "stats_end_date", StandInData.now()));
                }
            }
            return error("no band at " + p.get("subdomain"));
        case "/api/artistapp/2/set_push_opts":
            for (Map.Entry<String, JsonElement> opt : JsonParser.parseString(p.get("opts")).getAsJsonObject().entrySet()) {
                d.settingsOf(a.userId).pushOpts.put(opt.getKey(), opt.getValue().getAsBoolean());
            }
            return obj("ok", true);
        case "/api/artistapp/2/stat_record":
            for (JsonElement event : JsonParser.parseString(p.get("event_types")).getAsJsonArray()) {
                d.artistStatEvents.add(event.getAsString());
            }
            return obj("ok", true);
        default:
            break;
        }
        StandInData.ArtistBand b = d.artistBands.get(longParam(p, "band_id", 0));
        if (b == null || b.userId != a.userId && !Long.valueOf(b.bandId).equals(d.staffBands.get(d.session()))) {
            return error("not your band");
        }
        switch (path) {
        case "/api/artistapp/2/band_sync":
            return sync(d, baseUrl, a, b, longParam(p, "stats_end_date", StandInData.now()));
        case "/api/artistapp/2/activity_feed":
            return obj("activity_feed", feed(d, b, longParam(p, "before_id", Long.MAX_VALUE)));
        case "/api/artistapp/2/resend_push_notification":
            // The band's newest notification of the push type asked for (none given: a merch sale) is sent again.
            String type = p.getOrDefault("push_type", "bm");
            String about = newestPush(d, b, type);
            if (about == null) {
                return error("no notification to resend");
            }
            b.resentPushes.add(type + " " + about);
            return obj("ok", true);
        default:
            Object reply = StandInArtistBand.route(d, path, p, b);
            if (reply == null) {
                reply = StandInArtistMerch.route(d, path, p, b);
            }
            return reply != null ? reply : StandInArtistMessages.route(d, path, p, b);
        }
    }

    /** The sync of one band (SyncModule.SyncResponse): the user, server info, band and its sections. */
    private static Map<String, Object> sync(StandInData d, String baseUrl, StandInData.Account a,
                                            StandInData.ArtistBand b, long statsEnd) {
        List<Object> messages = StandInArtistMessages.messages(d, b, null);
        return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                "band", band(b), "merch", obj("items", merchItems(d, b), "types", StandInArtistMerch.types()),
                "graphs", obj("first_section", graph(d, b, statsEnd, 0, 0), "second_section",
                        graph(d, b, statsEnd, 1, 0), "third_section", graph(d, b, statsEnd, 2, 0)),
                "unshipped_orders", StandInArtistMerch.orders(d, b, false, Map.of()),
                "fans", obj("supporter_count", buyers(b).size(), "follower_count", d.bandFollowersOf(b.bandId).size()),
                "activity_feed", feed(d, b, Long.MAX_VALUE), "messages", obj("messages", messages));
    }

    /** The band's activity feed, newest first: its sales, each by its payment id, older than beforeId. */
    private static Map<String, Object> feed(StandInData d, StandInData.ArtistBand b, long beforeId) {
        List<Object> items = new ArrayList<>();
        for (StandInData.Order o : b.orders) {
            if (o.paymentId < beforeId) {
                items.add(0, obj("id", o.paymentId, "type", "sale", "date", o.soldAt, "fan_id", o.fanId,
                        "fan_name", fanName(d, o.fanId), "item_title", d.merch.get(o.merchId).title, "quantity", o.quantity));
            }
        }
        return obj("items", items);
    }

    /**
     * A graph of the band's orders by day (0: orders, 1: items sold, 2: takings in cents, as paid): the 30
     * days to statsEnd (seconds), and the 30 days before them; artistBandId, unless 0, keeps the orders of
     * that band's items, as merch_orders' artist_band_id does.
     */
    static Map<String, Object> graph(StandInData d, StandInData.ArtistBand b, long statsEnd, int kind,
                                     long artistBandId) {
        long day = 86400;
        long start = statsEnd / day * day - 29 * day;
        List<Object> periods = new ArrayList<>();
        for (long from : new long[] {start, start - 30 * day}) {
            long[] values = new long[30];
            for (StandInData.Order o : b.orders) {
                long i = Math.floorDiv(o.soldAt - from, day);
                if (i >= 0 && i < 30 && (artistBandId == 0 || d.merch.get(o.merchId).bandId == artistBandId)) {
                    values[(int) i] += kind == 0 ? 1 : kind == 1 ? o.quantity
                            : Math.round(o.price * 100) * o.quantity;
                }
            }
            periods.add(obj("values", values, "date", from, "granularity", "day",
                    "currency", kind == 2 ? d.bands.get(b.bandId).currency : null));
        }
        return obj("primary", periods.get(0), "secondary", periods.get(1));
    }

    private static Map<String, Object> band(StandInData.ArtistBand b) {
        return obj("id", b.bandId, "pro_info", b.pro ? obj("service_id", b.proServiceId) : null);
    }

    private static List<Object> merchItems(StandInData d, StandInData.ArtistBand b) {
        List<Object> items = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            if (m.bandId == b.bandId) {
                items.add(obj("title", m.title, "image_id", m.imageId));
            }
        }
        return items;
    }

    static Set<Long> buyers(StandInData.ArtistBand b) {
        Set<Long> buyers = new LinkedHashSet<>();
        for (StandInData.Order o : b.orders) {
            buyers.add(o.fanId);
        }
        return buyers;
    }

    /**
     * What the band's newest notification of the push type (PushNotifications.PushType's key) is
     * about, as resentPushes keeps it, or null: none. bm, a merch sale: its payment id; bd, a
     * digital sale: the fan id and the album or track id of the newest in a fan's collection;
     * bf, a new follower: the fan id; bs, a new subscriber: the subscription id; bc, a fan's
     * comment on its messages: the comment id; bi, low inventory: an item at or under
     * Merch.FEW_LEFT, its id.
     */
    private static String newestPush(StandInData d, StandInData.ArtistBand b, String type) {
        String newest = null;
        long newestAt = Long.MIN_VALUE;
        switch (type) {
        case "bm":
            return b.orders.isEmpty() ? null : String.valueOf(b.orders.get(b.orders.size() - 1).paymentId);
        case "bd":
            for (StandInData.Fan f : d.fans.values()) {
                for (long id : f.collection) {
                    StandInData.Album album = d.albumOf((d.albums.containsKey(id) ? "a" : "t") + id);
                    if (album != null && album.bandId == b.bandId && f.modified.getOrDefault(id, 0L) >= newestAt) {
                        newest = f.id + " " + id;
                        newestAt = f.modified.getOrDefault(id, 0L);
                    }
                }
            }
            return newest;
        case "bf":
            List<Long> followers = d.bandFollowersOf(b.bandId);
            return followers.isEmpty() ? null : String.valueOf(followers.get(followers.size() - 1));
        case "bs":
            for (StandInData.Subscription s : d.subscriptions) {
                if (s.bandId == b.bandId) {
                    newest = String.valueOf(s.id);
                }
            }
            return newest;
        case "bc":
            for (StandInData.Message m : d.messages.values()) {
                for (StandInData.Comment c : m.comments) {
                    if (m.bandId == b.bandId && c.bandId == 0 && c.date >= newestAt) {
                        newest = String.valueOf(c.id);
                        newestAt = c.date;
                    }
                }
            }
            return newest;
        case "bi":
            for (StandInData.Merch m : d.merch.values()) {
                if (m.bandId == b.bandId && m.stock <= StandInData.Merch.FEW_LEFT) {
                    newest = String.valueOf(m.id);
                }
            }
            return newest;
        default:
            return null;
        }
    }

    /** Buyers and followers (the fans who follow the band in the fan app), each once. */
    static Set<Long> fans(StandInData d, StandInData.ArtistBand b) {
        Set<Long> fans = buyers(b);
        fans.addAll(d.bandFollowersOf(b.bandId));
        return fans;
    }

    static String fanName(StandInData d, long fanId) {
        StandInData.Fan f = d.fans.get(fanId);
        if (f != null) {
            return f.name;
        }
        for (StandInData.Account a : d.accounts.values()) {
            if (a.fanId == fanId) {
                return a.name;
            }
        }
        return null;
    }
}
