// Stand-in web API, playlists of the signed-in fan (/api/playlist/1/...): save (create or edit a
// playlist with its items in order), delete, set_visibility, fetch (the fan's playlists changed
// after a token, newest first, and those deleted), app_owned_playlist_details, make_image (an image
// id for an upload), fan_public_playlists and load_playlist_by_slug_for_app. Answers are built from
// StandInData's playlists in the shapes the app parses (com.mivevex.tellato.playlist.data).
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInPlaylists {

    /** Playlists a page of fetch. */
    static final int PAGE = 20;

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (!path.startsWith("/api/playlist/1/")) {
            return null;
        }
        switch (path.substring("/api/playlist/1/".length())) {
        case "save":
            return save(d, JsonParser.parseString(p.get("playlist")).getAsJsonObject());
        case "delete":
            return delete(d, longParam(p, "playlist_id", 0));
        case "set_visibility":
            return setVisibility(d, longParam(p, "playlist_id", 0), Boolean.parseBoolean(p.get("is_private")));
        case "fetch":
            return fetch(d, p.get("newer_than_token"), p.get("older_than_token"));
        case "app_owned_playlist_details": {
            StandInData.OwnedPlaylist o = owned(d, longParam(p, "playlist_id", 0));
            return o == null ? StandInServer.error("not your playlist") : details(d, o);
        }
        case "make_image":
            return makeImage(d, p.get("upload_response"));
        case "fan_public_playlists":
            return fanPlaylists(d, longParam(p, "fan_id", 0));
        case "load_playlist_by_slug_for_app":
            return bySlug(d, p.get("username"), p.get("slug"));
        default:
            return null;
        }
    }

    /** The signed-in fan's own playlist of that id, or null. */
    static StandInData.OwnedPlaylist owned(StandInData d, long id) {
        StandInData.Account a = d.signedIn();
        StandInData.Playlist p = d.playlists.get(id);
        return a != null && p instanceof StandInData.OwnedPlaylist && p.fanId == a.fanId ? (StandInData.OwnedPlaylist) p : null;
    }

    static Object save(StandInData d, JsonObject in) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not signed in");
        }
        String title = str(in, "title");
        if (title == null || title.trim().isEmpty()) {
            return StandInServer.error("title needed");
        }
        StandInData.OwnedPlaylist o;
        if (in.has("id") && !in.get("id").isJsonNull()) {
            o = owned(d, in.get("id").getAsLong());
            if (o == null) {
                return StandInServer.error("not your playlist");
            }
        } else {
            o = new StandInData.OwnedPlaylist();
            o.id = d.nextPlaylistId++;
            o.fanId = a.fanId;
            o.newDate = System.currentTimeMillis() / 1000;
            d.playlists.put(o.id, o);
        }
        o.title = title;
        o.description = str(in, "description");
        o.isPrivate = in.has("is_private") && in.get("is_private").getAsBoolean();
        if (in.has("image_id") && !in.get("image_id").isJsonNull()) {
            o.imageId = in.get("image_id").getAsLong();
        }
        List<Long> itemIds = new ArrayList<>();
        List<Long> trackIds = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> colors = new ArrayList<>();
        JsonArray items = in.has("items") && in.get("items").isJsonArray() ? in.getAsJsonArray("items") : new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            long trackId = item.get("item_id").getAsLong();
            if (!d.tracks.containsKey(trackId)) {
                return StandInServer.error("no track " + trackId);
            }
            boolean kept = item.has("id") && !item.get("id").isJsonNull();
            itemIds.add(kept ? item.get("id").getAsLong() : d.nextPlaylistItemId++);
            trackIds.add(trackId);
            notes.add(str(item, "item_note"));
            colors.add(str(item, "item_note_bg_color"));
        }
        o.itemIds = itemIds;
        o.trackIds = trackIds;
        o.notes = notes;
        o.colors = colors;
        touch(d, o);
        return details(d, o);
    }

    static Object delete(StandInData d, long id) {
        StandInData.OwnedPlaylist o = owned(d, id);
        if (o == null) {
            return StandInServer.error("not your playlist");
        }
        d.playlists.remove(id);
        d.deletedPlaylists.put(id, ++d.playlistSeq);
        return obj("ok", true);
    }

    static Object setVisibility(StandInData d, long id, boolean isPrivate) {
        StandInData.OwnedPlaylist o = owned(d, id);
        if (o == null) {
            return StandInServer.error("not your playlist");
        }
        o.isPrivate = isPrivate;
        touch(d, o);
        return obj("ok", true);
    }

    /**
     * The fan's playlists whose token is after newer (or before older, or all), newest first, a
     * page at most, and with newer the ids deleted after it.
     */
    static Object fetch(StandInData d, String newer, String older) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not signed in");
        }
        long after = newer == null ? 0 : seq(newer);
        long before = older == null ? Long.MAX_VALUE : seq(older);
        List<StandInData.OwnedPlaylist> mine = new ArrayList<>();
        for (StandInData.Playlist p : d.playlists.values()) {
            if (p instanceof StandInData.OwnedPlaylist && p.fanId == a.fanId) {
                StandInData.OwnedPlaylist o = (StandInData.OwnedPlaylist) p;
                if (o.seq > after && o.seq < before) {
                    mine.add(o);
                }
            }
        }
        mine.sort((x, y) -> Long.compare(y.seq, x.seq));
        List<Object> items = new ArrayList<>();
        for (StandInData.OwnedPlaylist o : mine.subList(0, Math.min(PAGE, mine.size()))) {
            items.add(details(d, o));
        }
        List<Long> deletions = new ArrayList<>();
        if (newer != null) {
            for (Map.Entry<Long, Long> e : d.deletedPlaylists.entrySet()) {
                if (e.getValue() > after) {
                    deletions.add(e.getKey());
                }
            }
        }
        return obj("items", items, "deletions", deletions, "sync_date", System.currentTimeMillis() / 1000);
    }

    /** An image id for an upload that /upload kept: its number, and its hash. */
    static Object makeImage(StandInData d, String uploadJson) {
        JsonObject upload = uploadJson == null ? null : JsonParser.parseString(uploadJson).getAsJsonObject();
        String id = upload == null ? null : str(upload, "id");
        if (id == null || !id.matches("\\d+") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > d.uploads.size()) {
            return StandInServer.error("no such upload");
        }
        return obj("image_id", 9900 + Long.parseLong(id), "image_hash", str(upload, "hash"));
    }

    static Object fanPlaylists(StandInData d, long fanId) {
        List<Object> list = new ArrayList<>();
        for (StandInData.Playlist p : d.playlists.values()) {
            boolean isPrivate = p instanceof StandInData.OwnedPlaylist && ((StandInData.OwnedPlaylist) p).isPrivate;
            if (p.fanId != fanId || isPrivate) {
                continue;
            }
            List<Long> arts = new ArrayList<>();
            float duration = 0;
            for (long trackId : p.trackIds) {
                StandInData.Track t = d.tracks.get(trackId);
                arts.add(d.albums.get(t.albumId).artId);
                duration += t.duration;
            }
            StandInData.OwnedPlaylist o = p instanceof StandInData.OwnedPlaylist ? (StandInData.OwnedPlaylist) p : null;
            list.add(obj("id", p.id, "title", p.title, "track_count", p.trackIds.size(), "duration", duration,
                    "spine_art_ids", arts, "playlist_custom_img_id", o == null ? null : o.imageId,
                    "new_date", o == null ? 0 : o.newDate, "mod_date", o == null ? 0 : o.modDate,
                    "token", o == null ? "0" : token(o.seq)));
        }
        return obj("playlists", list);
    }

    /** A public playlist by its fan's username and its slug (the title's words, or its id). */
    static Object bySlug(StandInData d, String username, String slug) {
        for (StandInData.Playlist p : d.playlists.values()) {
            StandInData.Fan f = d.fans.get(p.fanId);
            boolean hidden = p instanceof StandInData.OwnedPlaylist && ((StandInData.OwnedPlaylist) p).isPrivate
                    && owned(d, p.id) == null;
            if (f != null && f.username.equals(username) && !hidden
                    && (slug.equals(slug(p.title)) || slug.equals(String.valueOf(p.id)))) {
                return StandInFan.playlist(d, p.id);
            }
        }
        return StandInServer.error("no playlist " + username + "/" + slug);
    }

    static Map<String, Object> details(StandInData d, StandInData.OwnedPlaylist o) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < o.trackIds.size(); i++) {
            items.add(obj("id", o.itemIds.get(i), "playlist_id", o.id, "item_id", o.trackIds.get(i), "item_type", "t",
                    "item_index", i, "item_note", o.notes.get(i), "item_note_bg_color", o.colors.get(i)));
        }
        StandInData.Fan f = d.fans.get(o.fanId);
        return obj("token", token(o.seq), "id", o.id, "title", o.title, "description", o.description,
                "image_id", o.imageId, "new_date", o.newDate, "mod_date", o.modDate, "items", items,
                "is_private", o.isPrivate, "url", "http://localhost/" + (f == null ? "fan" : f.username) + "/playlist/" + slug(o.title));
    }

    static void touch(StandInData d, StandInData.OwnedPlaylist o) {
        o.seq = ++d.playlistSeq;
        o.modDate = System.currentTimeMillis() / 1000;
    }

    static String token(long seq) {
        return String.format("%010d", seq);
    }

    static long seq(String token) {
        return Long.parseLong(token.trim());
    }

    static String slug(String title) {
        return title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
