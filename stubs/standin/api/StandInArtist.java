// Stand-in web API, artist app: the api/artistapp paths that com.mivevex.shared.network.ArtistApi's
// modules call, for the artist account of the live session (StandInData.artistBands): login_sync
// (an account of one band: that band's sync; of several: the list of its bands) and band_sync (the
// user, server info, band, its merch with their types, graphs, unshipped orders, fans, activity
// feed and messages), stats_sales (the band's merch orders in a
// date range), merch_deets, merch_orders (shipped or not, newest first), list_supporters_with_counts
// and fan_filter_count (buyers and followers), cancel_pro (ends the pro plan) and
// update_band_settings (name, location and tags of the band). A fan account, or a band that the
// account doesn't run, answers an error.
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
        case "/api/artistapp/3/stats_sales":
            return obj("items", sales(d, b, longParam(p, "start_date", 0), longParam(p, "end_date", Long.MAX_VALUE)));
        case "/api/artistapp/2/merch_deets":
            StandInData.Merch m = d.merch.get(longParam(p, "package_id", 0));
            if (m == null || m.bandId != b.bandId) {
                return error("no such merch item");
            }
            return obj("deets", obj("band_id", b.bandId, "package_id", m.id, "currency", "EUR"));
        case "/api/artistapp/2/merch_orders":
            return orders(d, b, "true".equals(p.get("shipped")));
        case "/api/artistapp/1/list_supporters_with_counts":
            Set<Long> buyers = buyers(b);
            List<Object> list = new ArrayList<>();
            for (long fanId : fans(b)) {
                list.add(obj("fan_id", fanId, "name", fanName(d, fanId), "is_supporter", buyers.contains(fanId)));
            }
            return obj("list", list, "result_count", list.size(), "supporter_count", buyers.size(),
                    "follower_count", b.followerFanIds.size(), "subscriber_count", 0);
        case "/api/artistapp/1/fan_filter_count":
            return obj("recipient_count", fans(b).size());
        case "/api/artistapp/1/cancel_pro":
            if (!b.pro) {
                return error("no pro plan to cancel");
            }
            b.pro = false;
            return obj("ok", true);
        case "/api/artistapp/2/update_band_settings":
            StandInData.Band band = d.bands.get(b.bandId);
            if (p.containsKey("name")) {
                if (p.get("name").trim().isEmpty()) {
                    return error("name empty");
                }
                band.name = p.get("name");
            }
            if (p.containsKey("location_text")) {
                band.location = p.get("location_text");
            }
            if (p.containsKey("tags_text")) {
                b.tagsText = p.get("tags_text");
            }
            return obj("tags_text", b.tagsText);
        default:
            return null;
        }
    }

    /** The sync of one band (SyncModule.SyncResponse): the user, server info, band and its sections. */
    private static Map<String, Object> sync(StandInData d, String baseUrl, StandInData.Account a,
                                            StandInData.ArtistBand b, long statsEnd) {
        List<Object> types = new ArrayList<>();
        Set<String> typeNames = new LinkedHashSet<>();
        List<Object> feed = new ArrayList<>();
        List<Object> messages = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            if (m.bandId == b.bandId && typeNames.add(m.typeName)) {
                types.add(obj("id", typeNames.size(), "name", m.typeName));
            }
        }
        for (StandInData.Order o : b.orders) {
            feed.add(0, obj("type", "sale", "date", o.soldAt, "fan_id", o.fanId, "fan_name", fanName(d, o.fanId),
                    "item_title", d.merch.get(o.merchId).title, "quantity", o.quantity));
        }
        for (StandInData.Message m : d.messages.values()) {
            if (m.bandId == b.bandId) {
                messages.add(obj("id", m.id, "text", m.text, "date", m.date, "comment_count", m.comments.size()));
            }
        }
        return obj("server_info", d.serverInfo(baseUrl), "user", obj("id", a.userId, "name", a.name),
                "band", band(b), "merch", obj("items", merchItems(d, b), "types", types),
                "graphs", obj("first_section", graph(d, b, statsEnd, 0), "second_section", graph(d, b, statsEnd, 1),
                        "third_section", graph(d, b, statsEnd, 2)),
                "unshipped_orders", orders(d, b, false),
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

    /** The shipped or unshipped orders, newest first, with the counts of both. */
    private static Map<String, Object> orders(StandInData d, StandInData.ArtistBand b, boolean shipped) {
        List<Object> orders = new ArrayList<>();
        int shippedCount = 0;
        for (StandInData.Order o : b.orders) {
            shippedCount += o.shipped ? 1 : 0;
            if (o.shipped == shipped) {
                orders.add(0, obj("payment_id", o.paymentId, "sold_date", o.soldAt, "fan_id", o.fanId,
                        "buyer_name", fanName(d, o.fanId), "item_title", d.merch.get(o.merchId).title,
                        "quantity", o.quantity));
            }
        }
        return obj("order_counts", obj("shipped", shippedCount, "unshipped", b.orders.size() - shippedCount),
                "orders", orders, "has_more", false);
    }

    /** Per merch item, the orders sold from start to end (seconds). */
    private static List<Object> sales(StandInData d, StandInData.ArtistBand b, long start, long end) {
        List<Object> items = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            int sales = 0;
            int quantity = 0;
            for (StandInData.Order o : b.orders) {
                if (o.merchId == m.id && o.soldAt >= start && o.soldAt <= end) {
                    sales++;
                    quantity += o.quantity;
                }
            }
            if (sales > 0) {
                items.add(obj("item_id", "p" + m.id, "title", m.title, "band_id", m.bandId, "sales", sales,
                        "quantity", quantity, "subtotal", Math.round(m.price * 100) * quantity, "currency", "EUR"));
            }
        }
        return items;
    }

    private static Set<Long> buyers(StandInData.ArtistBand b) {
        Set<Long> buyers = new LinkedHashSet<>();
        for (StandInData.Order o : b.orders) {
            buyers.add(o.fanId);
        }
        return buyers;
    }

    /** Buyers and followers, each once. */
    private static Set<Long> fans(StandInData.ArtistBand b) {
        Set<Long> fans = buyers(b);
        fans.addAll(b.followerFanIds);
        return fans;
    }

    private static String fanName(StandInData d, long fanId) {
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
