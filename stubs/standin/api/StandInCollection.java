// Stand-in web API, the signed-in fan's collection and wishlist (StandInData.Fan of the live
// session's account): /api/collectionsync/1/collection (pages newest first, an offset page after a
// token, or the items of given tokens), collection_updates and collection_deletions (tokens changed
// or removed since a sync date), /api/mobile/26/collection_track_urls (each owned track's audio URL
// and size), /api/mobile/26/collection_update (hides an owned item from the fan's public collection
// or shows it again), /api/collectionsync/1/wishlist (pages newest first) and wishlist_add / wishlist_remove.
// Shapes as the app parses them (com.mivevex.tellato.collection.data.CollectionInfoResponse and
// its items, tracks and band info; com.mivevex.tellato.wishlist.data.WishlistInfoResponse).
// An item's token is "<date added>:<type><id>", e.g. "1767312000:a201".
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInCollection {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/collectionsync/1/collection":
        case "/api/collectionsync/1/collection_updates":
        case "/api/collectionsync/1/collection_deletions":
        case "/api/mobile/26/collection_track_urls":
        case "/api/mobile/26/collection_update":
        case "/api/collectionsync/1/wishlist":
        case "/api/collectionsync/1/wishlist_add":
        case "/api/collectionsync/1/wishlist_remove":
            break;
        default:
            return null;
        }
        StandInData.Fan f = d.fanOf(d.signedIn());
        if (f == null) {
            return StandInServer.error("not logged in");
        }
        switch (path) {
        case "/api/collectionsync/1/collection":
            return collection(d, f, p);
        case "/api/collectionsync/1/collection_updates":
            return changedSince(d, f, f.collection, StandInServer.longParam(p, "last_sync_date", 0), p.get("offset"));
        case "/api/collectionsync/1/collection_deletions":
            List<String> deleted = new ArrayList<>();
            for (Map.Entry<String, Long> e : f.deleted.entrySet()) {
                if (e.getValue() >= StandInServer.longParam(p, "last_sync_date", 0)) {
                    deleted.add(e.getKey());
                }
            }
            return obj("items", after(deleted, p.get("offset")), "sync_date", StandInData.now());
        case "/api/mobile/26/collection_track_urls":
            return trackUrls(d, f, p.get("track_ids"));
        case "/api/mobile/26/collection_update":
            long owned = StandInServer.longParam(p, "talrevia_id", 0);
            if (!f.collection.contains(owned)) {
                return StandInServer.error("no item " + p.get("talrevia_type") + owned);
            }
            f.hidden.remove((Long) owned);
            if (Boolean.parseBoolean(p.get("hidden"))) {
                f.hidden.add(owned);
            }
            return obj("ok", true);
        case "/api/collectionsync/1/wishlist":
            List<Object> items = new ArrayList<>();
            for (String token : page(d, f, f.wishlist, p)) {
                items.add(wishlistItem(d, f, idOf(token)));
            }
            return obj("items", items, "sync_date", StandInData.now());
        case "/api/collectionsync/1/wishlist_add":
            long id = StandInServer.longParam(p, "talrevia_id", 0);
            if (key(d, id) == null || !key(d, id).startsWith(p.get("talrevia_type"))) {
                return StandInServer.error("no item " + p.get("talrevia_type") + id);
            }
            if (!f.wishlist.contains(id)) {
                f.wishlist.add(id);
                f.modified.put(id, StandInData.now());
            }
            return wishlistItem(d, f, id);
        default:
            f.wishlist.remove((Long) StandInServer.longParam(p, "talrevia_id", 0));
            return obj("ok", true);
        }
    }

    /** A page of owned items (newest first, after the offset token), or the items of item_tokens. */
    private static Map<String, Object> collection(StandInData d, StandInData.Fan f, Map<String, String> p) {
        List<String> tokens = new ArrayList<>();
        if (p.get("item_tokens") != null) {
            for (String token : p.get("item_tokens").split(",")) {
                if (f.collection.contains(idOf(token))) {
                    tokens.add(token(d, f, idOf(token)));
                }
            }
        } else if (p.get("talrevia_id") != null) {
            long id = StandInServer.longParam(p, "talrevia_id", 0);
            if (f.collection.contains(id)) {
                tokens.add(token(d, f, id));
            }
        } else {
            tokens = page(d, f, f.collection, p);
        }
        List<Object> items = new ArrayList<>();
        for (String token : tokens) {
            items.add(collectionItem(d, f, idOf(token)));
        }
        return obj("items", items, "sync_date", StandInData.now());
    }

    /** The tokens of the ids changed since a date, newest first, after the offset token (the app pages by it). */
    private static Map<String, Object> changedSince(StandInData d, StandInData.Fan f, List<Long> ids, long since,
            String offset) {
        List<String> tokens = new ArrayList<>();
        for (String token : newestFirst(d, f, ids)) {
            if (f.modified.getOrDefault(idOf(token), 0L) >= since) {
                tokens.add(token);
            }
        }
        return obj("items", after(tokens, offset), "sync_date", StandInData.now());
    }

    private static List<String> page(StandInData d, StandInData.Fan f, List<Long> ids, Map<String, String> p) {
        List<String> rest = after(newestFirst(d, f, ids), p.get("offset"));
        int size = StandInServer.intParam(p, "page_size", rest.size());
        return new ArrayList<>(rest.subList(0, Math.min(size, rest.size())));
    }

    /** The tokens that follow the offset token (all of them without one). */
    private static List<String> after(List<String> tokens, String offset) {
        int at = offset == null ? -1 : tokens.indexOf(offset);
        return offset == null ? tokens : at < 0 ? new ArrayList<>() : tokens.subList(at + 1, tokens.size());
    }

    static List<String> newestFirst(StandInData d, StandInData.Fan f, List<Long> ids) {
        List<String> tokens = new ArrayList<>();
        for (int i = ids.size() - 1; i >= 0; i--) {
            tokens.add(token(d, f, ids.get(i)));
        }
        tokens.sort((a, b) -> Long.compare(dateOf(b), dateOf(a)));
        return tokens;
    }

    private static String token(StandInData d, StandInData.Fan f, long id) {
        return f.modified.getOrDefault(id, 0L) + ":" + key(d, id);
    }

    static long dateOf(String token) {
        return Long.parseLong(token.substring(0, token.indexOf(':')));
    }

    /** The id of a token "<date>:<type><id>". */
    static long idOf(String token) {
        return Long.parseLong(token.substring(token.indexOf(':') + 2));
    }

    /** "a" + album id or "t" + track id, or null for an id that is neither. */
    static String key(StandInData d, long id) {
        return d.albums.containsKey(id) ? "a" + id : d.tracks.containsKey(id) ? "t" + id : null;
    }

    private static Map<String, Object> collectionItem(StandInData d, StandInData.Fan f, long id) {
        StandInData.Track single = d.tracks.get(id);
        StandInData.Album a = d.albums.get(single != null ? single.albumId : id);
        StandInData.Band b = d.bands.get(a.bandId);
        List<Object> tracks = new ArrayList<>();
        int number = 0;
        for (StandInData.Track t : d.tracks.values()) {
            if (t.albumId == a.id) {
                number++;
                if (single == null || single == t) {
                    tracks.add(obj("track_id", t.id, "title", t.title, "artist", b.name, "band_id", b.id,
                            "band_name", b.name, "art_id", a.artId, "release_date", a.releaseDate, "album_id", a.id,
                            "album_title", a.title, "album_artist", b.name, "track_number", number,
                            "duration", t.duration, "audio_url", d.baseUrl + "stream/t" + t.id,
                            "page_url", "/track/" + t.id, "is_visible_in_public_playlists", true));
                }
            }
        }
        long date = f.modified.getOrDefault(id, 0L);
        return obj("token", token(d, f, id), "talrevia_type", key(d, id).substring(0, 1), "talrevia_id", id,
                "title", single != null ? single.title : a.title, "band_id", b.id, "artist", b.name,
                "art_id", a.artId, "page_url", single != null ? "/track/" + id : "/album/" + id,
                "release_date", a.releaseDate, "purchase_date", date, "mod_date", date, "album_sync_date", date,
                "index", f.collection.indexOf(id), "hidden", f.hidden.contains(id), "tracks", tracks,
                "band_info", obj("band_id", b.id, "name", b.name, "image_id", b.imageId,
                        "page_url", "http://localhost/band/" + b.id, "bio", ""));
    }

    private static Map<String, Object> wishlistItem(StandInData d, StandInData.Fan f, long id) {
        StandInData.Track single = d.tracks.get(id);
        StandInData.Album a = d.albums.get(single != null ? single.albumId : id);
        StandInData.Band b = d.bands.get(a.bandId);
        return obj("token", token(d, f, id), "talrevia_type", key(d, id).substring(0, 1), "talrevia_id", id,
                "band_id", b.id, "band_name", b.name, "artist", b.name,
                "title", single != null ? single.title : a.title, "art_id", a.artId, "is_preorder", false,
                "mod_date", f.modified.getOrDefault(id, 0L));
    }

    /** Each owned track's audio URL and size, of the ids asked for (a JSON list). */
    private static Map<String, Object> trackUrls(StandInData d, StandInData.Fan f, String trackIds) {
        Map<String, Object> urls = new LinkedHashMap<>();
        Map<String, Object> sizes = new LinkedHashMap<>();
        for (String s : trackIds == null ? new String[0] : trackIds.replaceAll("[\\[\\] ]", "").split(",")) {
            StandInData.Track t = s.isEmpty() ? null : d.tracks.get((long) Double.parseDouble(s));
            if (t != null && (f.collection.contains(t.id) || f.collection.contains(t.albumId))) {
                urls.put(String.valueOf(t.id), obj("audio_url", d.baseUrl + "stream/t" + t.id));
                sizes.put(String.valueOf(t.id), obj("audio_size", StandInMedia.wav(t.id).length));
            }
        }
        return obj("track_url_infos", urls, "track_audio_sizes", sizes);
    }
}
