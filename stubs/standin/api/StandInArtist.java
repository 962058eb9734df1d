// Stand-in web API, artist app: the api/artistapp paths that com.mivevex.shared.network.ArtistApi's
// modules call, for the artist account of the live session (StandInData.artistBands): login_sync
// (an account of one band: that band's sync; of several: the list of its bands) and band_sync (the
// user, server info, band, its merch with their types, graphs, unshipped orders, fans, activity
// feed and messages). A band's other calls are answered by StandInArtistBand (stats, fans, pro and
// settings), StandInArtistMerch (merch items and orders) and StandInArtistMessages (messages). A
// fan account, or a band that the account doesn't run, answers an error.
package standin.api;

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
        StandInData.Account a = d.signedIn();
        if (path.equals("/api/artistapp/2/login_sync")) {
            List<Object> bands = new ArrayList<>();
            StandInData.ArtistBand only = null;
            for (StandInData.ArtistBand b : d.artistBands.values()) {
                if (a != null && b.userId == a.userId) {
                    bands.add(band(b));
                    only = b;
                }
            }
            if (bands.isEmpty()) {
                return error("not an artist account");
            }
            if (bands.size() == 1) {
                return sync(d, baseUrl, a, only, longParam(p, "stats_end_date", StandInData.now()));
            }
            return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                    "bands", bands);
        }
        StandInData.ArtistBand b = d.artistBands.get(longParam(p, "band_id", 0));
        if (a == null || b == null || b.userId != a.userId) {
            return error("not your band");
        }
        switch (path) {
        case "/api/artistapp/2/band_sync":
            return sync(d, baseUrl, a, b, longParam(p, "stats_end_date", StandInData.now()));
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
        List<Object> feed = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            if (m.bandId == b.bandId && typeNames.add(m.typeName)) {
                types.add(obj("id", typeNames.size(), "name", m.typeName));
            }
        }
        for (StandInData.Order o : b.orders) {
            feed.add(0, obj("type", "sale", "date", o.soldAt, "fan_id", o.fanId, "fan_name", fanName(d, o.fanId),
                    "item_title", d.merch.get(o.merchId).title, "quantity", o.quantity));
        }
        List<Object> messages = StandInArtistMessages.messages(d, b, null);
        return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                "band", band(b), "merch", obj("items", merchItems(d, b), "types", types),
                "graphs", obj("first_section", graph(d, b, statsEnd, 0), "second_section", graph(d, b, statsEnd, 1),
                        "third_section", graph(d, b, statsEnd, 2)),
                "unshipped_orders", StandInArtistMerch.orders(d, b, false),
                "fans", obj("supporter_count", buyers(b).size(), "follower_count", b.followerFanIds.size()),
                "activity_feed", obj("items", feed), "messages", obj("messages", messages));
    }

    /**
     * A graph of the band's orders by day (0: orders, 1: items sold, 2: takings in cents): the 30
     * days to statsEnd (seconds), and the 30 days before them.
     */
    private static Map<String, Object> graph(StandInData d, StandInData.ArtistBand b, long statsEnd, int kind) {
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
            periods.add(obj("values", values, "date", from, "granularity", "day", "currency", kind == 2 ? "EUR" : null));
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

    /** Buyers and followers, each once. */
    static Set<Long> fans(StandInData.ArtistBand b) {
        Set<Long> fans = buyers(b);
        fans.addAll(b.followerFanIds);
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
