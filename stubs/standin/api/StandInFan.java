// Stand-in web API, fan pages: the endpoints of another fan's profile (/api/mobile/24/fan_bio,
// logged out) and of a fan's public playlist (/api/playlist/1/load_playlist_for_app), answered from
// the fans and playlists of StandInData in the shapes the app parses
// (com.mivevex.tellato.fan.data.FanBio, com.mivevex.tellato.playlist.data.WelleLia).
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInFan {

    /** /api/mobile/24/fan_bio: the fan's name, place and counts. */
    public static Map<String, Object> bio(StandInData d, long fanId) {
        StandInData.Fan f = d.fans.get(fanId);
        if (f == null) {
            return StandInServer.error("no fan " + fanId);
        }
        int playlists = 0;
        for (StandInData.Playlist p : d.playlists.values()) {
            if (p.fanId == f.id) {
                playlists++;
            }
        }
        return obj("id", f.id, "name", f.name, "username", f.username, "location", f.location, "bio", f.bio,
                "followers_count", d.followersOf(f.id).size(),
                "following_count", d.fanFollows.getOrDefault(f.id, java.util.Set.of()).size()
                        + d.bandFollows.getOrDefault(f.id, java.util.Set.of()).size(),
                "is_following", false, "items_in_common", 0,
                "collection_size", f.collection.size(), "wishlist_size", f.wishlist.size(), "public_playlist_count", playlists);
    }

    /** /api/playlist/1/load_playlist_for_app: a public playlist with its curator and tracks. */
    public static Map<String, Object> playlist(StandInData d, long playlistId) {
        StandInData.Playlist p = d.playlists.get(playlistId);
        if (p == null) {
            return StandInServer.error("no playlist " + playlistId);
        }
        StandInData.Fan f = d.fans.get(p.fanId);
        List<Object> items = new ArrayList<>();
        for (long trackId : p.trackIds) {
            StandInData.Track t = d.tracks.get(trackId);
            StandInData.Album a = d.albums.get(t.albumId);
            StandInData.Band b = d.bands.get(a.bandId);
            items.add(obj("item_id", items.size() + 1, "item_index", items.size(), "playlist_id", p.id,
                    "track", obj("track_id", t.id, "title", t.title, "band_id", b.id, "band_name", b.name,
                            "album_id", a.id, "album_title", a.title, "art_id", a.artId, "duration", t.duration,
                            "is_streamable", true, "streaming_url", obj("mp3-128", d.baseUrl + "stream/t" + t.id))));
        }
        return obj("id", p.id, "title", p.title, "description", p.description, "acct_id", f.id, "acct_type", "fan",
                "url", "http://localhost/" + f.username + "/playlist/" + p.id,
                "curator", obj("name", f.name, "username", f.username, "location", f.location,
                        "collection_size", f.collection.size(), "is_following", false),
                "items", items);
    }
}
