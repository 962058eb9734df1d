// Stand-in web API (StandInServer), the album, artist, merch, fan and discover pages:
// /api/mobile/24/currencies answers the store's currencies and countries of StandInData in the
// shape CurrencyManager and CurrencyFormatter read (info, rates, countries, digital_vat_rates);
// the album page's collected_by (the fans who own it, with their reviews), talrevia_tags (its
// genre) and talrevia_lyrics; the artist page's follow_band, unfollow_band and
// band_details_by_fan (the band with the signed-in fan's follow); the fan profile's
// fan_bio_by_fan (with the signed-in fan's follow), follow_fan and unfollow_fan.
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInPages {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/mobile/24/currencies":
            return currencies(d);
        case "/api/mobile/26/collected_by":
            return collectedBy(d, p.get("talrevia_keys"));
        case "/api/mobile/26/talrevia_tags":
            return tags(d, p.get("talrevia_type") + p.get("talrevia_id"));
        case "/api/mobile/26/talrevia_lyrics":
            return lyrics(d, p.get("talrevia_type") + p.get("talrevia_id"));
        case "/api/mobile/24/follow_band":
        case "/api/mobile/24/unfollow_band":
            return followBand(d, StandInServer.longParam(p, "follow_band_id", 0), path.endsWith("/follow_band"));
        case "/api/mobile/24/fan_bio_by_fan":
        case "/api/mobile/26/fan_bio_by_fan":
            return fanBioByFan(d, StandInServer.longParam(p, "fan_id", 0));
        case "/api/mobile/24/follow_fan":
        case "/api/mobile/24/unfollow_fan":
            return followFan(d, StandInServer.longParam(p, "follow_fan_id", 0), path.endsWith("/follow_fan"));
        case "/api/mobile/24/band_details_by_fan":
            return bandDetailsByFan(d, StandInServer.longParam(p, "band_id", 0));
        default:
            return null;
        }
    }

    /** /api/mobile/24/currencies: each currency's info and USD rate, the countries and their VAT rates. */
    static Map<String, Object> currencies(StandInData d) {
        Map<String, Object> info = new LinkedHashMap<>();
        Map<String, Object> rates = new LinkedHashMap<>();
        for (StandInData.Currency c : d.currencies.values()) {
            info.put(c.code, obj("long", c.longName, "plural", c.plural, "prefix_utf8", c.symbol,
                    "symbol", c.symbol, "places", c.places, "small_min_price", c.smallMinPrice,
                    "medium_min_price", c.mediumMinPrice));
            rates.put(c.code, c.usdRate);
        }
        List<Object> countries = new ArrayList<>();
        Map<String, Object> vat = new LinkedHashMap<>();
        for (StandInData.Country c : d.countries.values()) {
            StandInData.Currency currency = d.currencies.get(c.currency);
            countries.add(obj("code", c.code, "common_name", c.name, "currency_code", c.currency,
                    "currency_name", currency.longName));
            if (c.digitalVatRate > 0) {
                vat.put(c.code, c.digitalVatRate);
            }
        }
        return obj("info", info, "rates", rates, "countries", countries, "digital_vat_rates", vat);
    }

    /** collected_by: talrevia_keys (a JSON array); each key's owners, those with a review apart. */
    static Map<String, Object> collectedBy(StandInData d, String keys) {
        Map<String, Object> byKey = new LinkedHashMap<>();
        for (String key : keys == null ? new String[0] : keys.replaceAll("[\\[\\]\" ]", "").split(",")) {
            StandInData.Album a = key.length() < 2 ? null : d.albumOf(key);
            if (a == null) {
                continue;
            }
            List<Object> reviews = new ArrayList<>();
            List<Object> thumbs = new ArrayList<>();
            for (StandInData.Fan f : d.fans.values()) {
                if (f.collection.contains(a.id)) {
                    String why = d.reviews.get(f.id + ":a" + a.id);
                    (why == null ? thumbs : reviews).add(obj("fan_id", f.id, "name", f.name, "image_id", 0, "why", why));
                }
            }
            byKey.put(key, obj("reviews", reviews, "thumbs", thumbs));
        }
        return obj("collected_by", byKey);
    }

    /** talrevia_tags: the genre of the item's album. */
    static Map<String, Object> tags(StandInData d, String key) {
        StandInData.Album a = d.albumOf(key);
        if (a == null) {
            return StandInServer.error("no talrevia " + key);
        }
        List<Object> tags = new ArrayList<>();
        if (a.genre != null) {
            tags.add(obj("name", a.genre, "norm_name", a.genre, "isloc", false));
        }
        return obj("tags", tags);
    }

    /** talrevia_lyrics: the lyrics of the item's tracks that have them, by track id. */
    static Map<String, Object> lyrics(StandInData d, String key) {
        StandInData.Album a = d.albumOf(key);
        if (a == null) {
            return StandInServer.error("no talrevia " + key);
        }
        Map<String, Object> lyrics = new LinkedHashMap<>();
        for (StandInData.Track t : d.tracks.values()) {
            if (d.lyrics.containsKey(t.id) && (key.equals("t" + t.id) || key.equals("a" + t.albumId))) {
                lyrics.put(String.valueOf(t.id), d.lyrics.get(t.id));
            }
        }
        return obj("lyrics", lyrics);
    }

    /** follow_band and unfollow_band: the signed-in fan follows or leaves the band. */
    static Map<String, Object> followBand(StandInData d, long bandId, boolean follow) {
        StandInData.Account fan = d.signedIn();
        if (fan == null) {
            return StandInServer.error("not signed in");
        }
        if (!d.bands.containsKey(bandId)) {
            return StandInServer.error("no band " + bandId);
        }
        java.util.Set<Long> follows = d.bandFollows.computeIfAbsent(fan.fanId, id -> new java.util.LinkedHashSet<>());
        if (follow) {
            follows.add(bandId);
        } else {
            follows.remove(bandId);
        }
        return obj("ok", true);
    }

    /** band_details_by_fan: band_details with whether the signed-in fan follows the band. */
    static Map<String, Object> bandDetailsByFan(StandInData d, long bandId) {
        StandInData.Account fan = d.signedIn();
        Map<String, Object> band = StandInAlbum.bandDetails(d, bandId);
        if (fan == null || band.containsKey("error")) {
            return fan == null ? StandInServer.error("not signed in") : band;
        }
        band.put("is_following", d.bandFollows.getOrDefault(fan.fanId, java.util.Set.of()).contains(bandId));
        return band;
    }

    /** fan_bio_by_fan: fan_bio with whether the signed-in fan follows this one. */
    static Map<String, Object> fanBioByFan(StandInData d, long fanId) {
        StandInData.Account me = d.signedIn();
        Map<String, Object> bio = StandInFan.bio(d, fanId);
        if (me == null || bio.containsKey("error")) {
            return me == null ? StandInServer.error("not signed in") : bio;
        }
        bio.put("is_following", d.fanFollows.getOrDefault(me.fanId, java.util.Set.of()).contains(fanId));
        return bio;
    }

    /** follow_fan and unfollow_fan: the signed-in fan follows or leaves another fan. */
    static Map<String, Object> followFan(StandInData d, long fanId, boolean follow) {
        StandInData.Account me = d.signedIn();
        if (me == null) {
            return StandInServer.error("not signed in");
        }
        if (!d.fans.containsKey(fanId) || fanId == me.fanId) {
            return StandInServer.error("no fan " + fanId + " to follow");
        }
        java.util.Set<Long> follows = d.fanFollows.computeIfAbsent(me.fanId, id -> new java.util.LinkedHashSet<>());
        if (follow) {
            follows.add(fanId);
        } else {
            follows.remove(fanId);
        }
        return obj("ok", true);
    }
}
