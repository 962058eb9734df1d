// Stand-in web API (StandInServer), the album, artist, merch, fan and discover pages:
// /api/mobile/24/currencies answers the store's currencies and countries of StandInData in the
// shape CurrencyManager and CurrencyFormatter read (info, rates, countries, digital_vat_rates);
// the album page's collected_by (the fans who own it, with their reviews), talrevia_tags (its
// genre and tags) and talrevia_lyrics; the artist page's follow_band, unfollow_band and
// band_details_by_fan (the band with the signed-in fan's follow); the fan profile's
// fan_bio_by_fan (with the signed-in fan's follow), follow_fan, unfollow_fan, fan_collection
// (less the items its owner hid), fan_wishlist, fan_follows[_by_fan] (the fans and bands a fan
// follows) and fan_followed_by[_by_fan] (the fan's followers, newest first); discover's tag_autocomplete,
// discover_tag_arts and save_custom_discover (the signed-in fan's custom genres and locations).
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
        case "/api/fuzzysearch/2/tag_autocomplete":
            return tagAutocomplete(d, p.get("q"));
        case "/api/discover/2/discover_tag_arts":
            return tagArts(d, p.get("tag"));
        case "/api/mobile/21/save_custom_discover":
            return saveCustomDiscover(d, p);
        case "/api/mobile/24/fan_collection":
        case "/api/mobile/24/fan_wishlist":
            return fanItems(d, StandInServer.longParam(p, "fan_id", 0), path.endsWith("/fan_wishlist"), p.get("older_than"));
        case "/api/mobile/24/fan_follows":
        case "/api/mobile/24/fan_follows_by_fan":
            return fanFollows(d, StandInServer.longParam(p, "fan_id", 0));
        case "/api/mobile/26/fan_followed_by":
        case "/api/mobile/26/fan_followed_by_by_fan":
            return fanFollowedBy(d, StandInServer.longParam(p, "fan_id", 0));
        case "/api/mobile/24/band_details_by_fan":
        case "/api/mobile/26/band_details_by_fan":
            return bandDetailsByFan(d, StandInServer.longParam(p, "band_id", 0), path.startsWith("/api/mobile/26/"));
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

    /** talrevia_tags: the genre of the item's album, then the album's own tags. */
    static Map<String, Object> tags(StandInData d, String key) {
        StandInData.Album a = d.albumOf(key);
        if (a == null) {
            return StandInServer.error("no talrevia " + key);
        }
        List<String> names = new ArrayList<>(d.albumTags.getOrDefault(a.id, List.of()));
        if (a.genre != null) {
            names.add(0, a.genre);
        }
        List<Object> tags = new ArrayList<>();
        for (String name : names) {
            tags.add(obj("name", name, "norm_name", name, "isloc", false));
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

    /** band_details_by_fan: band_details (24, BandFull; 26, BandInfo) with whether the signed-in fan follows the band. */
    static Map<String, Object> bandDetailsByFan(StandInData d, long bandId, boolean bandInfo) {
        StandInData.Account fan = d.signedIn();
        Map<String, Object> band = bandInfo ? StandInAlbum.bandInfo(d, bandId) : StandInAlbum.bandDetails(d, bandId);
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
            d.followDates.put(me.fanId + ":" + fanId, StandInData.now());
        } else {
            follows.remove(fanId);
            d.followDates.remove(me.fanId + ":" + fanId);
        }
        return obj("ok", true);
    }

    /** tag_autocomplete: the tags whose name holds q. */
    static Map<String, Object> tagAutocomplete(StandInData d, String q) {
        String query = q == null ? "" : q.trim().toLowerCase(java.util.Locale.US);
        List<Object> matches = new ArrayList<>();
        for (Map.Entry<String, Long> tag : d.tags.entrySet()) {
            if (!query.isEmpty() && tag.getKey().contains(query)) {
                matches.add(obj("norm_name", tag.getKey(), "display_name", tag.getKey(), "display_tag_id", tag.getValue()));
            }
        }
        return obj("matches", matches);
    }

    /** discover_tag_arts: the art of the albums that carry the tag. */
    static Map<String, Object> tagArts(StandInData d, String tag) {
        List<Long> arts = new ArrayList<>();
        for (StandInData.Album a : d.albums.values()) {
            if (tag != null && d.hasTag(a, tag)) {
                arts.add(a.artId);
            }
        }
        return obj("art_ids", arts);
    }

    /** save_custom_discover: keeps the signed-in fan's custom genres and locations and answers them. */
    static Map<String, Object> saveCustomDiscover(StandInData d, Map<String, String> p) {
        StandInData.Account me = d.signedIn();
        if (me == null) {
            return StandInServer.error("not signed in");
        }
        Object[] saved = {com.google.gson.JsonParser.parseString(p.getOrDefault("customized_genres", "[]")),
                com.google.gson.JsonParser.parseString(p.getOrDefault("customized_locations", "[]"))};
        d.customDiscover.put(me.fanId, saved);
        return obj("customized_genres", saved[0], "customized_locations", saved[1]);
    }

    /**
     * fan_collection and fan_wishlist: the albums and tracks the fan owns or wishes for, newest first, those older
     * than older_than (an item's token) when given, each with its tags and featured track (in track_list, to play),
     * and who collected them. The app asks without the session, so the collection is the public one: the items its
     * owner hid are left out.
     */
    static Map<String, Object> fanItems(StandInData d, long fanId, boolean wishlist, String olderThan) {
        StandInData.Fan f = d.fans.get(fanId);
        if (f == null) {
            return StandInServer.error("no fan " + fanId);
        }
        List<Long> ids = wishlist ? f.wishlist : f.collection;
        List<Object> items = new ArrayList<>();
        List<Object> tracks = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = (olderThan == null ? ids.size() : Integer.parseInt(olderThan)) - 1; i >= 0; i--) {
            if (f.hidden.contains(ids.get(i))) {
                continue;
            }
            StandInData.Track t = d.tracks.get(ids.get(i));
            StandInData.Album a = d.albums.get(t == null ? ids.get(i) : t.albumId);
            StandInData.Band b = d.bands.get(a.bandId);
            StandInData.Track featured = featured(d, ids.get(i));
            keys.add((t == null ? "a" : "t") + ids.get(i));
            items.add(obj("talrevia_type", t == null ? "a" : "t", "talrevia_id", ids.get(i),
                    "item_title", t == null ? a.title : t.title, "album_id", a.id, "album_title", a.title,
                    "band_id", b.id, "band_name", b.name, "item_art_id", a.artId, "fan_id", f.id,
                    "token", String.valueOf(i), "why", d.reviews.get(f.id + ":a" + a.id),
                    "tags", tags(d, "a" + a.id).get("tags"), "featured_track", featured.id,
                    "featured_track_title", featured.title, "featured_track_duration", featured.duration));
            tracks.add(obj("track_id", featured.id, "band_id", b.id, "band_name", b.name, "title", featured.title,
                    "duration", featured.duration, "art_id", a.artId, "album_id", a.id, "album_title", a.title,
                    "is_streamable", true, "streaming_url", obj("mp3-128", d.baseUrl + "stream/t" + featured.id)));
        }
        return obj("items", items, "collected_by", collectedBy(d, String.join(",", keys)).get("collected_by"),
                "track_list", tracks);
    }

    /** The track an item features: the track itself, or the album's first track. */
    static StandInData.Track featured(StandInData d, long itemId) {
        StandInData.Track t = d.tracks.get(itemId);
        return t != null ? t : d.tracks.values().stream().filter(x -> x.albumId == itemId).findFirst().get();
    }

    /** fan_follows: the fans and bands the fan follows, each with whether the signed-in fan follows it. */
    static Map<String, Object> fanFollows(StandInData d, long fanId) {
        if (!d.fans.containsKey(fanId)) {
            return StandInServer.error("no fan " + fanId);
        }
        StandInData.Account me = d.signedIn();
        List<Object> fans = new ArrayList<>();
        for (long id : d.fanFollows.getOrDefault(fanId, java.util.Set.of())) {
            fans.add(fanFollow(d, me, d.fans.get(id), d.followDates.getOrDefault(fanId + ":" + id, 0L)));
        }
        List<Object> bands = new ArrayList<>();
        for (long id : d.bandFollows.getOrDefault(fanId, java.util.Set.of())) {
            StandInData.Band b = d.bands.get(id);
            bands.add(obj("band_id", b.id, "name", b.name, "location", b.location,
                    "followed_by_fan", me != null && d.bandFollows.getOrDefault(me.fanId, java.util.Set.of()).contains(b.id)));
        }
        return obj("following_fans", fans, "following_bands", bands);
    }

    /** fan_followed_by: the fan's followers, newest follow first. */
    static Map<String, Object> fanFollowedBy(StandInData d, long fanId) {
        if (!d.fans.containsKey(fanId)) {
            return StandInServer.error("no fan " + fanId);
        }
        StandInData.Account me = d.signedIn();
        List<Map<String, Object>> followers = new ArrayList<>();
        for (long id : d.followersOf(fanId)) {
            followers.add(fanFollow(d, me, d.fans.get(id), d.followDates.getOrDefault(id + ":" + fanId, 0L)));
        }
        followers.sort((x, y) -> Long.compare((Long) y.get("date_followed"), (Long) x.get("date_followed")));
        return obj("followed_by", followers);
    }

    private static Map<String, Object> fanFollow(StandInData d, StandInData.Account me, StandInData.Fan f, long since) {
        return obj("fan_id", f.id, "name", f.name, "username", f.username, "location", f.location,
                "date_followed", since,
                "followed_by_fan", me != null && d.fanFollows.getOrDefault(me.fanId, java.util.Set.of()).contains(f.id));
    }
}
