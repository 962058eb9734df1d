// Stand-in for the web API's discover and site search endpoints (part of StandInServer): answers
// built from StandInData's bands, albums and tracks.
// - /api/discover/2/get and get_f: a page of albums, filtered by the genre "g" (none or "all": every
//   album), the tag "t", the place "gn" (a geoname id) and the format "f" (none, "all" or "digital":
//   every album; else the albums with a package of that type), newest first, with an id for each
//   distinct query, in the shape of the app's DiscoverResults and DiscoverItem; args' "following" is
//   whether the signed-in fan follows that query.
// - /api/mobile/21/follow_discover and unfollow_discover: the signed-in fan follows or leaves the
//   discover view whose spec id is "follow_discover_id".
// - /api/fuzzysearch/2/app_autocomplete and app_authed_autocomplete: the bands, albums and tracks
//   whose name holds the query "q" (case-insensitive), narrowed by "filter" (b, a, t), in the shape
//   of the app's SiteSearchResponse and SearchResult.
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInDiscover {

    /** Results per discover page. */
    public static final int DISCOVER_PAGE = 48;

    public static Map<String, Object> discover(StandInData d, Map<String, String> p) {
        String genre = p.get("g");
        boolean all = genre == null || genre.isEmpty() || genre.equals("all");
        String format = p.get("f") == null || p.get("f").equals("all") ? "digital" : p.get("f");
        int page = p.get("p") == null ? 1 : Integer.parseInt(p.get("p"));
        List<StandInData.Album> matching = new ArrayList<>();
        for (StandInData.Album a : d.albums.values()) {
            if ((all || genre.equals(a.genre)) && (p.get("t") == null || d.hasTag(a, p.get("t")))
                    && (p.get("gn") == null || d.isFrom(a, Long.parseLong(p.get("gn")))) && d.hasFormat(a, format)) {
                matching.add(a);
            }
        }
        matching.sort((x, y) -> Long.compare(y.releaseDate, x.releaseDate));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * DISCOVER_PAGE; i < matching.size() && items.size() < DISCOVER_PAGE; i++) {
            StandInData.Album a = matching.get(i);
            StandInData.Band b = d.bands.get(a.bandId);
            StandInData.Track t = firstTrack(d, a);
            items.add(obj("type", "a", "id", a.id, "score", matching.size() - i, "band_id", b.id, "art_id", a.artId,
                    "bio_image", b.imageId, "genre_text", a.genre, "primary_text", a.title, "secondary_text", b.name,
                    "url_hints", obj("subdomain", "band" + b.id, "item_type", "a", "slug", "album" + a.id),
                    "featured_track", obj("id", t.id, "title", t.title, "duration", t.duration,
                            "file", obj("mp3-128", d.baseUrl + "stream/t" + t.id))));
        }
        // One id a query (its genre, tag, place and format), the same for every page of it.
        String query = (all ? "all" : genre) + "," + p.get("t") + "," + p.get("gn") + "," + p.get("l") + "," + format;
        long specId = d.discoverSpecIds.computeIfAbsent(query, q -> d.discoverSpecIds.size() + 1L);
        return obj("items", items, "spec_id", specId, "timestamp", StandInData.timestamp(System.currentTimeMillis() / 1000),
                "args", obj("g", all ? "all" : genre, "p", page, "following", d.signedIn() != null
                        && d.discoverFollows.getOrDefault(d.signedIn().fanId, java.util.Set.of()).contains(specId)));
    }

    /** follow_discover and unfollow_discover: the signed-in fan follows or leaves the discover view. */
    public static Map<String, Object> follow(StandInData d, long specId, boolean follow) {
        StandInData.Account fan = d.signedIn();
        if (fan == null) {
            return StandInServer.error("not signed in");
        }
        if (!d.discoverSpecIds.containsValue(specId)) {
            return StandInServer.error("no discover view " + specId);
        }
        java.util.Set<Long> follows = d.discoverFollows.computeIfAbsent(fan.fanId, id -> new java.util.LinkedHashSet<>());
        if (follow) {
            follows.add(specId);
        } else {
            follows.remove(specId);
        }
        return obj("ok", true);
    }

    public static Map<String, Object> search(StandInData d, Map<String, String> p) {
        String q = p.get("q") == null ? "" : p.get("q").toLowerCase(Locale.US);
        // The app sends an empty filter for "all".
        String filter = p.get("filter") == null || p.get("filter").isEmpty() ? null : p.get("filter");
        List<Object> results = new ArrayList<>();
        if (q.isEmpty()) {
            return obj("results", results);
        }
        if (filter == null || filter.equals("b")) {
            for (StandInData.Band b : d.bands.values()) {
                if (b.name.toLowerCase(Locale.US).contains(q)) {
                    results.add(obj("type", "b", "id", b.id, "name", b.name, "location", b.location,
                            "img_id", b.imageId, "url", "http://localhost/band/" + b.id, "part", "n"));
                }
            }
        }
        if (filter == null || filter.equals("a")) {
            for (StandInData.Album a : d.albums.values()) {
                if (a.title.toLowerCase(Locale.US).contains(q)) {
                    StandInData.Band b = d.bands.get(a.bandId);
                    results.add(obj("type", "a", "id", a.id, "name", a.title, "band_name", b.name, "band_id", b.id,
                            "art_id", a.artId, "url", "http://localhost/album/" + a.id, "part", "t"));
                }
            }
        }
        if (filter == null || filter.equals("t")) {
            for (StandInData.Track t : d.tracks.values()) {
                if (t.title.toLowerCase(Locale.US).contains(q)) {
                    StandInData.Album a = d.albums.get(t.albumId);
                    StandInData.Band b = d.bands.get(a.bandId);
                    results.add(obj("type", "t", "id", t.id, "name", t.title, "band_name", b.name, "band_id", b.id,
                            "album_id", a.id, "album_name", a.title, "art_id", a.artId,
                            "url", "http://localhost/track/" + t.id, "part", "t"));
                }
            }
        }
        return obj("results", results);
    }

    private static StandInData.Track firstTrack(StandInData d, StandInData.Album a) {
        for (StandInData.Track t : d.tracks.values()) {
            if (t.albumId == a.id) {
                return t;
            }
        }
        return null;
    }
}
