// Stand-in web API, artist app: the api/artistapp paths that com.mivevex.shared.network.ArtistApi's
// modules call, for the artist account of the live session (StandInData.artistBands): status (the
// server info, no session needed); login_sync (an account of one band: that band's sync; of several:
// the list of its bands, as list_bands answers; of none, a fan's: the error "no band"), band_sync (the
// user, server info, band, its merch with their types, graphs, unshipped orders, fans, activity
// feed and messages), admin_band_sync (a staff account's sync of any band by its subdomain,
// "band" + id), activity_feed (the band's sales older than before_id), set_push_opts (kept in the
// account's push options), resend_push_notification (the band's newest sale, kept in resentPushes)
// and stat_record (the events kept in artistStatEvents). A band's other calls are answered by
// StandInArtistBand (stats, fans, pro and settings), StandInArtistMerch (merch items and orders) and
// StandInArtistMessages (messages). A band that the account doesn't run answers an error.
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
            if (!a.mayImpersonate) {
                return error("not staff");
            }
            for (StandInData.ArtistBand b : d.artistBands.values()) {
                if (("band" + b.bandId).equals(p.get("subdomain"))) {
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
        if (b == null || b.userId != a.userId) {
            return error("not your band");
        }
        switch (path) {
        case "/api/artistapp/2/band_sync":
            return sync(d, baseUrl, a, b, longParam(p, "stats_end_date", StandInData.now()));
        case "/api/artistapp/2/activity_feed":
            return obj("activity_feed", feed(d, b, longParam(p, "before_id", Long.MAX_VALUE)));
        case "/api/artistapp/2/resend_push_notification":
            // The band's notifications are its feed's sales (push type "bm"); the newest is sent again.
            if (b.orders.isEmpty() || p.get("push_type") != null && !p.get("push_type").equals("bm")) {
                return error("no notification to resend");
            }
            b.resentPushes.add("bm " + b.orders.get(b.orders.size() - 1).paymentId);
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
        List<Object> types = new ArrayList<>();
        Set<String> typeNames = new LinkedHashSet<>();
        for (StandInData.Merch m : d.merch.values()) {
            if (m.bandId == b.bandId && typeNames.add(m.typeName)) {
                types.add(obj("id", typeNames.size(), "name", m.typeName));
            }
        }
        List<Object> messages = StandInArtistMessages.messages(d, b, null);
        return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                "band", band(b), "merch", obj("items", merchItems(d, b), "types", types),
                "graphs", obj("first_section", graph(d, b, statsEnd, 0), "second_section", graph(d, b, statsEnd, 1),
                        "third_section", graph(d, b, statsEnd, 2)),
                "unshipped_orders", StandInArtistMerch.orders(d, b, false),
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
     * A graph of the band's orders by day (0: orders, 1: items sold, 2: takings in cents): the 30
     * days to statsEnd (seconds), and the 30 days before them.
     */
    static Map<String, Object> graph(StandInData d, StandInData.ArtistBand b, long statsEnd, int kind) {
        long day = 86400;
        long start = statsEnd / day * day - 29 * day;
        List<Object> periods = new ArrayList<>();
        for (long from : new long[] {start, start - 30 * day}) {
            long[] values = new long[30];
            for (StandInData.Order o : b.orders) {
                long i = Math.floorDiv(o.soldAt - from, day);
                if (i >= 0 && i < 30) {
                    values[(int) i] += kind == 0 ? 1 : kind == 1 ? o.quantity
                            : Math.round(d.merch.get(o.merchId).price * 100) * o.quantity;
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
