// Stand-in for the web API's checkout (the app's web API can't be had). The payment services behind
// it (card processor, PayPal) are not rebuilt: StandInPayments stands in for them. A saved card of the
// signed-in fan or a token of the card processor pays (its declining test card declines);
// start_paypal_checkout answers the address of PayPal's page, whose Pay pays the cart.
// - /api/mobile/24/buy_for_nothing: the free (name-your-price zero) download of a seed album or track,
//   kept in StandInData.freeDownloads; the item joins the signed-in fan's collection.
// - purchase_view_extras (the fan's gift card balance), trader_details (the selling band),
//   hypo_shipping_and_tax (a merch package's shipping and the country's tax), address_info (the fan's
//   saved address, or one the address form made, by id and signature), store_card (keeps a card for the fan).
// - /page/shipping_address/1/mobile_app_address_form: the address form page a web view loads (seeded
//   from an address by id and signature); it posts to /page/shipping_address/1/submit, which keeps
//   the new address and goes on to bc-shipping-address://established.
// - /api/checkout/4/group_orders (the items at their prices, the packages' shipping, the country's tax
//   on both, the fan's saved card), submit_saved_card_order, submit_credit_card_order,
//   start_paypal_checkout: each order is a cart in StandInData.carts; a paid cart's albums and tracks
//   join the fan's collection, and its packages' quantities come off their stock, each an order of
//   its band's (ArtistBand.orders, which the artist app reads) that keeps the unit price paid and the
//   package's shipping address. Prices and shipping are in the band's currency, converted to the
//   order's. The country is the billing country, else the fan's saved card's, else the client's.
// - /api/cart/2/mobile_receipt: a paid cart's receipt, by cart id and signature (with a package's
//   first picture, shipping address and fulfillment days).
// - /download/<a|t><id>?enc=<format>: the file of a free download or a paid item (a ZIP of an
//   album's tracks, a track's WAV).
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.obj;

public class StandInCheckout {

