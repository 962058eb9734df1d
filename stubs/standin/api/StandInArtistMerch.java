// Stand-in web API, artist app (StandInArtist): a band's merch items and orders: merch_deets (the
// item as the set_merch_item_ calls leave it, and the catalogue of merch types, as the sync's),
// the set_merch_item_ calls (title, description, price in cents, nyp, quantity_total as its stock,
// shipping's fulfillment days, type by its catalogue id, visibility), add_merch_image (an upload's
// image, in place of replace_image_id or after the others) and delete_merch_image (not the only
// one), each on StandInData.Merch, so the fan app's merch pages show it; merch_orders (shipped or
// not, newest first, each order's one sale item numbered by its merch id; those whose buyer's name
// or item title holds search_terms, sold before before_time, of artist_band_id), mark_as_shipped and
// mark_as_unshipped (of the sale items named) and update_order_address / revert_order_address,
// answering how many they changed. Another band's item or order is refused.
// Each order of merch_orders gives its address: the one update_order_address set until
// revert_order_address, else the one it was bought to.
package standin.api;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.intParam;
import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInArtistMerch {

    /** Answers the band's call at path, or null for a path this area doesn't serve. */
    static Object route(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        if (path.matches("/api/artistapp/2/(merch_deets|add_merch_image|delete_merch_image|set_merch_item_"
                + "(title|description|price|nyp|quantity_total|shipping|type|visibility))")) {
            StandInData.Merch m = d.merch.get(longParam(p, "package_id", 0));
            if (m == null || m.bandId != b.bandId) {
                return error("no such merch item");
            }
            return item(d, path.substring(path.lastIndexOf('/') + 1), p, b, m);
        }
        if (path.matches("/api/artistapp/2/(mark_as_shipped|mark_as_unshipped|update_order_address|revert_order_address)")) {
            for (StandInData.Order o : b.orders) {
                if (o.paymentId == longParam(p, "payment_id", 0)) {
                    return obj("update_count", updateOrder(path, p, o) ? 1 : 0);
                }
            }
            return error("no such order");
        }
        return path.equals("/api/artistapp/2/merch_orders") ? orders(d, b, "true".equals(p.get("shipped")), p) : null;
    }

    private static Object item(StandInData d, String call, Map<String, String> p, StandInData.ArtistBand b,
                               StandInData.Merch m) {
        List<Long> images = new ArrayList<>(List.of(m.imageId));
        images.addAll(m.moreImageIds);
        switch (call) {
        case "merch_deets":
            return obj("deets", obj("band_id", b.bandId, "package_id", m.id,
                    "currency", d.bands.get(b.bandId).currency, "title", m.title,
                    "description", m.description, "price", Math.round(m.price * 100), "nyp", d.orMore.contains("p" + m.id),
                    "quantity_total", m.stock, "fulfillment_days", m.fulfillmentDays,
                    "type_id", m.typeId, "visibility", m.visibility, "image_ids", images),
                    "types", types());
        case "set_merch_item_title":
            if (p.get("string") == null || p.get("string").trim().isEmpty()) {
                return error("title empty");
            }
            m.title = p.get("string");
            return obj();
        case "set_merch_item_description":
            m.description = p.get("string");
            return obj();
        case "set_merch_item_price":
            m.price = longParam(p, "int", 0) / 100f;
            return obj();
        case "set_merch_item_nyp":
            if ("true".equals(p.get("bool"))) {
                d.orMore.add("p" + m.id);
            } else {
                d.orMore.remove("p" + m.id);
            }
            return obj();
        case "set_merch_item_quantity_total":
            m.stock = intParam(p, "int", m.stock);
            return obj();
        case "set_merch_item_shipping":
            m.fulfillmentDays = intParam(p, "fulfillment_days", 0);
            return obj();
        case "set_merch_item_type":
            if (!StandInData.MERCH_TYPES.containsKey(longParam(p, "int", 0))) {
                return error("no such merch type");
            }
            m.typeId = longParam(p, "int", 0);
            return obj();
        case "set_merch_item_visibility":
            if (p.get("visibility") == null) {
                return error("no visibility");
            }
            m.visibility = p.get("visibility");
            return obj();
        case "add_merch_image":
            Object made = StandInPlaylists.makeImage(d, p.get("upload_response"));
            Long id = (Long) ((Map<?, ?>) made).get("image_id");
            if (id == null) {
                return made;
            }
            int at = images.indexOf(longParam(p, "replace_image_id", -1));
            if (at < 0) {
                images.add(id);
            } else {
                images.set(at, id);
            }
            break;
        default: // delete_merch_image
            if (!images.remove(Long.valueOf(longParam(p, "image_id", 0))) || images.isEmpty()) {
                return error("no such image, or the item's only one");
            }
        }
        m.imageId = images.get(0);
        m.moreImageIds = new ArrayList<>(images.subList(1, images.size()));
        return obj("image_ids", images);
    }

    /** The catalogue of merch types (MerchType), as merch_deets and the sync give it. */
    static List<Object> types() {
        List<Object> types = new ArrayList<>();
        for (StandInData.MerchType t : StandInData.MERCH_TYPES.values()) {
            types.add(obj("id", t.id, "name", t.name, "taxable", t.taxable, "code", t.code,
                    "shipping_type", t.shippingType, "listed", t.listed));
        }
        return types;
    }

    /** Ships, unships or readdresses the order as the call says; answers whether it changed. */
    private static boolean updateOrder(String path, Map<String, String> p, StandInData.Order o) {
        if (path.endsWith("_order_address")) {
            boolean changed = !Objects.equals(o.address, p.get("address"));
            o.address = p.get("address");
            return changed;
        }
        boolean ship = path.endsWith("/mark_as_shipped");
        String ids = p.get("sale_item_ids");
        if (o.shipped == ship || ids == null
                || !JsonParser.parseString(ids).getAsJsonArray().contains(new JsonPrimitive(o.merchId))) {
            return false;
        }
        o.shipped = ship;
        o.shippedAt = ship ? longParam(p, "date", StandInData.now()) : 0;
        return true;
    }

    /**
     * The shipped or unshipped orders, newest first, that merch_orders' filters (p) leave; the first
     * page of all unshipped orders has the counts of both, and no other list, as BandMerchOrders
     * takes its totals from that page alone.
     */
    static Map<String, Object> orders(StandInData d, StandInData.ArtistBand b, boolean shipped, Map<String, String> p) {
        List<Object> orders = new ArrayList<>();
        int shippedCount = 0;
        for (StandInData.Order o : b.orders) {
            shippedCount += o.shipped ? 1 : 0;
            // the filters: the buyer's name or the item's title holds the search terms; sold before
            // before_time; an item of artist_band_id
            StandInData.Merch item = d.merch.get(o.merchId);
            String terms = p.getOrDefault("search_terms", "").toLowerCase(Locale.ROOT);
            String buyer = Objects.toString(StandInArtist.fanName(d, o.fanId), "").toLowerCase(Locale.ROOT);
            if (!buyer.contains(terms) && !item.title.toLowerCase(Locale.ROOT).contains(terms)
                    || o.soldAt >= longParam(p, "before_time", Long.MAX_VALUE)
                    || item.bandId != longParam(p, "artist_band_id", item.bandId)) {
                continue;
            }
            if (o.shipped == shipped) {
                orders.add(0, obj("payment_id", o.paymentId, "sold_date", o.soldAt, "fan_id", o.fanId,
                        "buyer_name", StandInArtist.fanName(d, o.fanId), "item_title", d.merch.get(o.merchId).title,
                        "quantity", o.quantity,
                        "address", o.address != null ? JsonParser.parseString(o.address) : o.boughtTo,
                        "items", List.of(obj("sale_item_id", o.merchId, "ship_date", o.shipped ? o.shippedAt : null))));
            }
        }
        boolean counted = !shipped && p.get("search_terms") == null && p.get("before_time") == null;
        return obj("order_counts", counted ? obj("shipped", shippedCount, "unshipped", b.orders.size() - shippedCount) : null,
                "orders", orders, "has_more", false);
    }

    /** The shipping address the buyer's account settings keep (a fan with no account: those of the one signedIn makes). */
    static Map<String, Object> buyerAddress(StandInData d, long fanId) {
        long userId = 9000 + fanId;
        for (StandInData.Account a : d.accounts.values()) {
            userId = a.fanId == fanId ? a.userId : userId;
        }
        StandInData.AccountSettings s = d.accountSettings.get(userId);
        return s == null ? null : s.shippingAddress;
    }
}
