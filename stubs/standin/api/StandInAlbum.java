// Stand-in web API (StandInServer): the album/track page, the artist page and the merch page,
// logged out.
// /api/mobile/26/talrevia_details answers an album ("a") or a track ("t") of StandInData with its
// band and tracks; /api/mobile/24/band_details answers a band with its bio, sites and discography
// (its albums);
// the merch page: /api/mobile/24/merch_details answers a band's merch packages and
// /api/mobile/26/band_details the band; a package's stock gives its in_stock and quantity_available;
// the band page leaves out merch whose visibility isn't "public". Prices are in the band's currency.
// Answers are built from StandInData, in the shapes UnownedTalreviaDetails, BandFull, PackageDetails
// and BandInfo parse.
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInAlbum {

    /** /api/mobile/26/talrevia_details: talrevia_type "a" or "t", talrevia_id, band_id. */
    public static Map<String, Object> talreviaDetails(StandInData d, String type, long id, long bandId) {
        StandInData.Album a;
        List<StandInData.Track> tracks = new ArrayList<>();
        if ("t".equals(type)) {
            StandInData.Track t = d.tracks.get(id);
            a = t == null ? null : d.albums.get(t.albumId);
            if (t != null) {
                tracks.add(t);
            }
        } else {
            a = d.albums.get(id);
            for (StandInData.Track t : d.tracks.values()) {
                if (a != null && t.albumId == a.id) {
                    tracks.add(t);
                }
            }
        }
        if (a == null || a.bandId != bandId) {
            return StandInServer.error("no talrevia " + type + id + " of band " + bandId);
        }
        StandInData.Band b = d.bands.get(a.bandId);
        List<Object> trackList = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            StandInData.Track t = tracks.get(i);
            trackList.add(obj("track_id", t.id, "band_id", b.id, "band_name", b.name, "title", t.title,
                    "track_number", i + 1, "duration", t.duration, "album_id", a.id, "album_title", a.title,
                    "is_streamable", true, "streaming_url", obj("mp3-128", d.baseUrl + "stream/t" + t.id),
                    "is_purchasable", d.prices.containsKey("t" + t.id), "price", d.prices.getOrDefault("t" + t.id, 0f),
                    "currency", b.currency, "is_set_price", !d.orMore.contains("t" + t.id)));
        }
        String title = "t".equals(type) ? tracks.get(0).title : a.title;
        return obj("id", id, "type", "t".equals(type) ? "t" : "a", "title", title, "talrevia_artist", b.name,
                "band", band(b), "art_id", a.artId, "release_date", a.releaseDate,
                "album_id", a.id, "album_title", a.title, "featured_track_id", tracks.get(0).id,
                "currency", b.currency, "is_purchasable", d.prices.containsKey(("t".equals(type) ? "t" : "a") + id),
                "price", d.prices.getOrDefault(("t".equals(type) ? "t" : "a") + id, 0f), "is_set_price", !d.orMore.contains(("t".equals(type) ? "t" : "a") + id),
                "package_art", new ArrayList<>(), "package_details_lite", obj(),
                "tracks", trackList);
    }

    /** /api/mobile/24/band_details: band_id; the band with its albums, newest first. */
    public static Map<String, Object> bandDetails(StandInData d, long bandId) {
        StandInData.Band b = d.bands.get(bandId);
        if (b == null) {
            return StandInServer.error("no band " + bandId);
        }
        List<StandInData.Album> albums = new ArrayList<>();
        for (StandInData.Album a : d.albums.values()) {
            if (a.bandId == b.id) {
                albums.add(a);
            }
        }
        albums.sort((x, y) -> Long.compare(y.releaseDate, x.releaseDate));
        List<Object> discography = new ArrayList<>();
        for (StandInData.Album a : albums) {
            discography.add(obj("item_type", "a", "item_id", a.id, "band_id", b.id, "band_name", b.name,
                    "title", a.title, "art_id", a.artId, "release_date", StandInData.timestamp(a.releaseDate),
                    "is_purchasable", true));
        }
        List<Object> merch = new ArrayList<>();
        for (StandInData.Merch m : d.merch.values()) {
            if (m.bandId == b.id && "public".equals(m.visibility)) {
                merch.add(obj("id", m.id, "band_id", b.id, "title", m.title, "type_name", m.typeName(),
                        "in_stock", m.stock > 0, "arts", List.of(obj("image_id", m.imageId))));
            }
        }
        List<Object> sites = new ArrayList<>();
        for (String url : b.sites) {
            // a site saved without a scheme links to http://, as ViewUtils.openUrl opens it
            sites.add(obj("title", url.replaceFirst("^https?://", ""),
                    "url", url.matches("(?i)https?://.*") ? url : "http://" + url));
        }
        return obj("id", b.id, "name", b.name, "location", b.location, "bio_image_id", b.imageId, "bio", b.bio,
                "sites", sites, "discography", discography, "merch", merch);
    }

    /** /api/mobile/26/band_details: band_id; the band as BandInfo reads it (the merch page's band). */
    public static Map<String, Object> bandInfo(StandInData d, long bandId) {
        StandInData.Band b = d.bands.get(bandId);
        return b == null ? StandInServer.error("no band " + bandId) : band(b);
    }

    /** /api/mobile/24/merch_details: band_id and package_ids (comma-joined); the band's packages. */
    public static Map<String, Object> merchDetails(StandInData d, long bandId, String packageIds) {
        List<Object> merch = new ArrayList<>();
        for (String id : packageIds == null ? new String[0] : packageIds.split(",")) {
            StandInData.Merch m = id.isEmpty() ? null : d.merch.get(Long.parseLong(id.trim()));
            if (m != null && m.bandId == bandId) {
                StandInData.Band b = d.bands.get(m.bandId);
                List<Object> arts = new ArrayList<>(List.of(obj("image_id", m.imageId)));
                for (long imageId : m.moreImageIds) {
                    arts.add(obj("image_id", imageId));
                }
                merch.add(obj("id", m.id, "band_id", b.id, "title", m.title, "type_name", m.typeName(),
                        "description", m.description, "artist", b.name, "price", m.price, "currency", b.currency, "is_set_price", !d.orMore.contains("p" + m.id),
                        "fulfillment_days", m.fulfillmentDays,
                        "quantity_available", m.stock, "quantity_warning", m.stock <= StandInData.Merch.FEW_LEFT,
                        "arts", arts,
                        "url", "http://localhost/merch/" + m.id));
            }
        }
        return obj("merch", merch);
    }

    private static Map<String, Object> band(StandInData.Band b) {
        return obj("band_id", b.id, "name", b.name, "location", b.location, "bio_image_id", b.imageId);
    }
}
