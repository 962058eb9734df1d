// Stand-in web API, artist app (StandInArtist): a band's stats, fans, pro plan and settings:
// stats_sales (the band's merch orders in a date range), list_supporters_with_counts (buyers and
// followers), cancel_pro (ends the pro plan) and update_band_settings (name, location and tags).
package standin.api;

import java.util.ArrayList;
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
        case "/api/artistapp/1/list_supporters_with_counts":
            Set<Long> buyers = StandInArtist.buyers(b);
            List<Object> list = new ArrayList<>();
            for (long fanId : StandInArtist.fans(b)) {
                list.add(obj("fan_id", fanId, "name", StandInArtist.fanName(d, fanId), "is_supporter", buyers.contains(fanId)));
            }
            return obj("list", list, "result_count", list.size(), "supporter_count", buyers.size(),
                    "follower_count", b.followerFanIds.size(), "subscriber_count", 0);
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
}
