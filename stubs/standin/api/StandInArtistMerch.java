// Stand-in web API, artist app (StandInArtist): a band's merch items and orders: merch_deets and
// merch_orders (shipped or not, newest first).
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInArtistMerch {

    /** Answers the band's call at path, or null for a path this area doesn't serve. */
    static Object route(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        switch (path) {
        case "/api/artistapp/2/merch_deets":
            StandInData.Merch m = d.merch.get(longParam(p, "package_id", 0));
            if (m == null || m.bandId != b.bandId) {
                return error("no such merch item");
            }
            return obj("deets", obj("band_id", b.bandId, "package_id", m.id, "currency", "EUR"));
        case "/api/artistapp/2/merch_orders":
            return orders(d, b, "true".equals(p.get("shipped")));
        default:
            return null;
        }
    }

    /** The shipped or unshipped orders, newest first, with the counts of both. */
    static Map<String, Object> orders(StandInData d, StandInData.ArtistBand b, boolean shipped) {
        List<Object> orders = new ArrayList<>();
        int shippedCount = 0;
        for (StandInData.Order o : b.orders) {
            shippedCount += o.shipped ? 1 : 0;
            if (o.shipped == shipped) {
                orders.add(0, obj("payment_id", o.paymentId, "sold_date", o.soldAt, "fan_id", o.fanId,
                        "buyer_name", StandInArtist.fanName(d, o.fanId), "item_title", d.merch.get(o.merchId).title,
                        "quantity", o.quantity));
            }
        }
        return obj("order_counts", obj("shipped", shippedCount, "unshipped", b.orders.size() - shippedCount),
                "orders", orders, "has_more", false);
    }
}
