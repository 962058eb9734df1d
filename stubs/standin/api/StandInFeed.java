// Stand-in web API, the signed-in home feed and its sync: /api/mobile/26/feed_head and feed_older
// (the editors' "featured" stories as logged out, the "feed" group: a story ("fp") for each
// album or track in the collection of each fan that the account follows, newest first, with the
// fan's review of the album as its why and the album's tags, the collected_by of the page's items,
// and the "messages" group of StandInMessages),
// suggested_fans(_logged_out) (the fans that the account doesn't follow, with the art of their
// collection; viewed_fan_suggestion, Dismiss, leaves one out for the account),
// newness(_logged_out) (the server info, and the fan of the live session with its new stories,
// followers, collection and wishlist items and top tokens),
// banner_dismiss (the banners the account has dismissed, which the server info then leaves out)
// and /api/mobile/21/prime (the name sign-in is about to use). Shapes as the app parses them
// (feed.data.FeedResponse into home.data.FeedStories, DeprecatedSuggestedFansResponse,
// sync.data.NewnessResponse, EmptyResponse).
package standin.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInFeed {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/mobile/26/feed_head":
            return feed(d, p.get("story_groups"), false);
        case "/api/mobile/26/feed_older":
            return feed(d, p.get("story_groups"), true);
        case "/api/mobile/26/suggested_fans":
        case "/api/mobile/26/suggested_fans_logged_out":
            return suggestedFans(d, path.endsWith("_logged_out") ? null : d.signedIn());
        case "/api/mobile/26/newness":
            return d.signedIn() == null ? StandInServer.error("not logged in") : newness(d, baseUrl, d.signedIn(), p);
        case "/api/mobile/26/newness_logged_out":
            return newness(d, baseUrl, null, p);
        case "/api/mobile/26/banner_dismiss":
            return dismissBanners(d, p.get("banner"));
        case "/api/mobile/24/viewed_fan_suggestion":
            if (d.signedIn() == null) {
                return StandInServer.error("not logged in");
            }
            d.viewedSuggestions.computeIfAbsent(d.signedIn().fanId, id -> new java.util.LinkedHashSet<>())
                    .add(StandInServer.longParam(p, "suggested_fan_id", 0));
            return obj("ok", true);
        case "/api/mobile/21/prime":
            d.primed.add(p.get("username_or_email"));
            return obj("ok", true);
        default:
            return null;
        }
    }

    /** The featured page as logged out, with the page of the "feed" group beside it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> feed(StandInData d, String storyGroups, boolean older) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        boolean feedOnly = older && storyGroups != null && storyGroups.startsWith("feed:");
        Map<String, Object> reply = d.feed(feedOnly ? null : storyGroups, older && !feedOnly);
        Map<String, Object> stories = (Map<String, Object>) reply.get("stories");
        if (feedOnly) {
            stories.put("featured", new ArrayList<>());
        }
        if (older && !feedOnly) {
            return reply;
        }
        String[] token = feedOnly ? storyGroups.substring("feed:".length()).split(",")[0].split(":") : null;
        long before = feedOnly ? Long.parseLong(token[0]) : Long.MAX_VALUE;
        long beforeId = feedOnly ? Long.parseLong(token[4]) : Long.MAX_VALUE;
        Map<String, Object> bandInfo = (Map<String, Object>) reply.get("band_info");
        Map<String, Object> fanInfo = (Map<String, Object>) reply.get("fan_info");
        Map<String, Object> tracks = (Map<String, Object>) reply.get("tracks");
        List<Map<String, Object>> page = new ArrayList<>();
        for (long fanId : d.fanFollows.getOrDefault(a.fanId, java.util.Set.of())) {
            StandInData.Fan fan = d.fans.get(fanId);
            for (int i = 0; i < fan.collection.size(); i++) {
                long id = fan.collection.get(i);
                StandInData.Track track = StandInPages.featured(d, id);
                StandInData.Album album = d.albums.get(track.albumId);
                String type = track.id == id ? "t" : "a";
                String title = track.id == id ? track.title : album.title;
                // The purchase is dated a day after the album's release for each item before it.
                long date = album.releaseDate + 86400L * (i + 1);
                if (date > before || (date == before && fan.id * 1000 + id >= beforeId)) {
                    continue;
                }
                StandInData.Band band = d.bands.get(album.bandId);
                page.add(obj("story_id", fan.id * 1000 + id, "story_type", "fp", "story_date", date,
                        "story_token", date + ":fp:" + type + id + ":" + fan.id + ":" + (fan.id * 1000 + id),
                        "fan_id", fan.id, "band_id", band.id, "band_name", band.name, "album_id", album.id,
                        "album_title", album.title, "item_id", id, "item_type", type, "item_title", title,
                        "item_art_id", album.artId, "item_url", "http://localhost/" + (type.equals("t") ? "track/" : "album/") + id, "item_artist", band.name, "artist", band.name, "title", title,
                        "talrevia_key", type + id, "talrevia_id", id, "talrevia_type", type,
                        "talrevia_title", title, "featured_track_id", track.id,
                        "why", d.reviews.get(fan.id + ":a" + album.id), "tags", StandInPages.tags(d, type + id).get("tags")));
                fanInfo.put(String.valueOf(fan.id), obj("fan_id", fan.id, "name", fan.name, "username", fan.username,
                        "location", fan.location, "bio", fan.bio, "image_id", fan.id, "followed", true));
                bandInfo.put(String.valueOf(band.id), obj("band_id", band.id, "name", band.name, "location", band.location,
                        "image_id", band.imageId, "url", "http://localhost/band/" + band.id));
                tracks.put(String.valueOf(track.id), obj("track_id", track.id, "band_id", band.id, "band_name", band.name,
                        "title", track.title, "track_number", 1, "duration", track.duration, "art_id", album.artId,
                        "album_id", album.id, "album_title", album.title, "is_streamable", true,
                        "streaming_url", obj("mp3-128", d.baseUrl + "stream/t" + track.id)));
            }
        }
        page.sort((x, y) -> !x.get("story_date").equals(y.get("story_date")) ? Long.compare((Long) y.get("story_date"), (Long) x.get("story_date"))
                : Long.compare((Long) y.get("story_id"), (Long) x.get("story_id")));
        stories.put("feed", page.subList(0, Math.min(page.size(), StandInData.FEED_PAGE)));
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> story : (List<Map<String, Object>>) stories.get("feed")) {
            keys.add((String) story.get("talrevia_key"));
        }
        reply.put("collected_by", StandInPages.collectedBy(d, String.join(",", keys)).get("collected_by"));
        if (!older) {
            stories.put("messages", StandInMessages.inbox(d, a.fanId, bandInfo));
        }
        return reply;
    }

    /** The fans other than the account, those it follows and those it dismissed; logged out, every fan. */
    static Map<String, Object> suggestedFans(StandInData d, StandInData.Account a) {
        java.util.Collection<Long> follows = a == null ? List.of() : d.fanFollows.getOrDefault(a.fanId, java.util.Set.of());
        List<Object> suggestions = new ArrayList<>();
        for (StandInData.Fan fan : d.fans.values()) {
            if (follows.contains(fan.id) || (a != null && (fan.id == a.fanId
                    || d.viewedSuggestions.getOrDefault(a.fanId, java.util.Set.of()).contains(fan.id)))) {
                continue;
            }
            List<Long> art = new ArrayList<>();
            int inCommon = 0;
            for (long albumId : fan.collection) {
                StandInData.Track track = d.tracks.get(albumId);
                art.add(d.albums.get(track == null ? albumId : track.albumId).artId);
                for (long followed : follows) {
                    inCommon += d.fans.get(followed).collection.contains(albumId) ? 1 : 0;
                }
            }
            suggestions.add(obj("fan_id", fan.id, "name", fan.name, "username", fan.username, "location", fan.location,
                    "image_id", fan.id, "collection_images", art, "num_items_in_common", inCommon));
        }
        return obj("suggestions", suggestions);
    }

    /**
     * The server info and, signed in, the fan, the counts of the stories newer than each group's
     * token of story_groups, the followers since followers_since, whether the collection changed
     * since last_sync_date, the wishlist items newer than wishlist_token, and the top tokens.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> newness(StandInData d, String baseUrl, StandInData.Account a, Map<String, String> p) {
        Map<String, Object> reply = obj("server_info", d.serverInfo(baseUrl));
        if (a != null) {
            reply.put("fan_info", obj("fan_id", a.fanId, "username", a.username, "name", a.name,
                    "primary_email", a.email, "private", false, "is_activated", true));
            Map<String, Object> head = (Map<String, Object>) feed(d, null, false).get("stories");
            Map<String, Object> counts = new java.util.LinkedHashMap<>();
            for (String group : p.get("story_groups") == null ? new String[0] : p.get("story_groups").split(",")) {
                String[] token = group.split(":");
                int count = 0;
                for (Map<String, Object> story : token.length < 6 || !(head.get(token[0]) instanceof List) ? List.<Map<String, Object>>of()
                        : (List<Map<String, Object>>) head.get(token[0])) {
                    long date = ((Number) story.getOrDefault("story_date", 0L)).longValue();
                    long id = ((Number) story.getOrDefault("story_id", 0L)).longValue();
                    count += date > Long.parseLong(token[1]) || (date == Long.parseLong(token[1]) && id > Long.parseLong(token[5])) ? 1 : 0;
                }
                counts.put(token[0], obj("story_count", count, "commented_story_count", 0));
            }
            reply.put("feed", counts);
            int followers = 0;
            for (long follower : d.followersOf(a.fanId)) {
                followers += d.followDates.getOrDefault(follower + ":" + a.fanId, 0L) > StandInServer.longParam(p, "followers_since", 0) ? 1 : 0;
            }
            reply.put("social", obj("followers", followers));
            StandInData.Fan f = d.fanOf(a);
            long since = StandInServer.longParam(p, "last_sync_date", Long.MAX_VALUE);
            boolean added = false;
            for (long id : f.collection) {
                added |= f.modified.getOrDefault(id, 0L) >= since;
            }
            boolean deleted = false;
            for (long when : f.deleted.values()) {
                deleted |= when >= since;
            }
            reply.put("collection_newness", obj("collection", added, "collection_updates", false,
                    "collection_deletions", deleted, "resync_required", false));
            List<String> wishlist = StandInCollection.newestFirst(d, f, f.wishlist);
            List<String> collection = StandInCollection.newestFirst(d, f, f.collection);
            long wishlistSince = p.get("wishlist_token") == null ? -1 : StandInCollection.dateOf(p.get("wishlist_token"));
            reply.put("wishlist", (int) wishlist.stream().filter(t -> StandInCollection.dateOf(t) > wishlistSince).count());
            reply.put("top_tokens", obj("top_wishlist_token", wishlist.isEmpty() ? null : wishlist.get(0),
                    "top_collection_token", collection.isEmpty() ? null : collection.get(0)));
        }
        return reply;
    }

    /** The names given, comma-separated, are kept for the account of the live session. */
    static Map<String, Object> dismissBanners(StandInData d, String names) {
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        if (names == null || names.isEmpty()) {
            return StandInServer.error("no banner");
        }
        List<String> dismissed = d.bannerDismissals.computeIfAbsent(a.userId, id -> new ArrayList<>());
        for (String name : Arrays.asList(names.split(","))) {
            if (!dismissed.contains(name)) {
                dismissed.add(name);
            }
        }
        return obj("ok", true);
    }
}