    static final String[] FORMATS = {"mp3-320", "flac"};

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/mobile/24/buy_for_nothing":
            return buyForNothing(d, baseUrl, p);
        case "/api/mobile/26/purchase_view_extras":
            StandInData.Account a = d.signedIn();
            return obj("has_gift_card_balance", a != null && d.giftBalances.getOrDefault(a.fanId, 0f) > 0);
        case "/api/trader_onboarding_api/1/trader_details":
            return traderDetails(d, StandInServer.longParam(p, "selling_band_id", 0));
        case "/api/mobile/26/hypo_shipping_and_tax":
            return shippingAndTax(d, p);
        case "/api/shipping_address/2/address_info":
            return addressInfo(d, p);
        case ADDRESS_FORM:
            return addressForm(d, p, null);
        case ADDRESS_SUBMIT:
            return submitAddress(d, p);
        case "/api/card/1/store_card":
            return storeCard(d, p);
        case "/api/checkout/4/group_orders":
            return groupOrders(d, p);
        case "/api/checkout/4/submit_saved_card_order":
        case "/api/checkout/4/submit_credit_card_order":
            return submitOrder(d, path.endsWith("saved_card_order"), p);
        case "/api/checkout/4/start_paypal_checkout":
            return startPaypal(d, baseUrl, p);
        case "/api/cart/2/mobile_receipt":
            return receipt(d, p);
        default:
            return path.startsWith("/download/") ? download(d, path.substring(10), p.get("enc")) : null;
        }
    }

    static Map<String, Object> buyForNothing(StandInData d, String baseUrl, Map<String, String> p) {
        boolean album = "album".equals(p.get("item_type"));
        long id = StandInServer.longParam(p, "item_id", 0);
        if (album ? !d.albums.containsKey(id) : !d.tracks.containsKey(id)) {
            return StandInServer.error("no such item");
        }
        StandInData.Account a = d.signedIn();
        if (a == null && p.get("email") == null) {
            return StandInServer.error("email required");
        }
        String item = (album ? "a" : "t") + id;
        d.freeDownloads.add(item);
        if (a != null) {
            addToCollection(d, a, id);
        }
        return obj("downloads", downloads(baseUrl, item));
    }

    static Map<String, Object> downloads(String baseUrl, String item) {
        Map<String, Object> downloads = new LinkedHashMap<>();
        for (String format : FORMATS) {
            downloads.put(format, obj("description", format.toUpperCase(), "url",
                    baseUrl + "download/" + item + "?enc=" + format, "size_mb", "1MB"));
        }
        return downloads;
    }

    static void addToCollection(StandInData d, StandInData.Account a, long id) {
        StandInData.Fan fan = d.fans.get(a.fanId);
        if (fan == null) {
            fan = new StandInData.Fan();
            fan.id = a.fanId;
            fan.name = a.name;
            fan.username = a.username;
            d.fans.put(fan.id, fan);
        }
        d.own(fan, id);
    }

    static Object traderDetails(StandInData d, long bandId) {
        StandInData.Band b = d.bands.get(bandId);
        if (b == null) {
            return error("no such seller");
        }
        String slug = b.name.toLowerCase().replaceAll("[^a-z]", "");
        return obj("details", obj("name", b.name, "address", b.location, "email", slug + "@example.com",
                "policy_url", d.baseUrl + "returns/" + b.id));
    }

    /** The tax rate on what a fan buys from the country (its digital VAT rate), 0 for one not known. */
    static float taxRate(StandInData d, String country) {
        StandInData.Country c = country == null ? null : d.countries.get(country);
        return c == null ? 0 : c.digitalVatRate;
    }

    static Object shippingAndTax(StandInData d, Map<String, String> p) {
        StandInData.Merch m = d.merch.get(StandInServer.longParam(p, "package_id", 0));
        if (m == null) {
            return error("no such package");
        }
        int quantity = StandInServer.intParam(p, "quantity", 1);
        float base = d.shippingRates.getOrDefault(m.id, 0f);
        float shipping = base + base / 2 * (quantity - 1);
        float rate = taxRate(d, p.get("recipient_country"));
        float unit = Float.parseFloat(p.getOrDefault("unit_price", "0"));
        return obj("shipping", obj("amt", shipping, "base", base, "incr", base / 2, "base_item_id", m.id,
                "desc", "Shipping to " + p.get("recipient_country"), "type", "p"),
                "tax", obj("amt", (unit * quantity + shipping) * rate, "rate", rate));
    }

    static String signature(String kind, long id) {
        return Integer.toHexString((kind + ":" + id).hashCode());
    }

    /** The signed-in fan's saved address with its signature, or null. */
    static Map<String, Object> savedAddress(StandInData d) {
        StandInData.Account a = d.signedIn();
        Map<String, Object> address = a == null ? null : d.settingsOf(a.userId).shippingAddress;
        if (address == null) {
            return null;
        }
        Map<String, Object> signed = new LinkedHashMap<>(address);
        signed.put("signature", signature("address", ((Number) address.get("address_id")).longValue()));
        return signed;
    }

    static Object addressInfo(StandInData d, Map<String, String> p) {
        Map<String, Object> address = savedAddress(d);
        long id = StandInServer.longParam(p, "address_id", 0);
        if ((address == null || ((Number) address.get("address_id")).longValue() != id) && d.addresses.containsKey(id)) {
            address = new LinkedHashMap<>(d.addresses.get(id));
            address.put("signature", signature("address", id));
        }
        if (address == null || ((Number) address.get("address_id")).longValue() != StandInServer.longParam(p, "address_id", 0)
                || !address.get("signature").equals(p.get("sig"))) {
            return error("no such address");
        }
        return address;
    }

    static final String ADDRESS_FORM = "/page/shipping_address/1/mobile_app_address_form";
    static final String ADDRESS_SUBMIT = "/page/shipping_address/1/submit";
    static final String[] ADDRESS_FIELDS = {"name", "street", "street_2", "city", "state", "zip", "country_code"};

    /** The address form page, filled in from the seed address (by id and signature) or the fields sent back with an error. */
    static Object addressForm(StandInData d, Map<String, String> p, String error) {
        Map<String, String> p2 = new LinkedHashMap<>(p);
        p2.put("address_id", p.get("seed_address_id"));
        p2.put("sig", p.get("seed_address_info_params_sig"));
        Object seed = p.get("seed_address_id") == null || error != null ? null : addressInfo(d, p2);
        StringBuilder fields = new StringBuilder();
        for (String field : ADDRESS_FIELDS) {
            Object value = seed instanceof Map && !((Map<?, ?>) seed).containsKey("error") ? ((Map<?, ?>) seed).get(field) : p.get(field);
            fields.append("<input name=\"").append(field).append("\" value=\"").append(value == null ? "" : value).append("\">");
        }
        for (String hidden : new String[] {"seed_address_id", "context", "show_save_address"}) {
            fields.append(p.get(hidden) == null ? "" : "<input type=\"hidden\" name=\"" + hidden + "\" value=\"" + p.get(hidden) + "\">");
        }
        return StandInPayments.html((error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + ADDRESS_SUBMIT + "\">" + fields
                + ("true".equals(p.get("show_save_address")) ? "<input type=\"checkbox\" name=\"save_address\" value=\"1\">" : "")
                + "<button type=\"submit\">Save</button></form>");
    }

    /**
     * The address form's submit: a name, street, city and known country make a new address (in StandInData.addresses;
     * the app makes it the fan's saved one by save_default_shipping_address). The page goes on to the app's
     * bc-shipping-address://established address with its id, signature and whether to save it (save_address, or
     * from the settings).
     */
    static Object submitAddress(StandInData d, Map<String, String> p) {
        for (String field : new String[] {"name", "street", "city", "country_code"}) {
            if (p.get(field) == null || p.get(field).trim().isEmpty() || field.equals("country_code") && !d.countries.containsKey(p.get(field))) {
                return addressForm(d, p, "Please enter the " + field.replace('_', ' ') + ".");
            }
        }
        long id = d.nextAddressId++;
        Map<String, Object> address = obj("address_id", id);
        for (String field : ADDRESS_FIELDS) {
            address.put(field, p.getOrDefault(field, ""));
        }
        address.put("country", d.countries.get(p.get("country_code")).name);
        d.addresses.put(id, address);
        boolean save = "1".equals(p.get("save_address")) || "settings".equals(p.get("context"));
        String next = "bc-shipping-address://established?address_id=" + id + "&address_info_params_sig="
                + StandInPayments.enc(signature("address", id)) + "&save_address=" + save;
        return StandInPayments.html("<meta http-equiv=\"refresh\" content=\"0; url=" + next.replace("&", "&amp;") + "\">");
    }

    /** Keeps the card of a card processor's token (StandInPayments) as the signed-in fan's saved card. */
    static Object storeCard(StandInData d, Map<String, String> p) {
        StandInData.Account a = d.signedIn();
        String token = p.get("token");
        Map<String, Object> tokenized = token == null ? null : d.cardTokens.get(token);
        if (a == null || tokenized == null) {
            return error("CheckoutClient::MissingTokenError");
        }
        Map<String, Object> card = obj("id", d.nextCardId++, "brand", tokenized.get("brand"), "brand_slug", tokenized.get("brand_slug"),
                "last4", tokenized.get("last4"), "exp_month", tokenized.get("exp_month"), "exp_year", tokenized.get("exp_year"),
                "country", tokenized.get("country"), "expired", false, "token", token, "name", p.get("name"));
        d.settingsOf(a.userId).card = card;
        return obj("success", true, "card", card);
    }

    static JsonArray items(Map<String, String> p) {
        String items = p.get("items");
        return items == null ? new JsonArray() : JsonParser.parseString(items).getAsJsonArray();
    }

    static String key(JsonObject item) {
        return item.get("item_type").getAsString() + item.get("item_id").getAsLong();
    }

    /** The order's currency and total in hundredths: each item at its price (not under its band's), with the country's tax. */
    static Object groupOrders(StandInData d, Map<String, String> p) {
        JsonArray items = items(p);
        String country = country(d, p);
        String currency = "USD";
        long subtotal = 0;
        long extra = 0;
        boolean shipping = false;
        List<Object> out = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            JsonObject price = item.getAsJsonObject("unit_price");
            currency = price.get("currency").getAsString();
            long amount = price.get("amount").getAsLong();
            boolean pkg = "p".equals(item.get("item_type").getAsString());
            StandInData.Merch m = pkg ? d.merch.get(item.get("item_id").getAsLong()) : null;
            Float listed = pkg ? (m != null ? m.price : null) : d.prices.get(key(item));
            if (listed == null) {
                return error("CheckoutClient::ItemNotAvailableError");
            }
            long floor = inCurrency(d, pkg ? m.bandId : d.albumOf(key(item)).bandId, listed, currency);
            if (amount < floor - 1) {
                return error("CheckoutClient::PriceOutOfRangeError");
            }
            subtotal += amount * item.get("quantity").getAsInt();
            extra += Math.max(0, amount - floor) * item.get("quantity").getAsInt();
            shipping |= pkg;
            Map<String, Object> copy = new com.google.gson.Gson().fromJson(item, Map.class);
            if (pkg && !item.has("shipping_address") && savedAddress(d) != null) {
                copy.put("shipping_address", savedAddress(d));
            }
            out.add(copy);
        }
        long shippingTotal = shipping(d, items, currency);
        long tax = Math.round((subtotal + shippingTotal) * taxRate(d, country));
        Map<String, Object> order = obj("allowed_payment_methods", List.of("credit_card", "paypal"), "currency", currency,
                "computed_country", country, "has_shipping", shipping, "items", out, "tax_rate", taxRate(d, country),
                "totals", obj("sub_total", money(subtotal, currency), "additional_contribution_total", money(extra, currency),
                        "tax", money(tax, currency), "shipping", money(shippingTotal, currency),
                        "total", money(subtotal + shippingTotal + tax, currency),
                        "total_estimate", money(subtotal + shippingTotal + tax, currency)));
        StandInData.Account a = d.signedIn();
        Map<String, Object> card = a == null ? null : d.settingsOf(a.userId).card;
        return obj("orders", List.of(order), "user_info", a == null ? null : obj("payment_preference", "c",
                "stored_card", card, "verify_card", false));
    }

    /** The shipping of the order's packages in hundredths of the currency: each package's rate, half for each further item. */
    static long shipping(StandInData d, JsonArray items, String currency) {
        long shipping = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if ("p".equals(item.get("item_type").getAsString())) {
                float base = d.shippingRates.getOrDefault(item.get("item_id").getAsLong(), 0f);
                shipping += inCurrency(d, d.merch.get(item.get("item_id").getAsLong()).bandId,
                        base + base / 2 * (item.get("quantity").getAsInt() - 1), currency);
            }
        }
        return shipping;
    }

    /** An amount in the band's currency, in hundredths of the currency (by the two currencies' USD rates). */
    static long inCurrency(StandInData d, long bandId, float amount, String currency) {
        return Math.round(amount * 100 * d.currencies.get(d.bands.get(bandId).currency).usdRate / d.currencies.get(currency).usdRate);
    }

    /**
     * The billing country, else the signed-in fan's saved card's (the payment the app preselects, without a billing
     * country, and pays with in that country), else the country of the client's preferences.
     */
    static String country(StandInData d, Map<String, String> p) {
        String country = p.get("billing_country");
        StandInData.Account a = d.signedIn();
        Map<String, Object> card = a == null ? null : d.settingsOf(a.userId).card;
        if (country == null && card != null) {
            country = (String) card.get("country");
        }
        if (country == null && p.get("client_prefs") != null) {
            JsonElement c = JsonParser.parseString(p.get("client_prefs")).getAsJsonObject().get("country_code");
            country = c == null || c.isJsonNull() ? null : c.getAsString();
        }
        return country;
    }

    static Map<String, Object> money(long amount, String currency) {
        return obj("amount", amount, "currency", currency);
    }

    /**
     * Pays an order with the signed-in fan's saved card (by its id) or a card processor's token: a new cart, paid, in
     * the payment's country; the processor's declining card declines, and a total other than the order's (the confirm
     * page's) answers that the cart changed.
     */
    static Object submitOrder(StandInData d, boolean saved, Map<String, String> p) {
        StandInData.Account a = d.signedIn();
        JsonObject payment = p.get("payment") == null ? new JsonObject() : JsonParser.parseString(p.get("payment")).getAsJsonObject();
        Map<String, Object> card = a == null ? null : d.settingsOf(a.userId).card;
        if (saved ? card == null || !payment.has("saved_card_id")
                || payment.get("saved_card_id").getAsLong() != ((Number) card.get("id")).longValue()
                : !payment.has("token")) {
            return error(saved ? "CheckoutClient::CreditCardInvalidSavedCardError" : "CheckoutClient::MissingTokenError");
        }
        if (saved && Boolean.TRUE.equals(card.get("expired"))) {
            return error("CheckoutClient::CreditCardInvalidExpiryDateError");
        }
        Map<String, Object> tokenized = d.cardTokens.get(saved ? card.get("token") : payment.get("token").getAsString());
        if (!saved && tokenized == null) {
            return error("CheckoutClient::MissingTokenError");
        }
        if (tokenized != null && StandInPayments.DECLINED_CARD.equals(tokenized.get("number"))) {
            return error("CheckoutClient::CreditCardDeclinedError");
        }
        if (payment.has("country_code") && !payment.get("country_code").isJsonNull()) {
            p.putIfAbsent("billing_country", payment.get("country_code").getAsString());
        }
        Object grouped = groupOrders(d, p);
        if (((Map<?, ?>) grouped).containsKey("error")) {
            return grouped;
        }
        Object total = ((Map<?, ?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) grouped).get("orders")).get(0)).get("totals")).get("total");
        if (p.get("total") == null || !JsonParser.parseString(p.get("total")).getAsJsonObject().get("amount").getAsString()
                .equals(String.valueOf(((Map<?, ?>) total).get("amount")))) {
            return error("CheckoutClient::CartValidationError");
        }
        StandInData.Cart cart = newCart(d, a, p, saved ? "saved_card" : "credit_card");
        cart.paid = true;
        collect(d, cart);
        return obj("cart_id", cart.id, "signature", cart.signature);
    }

    /**
     * A paid cart's albums and tracks (and packages' downloads) join its fan's collection; its packages' quantities come off
     * their stock, each an order of its band's (for the artist app), sold now and not shipped, at the unit price paid (in
     * the band's currency) and to the package's shipping address.
     */
    static void collect(StandInData d, StandInData.Cart cart) {
        StandInData.Account a = null;
        for (StandInData.Account each : d.accounts.values()) {
            a = each.fanId == cart.fanId ? each : a;
        }
        for (JsonElement e : JsonParser.parseString(cart.items).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String type = item.get("item_type").getAsString();
            if ("p".equals(type)) {
                StandInData.Merch m = d.merch.get(item.get("item_id").getAsLong());
                m.stock -= item.get("quantity").getAsInt();
                if (d.artistBands.containsKey(m.bandId)) {
                    JsonObject paid = item.getAsJsonObject("unit_price");
                    StandInData.Order o = StandInData.order(d.nextPaymentId++, cart.fanId, m.id, item.get("quantity").getAsInt(),
                            paid.get("amount").getAsLong() / 100f * d.currencies.get(paid.get("currency").getAsString()).usdRate
                                    / d.currencies.get(d.bands.get(m.bandId).currency).usdRate, StandInData.now(), false);
                    o.boughtTo = new com.google.gson.Gson().fromJson(item.get("shipping_address"), Map.class);
                    d.artistBands.get(m.bandId).orders.add(o);
                }
            }
            if (!"p".equals(type) && a != null) {
                addToCollection(d, a, item.get("item_id").getAsLong());
            } else if (item.has("download_id") && a != null) {
                addToCollection(d, a, item.get("download_id").getAsLong());
            }
        }
    }

    static StandInData.Cart newCart(StandInData d, StandInData.Account a, Map<String, String> p, String method) {
        StandInData.Cart cart = new StandInData.Cart();
        cart.id = d.nextCartId++;
        cart.signature = signature("cart", cart.id);
        cart.fanId = a == null ? 0 : a.fanId;
        cart.method = method;
        cart.country = country(d, p);
        cart.items = items(p).toString();
        d.carts.put(cart.id, cart);
        return cart;
    }

    /** A cart for PayPal and the address of its page; no one pays it here, so it stays unpaid. */
    static Object startPaypal(StandInData d, String baseUrl, Map<String, String> p) {
        if (p.get("item") == null) {
            return error("CheckoutClient::ItemNotAvailableError");
        }
        Map<String, String> one = new LinkedHashMap<>(p);
        one.put("items", "[" + p.get("item") + "]");
        StandInData.Cart cart = newCart(d, d.signedIn(), one, "paypal");
        return obj("cart_id", cart.id, "token", cart.signature, "client_id", "standin",
                "url", baseUrl + "paypal/" + cart.id + "?token=" + cart.signature);
    }

    static Object receipt(StandInData d, Map<String, String> p) {
        StandInData.Cart cart = d.carts.get(StandInServer.longParam(p, "cart_id", 0));
        if (cart == null || !cart.signature.equals(p.get("sig")) || !cart.paid) {
            return error("no such receipt");
        }
        List<Object> items = new ArrayList<>();
        float subtotal = 0;
        String currency = "USD";
        for (JsonElement e : JsonParser.parseString(cart.items).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String type = item.get("item_type").getAsString();
            long id = item.get("item_id").getAsLong();
            JsonObject price = item.getAsJsonObject("unit_price");
            currency = price.get("currency").getAsString();
            float unit = price.get("amount").getAsLong() / 100f;
            subtotal += unit * item.get("quantity").getAsInt();
            long downloadId = "p".equals(type) ? (item.has("download_id") ? item.get("download_id").getAsLong() : 0) : id;
            String downloadType = "p".equals(type) ? (item.has("download_type") ? item.get("download_type").getAsString() : null) : type;
            StandInData.Album album = "t".equals(downloadType) ? d.albums.get(d.tracks.get(downloadId).albumId) : d.albums.get(downloadId);
            StandInData.Merch merch = "p".equals(type) ? d.merch.get(id) : null;
            long bandId = merch != null ? merch.bandId : album.bandId;
            items.add(obj("item_id", id, "item_type", type, "title", merch != null ? merch.title
                    : "t".equals(type) ? d.tracks.get(id).title : album.title,
                    "artist", d.bands.get(bandId).name, "band_id", bandId, "art_id", album == null ? 0 : album.artId,
                    "currency", currency, "unit_price", unit, "quantity", item.get("quantity").getAsInt(),
                    "download_id", downloadId, "download_type", downloadType, "has_download", downloadId > 0,
                    "has_audio", downloadId > 0, "has_shipping", merch != null, "sold_date", "today",
                    "merch_type", merch == null ? null : merch.typeName(), "package_image_id", merch == null ? null : merch.imageId,
                    "fulfillment_days", merch == null ? null : merch.fulfillmentDays,
                    "shipping", merch == null ? 0 : shipping(d, JsonParser.parseString("[" + item + "]").getAsJsonArray(), currency) / 100f));
        }
        float shipping = shipping(d, JsonParser.parseString(cart.items).getAsJsonArray(), currency) / 100f;
        Map<String, Object> address = null;
        for (JsonElement e : JsonParser.parseString(cart.items).getAsJsonArray()) {
            if (e.getAsJsonObject().has("shipping_address")) {
                address = new com.google.gson.Gson().fromJson(e.getAsJsonObject().get("shipping_address"), Map.class);
                address.put("country_name", address.get("country"));
                address.put("street2", address.remove("street_2"));
            }
        }
        float tax = (subtotal + shipping) * taxRate(d, cart.country);
        String email = null;
        for (StandInData.Account a : d.accounts.values()) {
            email = a.fanId == cart.fanId ? a.email : email;
        }
        return obj("receipt", obj("currency", currency, "items", items, "subtotal", subtotal, "tax", tax,
                "shipping", shipping, "total", subtotal + shipping + tax,
                "shipping_address", address, "has_fan_account", cart.fanId != 0,
                "paypal_email", email, "paypal_email_sig", email == null ? null : signature("email", email.hashCode())));
    }

    /** The file of an item that was downloaded free or paid for: a track's WAV, or a ZIP of an album's tracks. */
    static Object download(StandInData d, String item, String format) {
        if (!d.freeDownloads.contains(item) && !d.paidItems().contains(item) || !List.of(FORMATS).contains(format)) {
            return null;
        }
        long id = Long.parseLong(item.substring(1));
        if (item.startsWith("t")) {
            return new StandInMedia.Bytes("audio/wav", StandInMedia.wav(id));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (StandInData.Track t : d.tracks.values()) {
                if (t.albumId == id) {
                    zip.putNextEntry(new ZipEntry(t.title + ".wav"));
                    zip.write(StandInMedia.wav(t.id));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new StandInMedia.Bytes("application/zip", bytes.toByteArray());
    }
}
