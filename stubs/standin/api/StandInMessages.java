// Stand-in web API, the signed-in fan's messages from bands and their comments (StandInData.messages):
// the "messages" group of feed_head (an inbox story for each message the fan has neither deleted
// nor taken out of the inbox, unless a newer comment came since), /api/mobile/26/messages (a
// band's messages of a class to the fan, newest first), message_details (the message with its newest
// comments), message_comments (the comments older or newer than one), post_comment,
// delete_comment (the fan's own), mark_as_read (messages and comments), dismiss_message (out of
// the inbox) and delete_message. Message tokens are "1:<class>:<id>" (b bulk, d direct), comment
// tokens "1:c:<id>"; a direct message's thread is its comments, the band's own among them.
// Shapes as the app parses them (home.data.story.StoryDTO, messaging.data.Deprecated*).
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInMessages {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (!path.startsWith("/api/mobile/26/")) {
            return null;
        }
        String name = path.substring("/api/mobile/26/".length());
        if (!List.of("messages", "message_details", "message_comments", "post_comment", "delete_comment",
                "mark_as_read", "dismiss_message", "delete_message").contains(name)) {
            return null;
        }
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        if (name.equals("messages")) {
            return bandMessages(d, a.fanId, StandInServer.longParam(p, "band_id", 0), p.get("message_class"), p.get("older_than"));
        }
        if (name.equals("mark_as_read")) {
            for (String token : split(p.get("message_tokens"))) {
                StandInData.Message m = message(d, a.fanId, token);
                if (m != null) {
                    m.seen.putIfAbsent(a.fanId, StandInData.now());
                }
            }
            for (String token : split(p.get("comment_tokens"))) {
                for (StandInData.Message m : d.messages.values()) {
                    for (StandInData.Comment c : m.comments) {
                        if (token.equals(commentToken(c))) {
                            c.seenBy.add(a.fanId);
                        }
                    }
                }
            }
            return obj("ok", true);
        }
        if (name.equals("delete_comment")) {
            for (StandInData.Message m : d.messages.values()) {
                for (StandInData.Comment c : m.comments) {
                    if (commentToken(c).equals(p.get("comment_token"))) {
                        if (c.fanId != a.fanId) {
                            return StandInServer.error("not your comment");
                        }
                        m.comments.remove(c);
                        return obj("ok", true);
                    }
                }
            }
            return StandInServer.error("no such comment");
        }
        StandInData.Message m = message(d, a.fanId, p.get("message_token"));
        if (m == null) {
            return StandInServer.error("no such message");
        }
        switch (name) {
        case "message_details":
            return details(d, a.fanId, m, StandInServer.intParam(p, "page_size", 10));
        case "message_comments":
            return comments(d, m, a.fanId, p.get("older_than"), p.get("newer_than"), StandInServer.intParam(p, "page_size", 10));
        case "post_comment":
            String text = p.get("comment");
            if (text == null || text.trim().isEmpty()) {
                return StandInServer.error("empty comment");
            }
            StandInData.Comment c = new StandInData.Comment();
            c.id = d.nextCommentId++;
            c.fanId = a.fanId;
            c.text = text.trim();
            c.date = StandInData.now();
            c.seenBy.add(a.fanId);
            m.comments.add(c);
            return obj("comment", comment(d, c, a.fanId), "generated", StandInData.now());
        case "dismiss_message":
            m.dismissed.put(a.fanId, newestCommentId(m));
            return obj("ok", true);
        default: // delete_message
            m.deleted.add(a.fanId);
            return obj("ok", true);
        }
    }

    /** The inbox stories of the fan, newest activity first; the bands they name go into bandInfo. */
    static List<Object> inbox(StandInData d, long fanId, Map<String, Object> bandInfo) {
        List<StandInData.Message> shown = new ArrayList<>();
        for (StandInData.Message m : d.messages.values()) {
            if (m.fanIds.contains(fanId) && !m.deleted.contains(fanId)
                    && (!m.dismissed.containsKey(fanId) || newestCommentId(m) > m.dismissed.get(fanId))) {
                shown.add(m);
            }
        }
        shown.sort((x, y) -> Long.compare(activity(y), activity(x)));
        List<Object> stories = new ArrayList<>();
        for (StandInData.Message m : shown) {
            StandInData.Band b = d.bands.get(m.bandId);
            Map<String, Object> story = messageFields(d, m, fanId);
            story.put("story_id", m.id);
            story.put("story_type", "im");
            story.put("story_date", activity(m));
            story.put("story_token", activity(m) + ":im:m" + m.id + ":0:" + m.id);
            story.put("seen_date", m.seen.getOrDefault(fanId, 0L));
            if (!m.comments.isEmpty()) {
                story.put("newest_comment_token", commentToken(m.comments.get(m.comments.size() - 1)));
            }
            stories.add(story);
            bandInfo.put(String.valueOf(b.id), obj("band_id", b.id, "name", b.name, "location", b.location,
                    "image_id", b.imageId, "url", "http://localhost/band/" + b.id));
        }
        return stories;
    }

    private static Map<String, Object> bandMessages(StandInData d, long fanId, long bandId, String messageClass, String olderThan) {
        StandInData.Message bound = olderThan == null ? null : message(d, fanId, olderThan);
        List<StandInData.Message> page = new ArrayList<>();
        for (StandInData.Message m : d.messages.values()) {
            if (m.bandId == bandId && m.fanIds.contains(fanId) && !m.deleted.contains(fanId)
                    && m.messageClass.equals(messageClass) && (bound == null || m.date < bound.date)) {
                page.add(m);
            }
        }
        page.sort((x, y) -> Long.compare(y.date, x.date));
        List<Object> messages = new ArrayList<>();
        for (StandInData.Message m : page.subList(0, Math.min(page.size(), StandInData.FEED_PAGE))) {
            Map<String, Object> story = messageFields(d, m, fanId);
            story.put("ack_when_seen", !m.seen.containsKey(fanId));
            story.put("has_been_seen", m.seen.containsKey(fanId));
            messages.add(story);
        }
        return obj("messages", messages, "generated", StandInData.now());
    }

    private static Map<String, Object> details(StandInData d, long fanId, StandInData.Message m, int pageSize) {
        StandInData.Band b = d.bands.get(m.bandId);
        int from = Math.max(0, m.comments.size() - pageSize);
        List<Object> head = new ArrayList<>();
        for (StandInData.Comment c : m.comments.subList(from, m.comments.size())) {
            head.add(comment(d, c, fanId));
        }
        Map<String, Object> details = messageFields(d, m, fanId);
        details.put("token", messageToken(m));
        details.put("artist_name", b.name);
        details.put("artist_image_id", b.imageId);
        details.put("seen_date", m.seen.getOrDefault(fanId, 0L));
        details.put("comments_head", head);
        details.put("comments_done", from == 0);
        return obj("details", details, "generated", StandInData.now());
    }

    /** The comments before olderThan (up to a page, next to it) or after newerThan (all of them). */
    private static Map<String, Object> comments(StandInData d, StandInData.Message m, long fanId, String olderThan, String newerThan, int pageSize) {
        int start = 0;
        int end = m.comments.size();
        for (int i = 0; i < m.comments.size(); i++) {
            String token = commentToken(m.comments.get(i));
            if (token.equals(olderThan)) {
                end = i;
                start = Math.max(0, i - pageSize);
            } else if (token.equals(newerThan)) {
                start = i + 1;
            }
        }
        List<Object> list = new ArrayList<>();
        for (StandInData.Comment c : m.comments.subList(start, Math.max(start, end))) {
            list.add(comment(d, c, fanId));
        }
        return obj("comments", list, "comments_done", olderThan == null || start == 0, "generated", StandInData.now());
    }

    private static Map<String, Object> messageFields(StandInData d, StandInData.Message m, long fanId) {
        StandInData.Band b = d.bands.get(m.bandId);
        int unread = 0;
        for (StandInData.Comment c : m.comments) {
            unread += c.seenBy.contains(fanId) ? 0 : 1;
        }
        Map<String, Object> fields = obj("message_id", m.id, "message_token", messageToken(m), "message_class", m.messageClass, "message_type", m.messageClass,
                "message", m.text, "message_date", m.date, "band_id", b.id, "band_name", b.name,
                "band_image_id", b.imageId, "num_comments", m.comments.size(), "new_comment_count", unread);
        if (m.videoUrl != null) {
            String url = d.baseUrl + m.videoUrl;
            fields.put("video_info", obj("video_id", m.id, "mobile_url", url, "high_url", url,
                    "original_width", 1280, "original_height", 720, "original_aspect", 1280 / 720.0, "poster_image_id", 9801));
        }
        return fields;
    }

    private static Map<String, Object> comment(StandInData d, StandInData.Comment c, long fanId) {
        if (c.bandId != 0) {
            StandInData.Band b = d.bands.get(c.bandId);
            return obj("comment_id", c.id, "token", commentToken(c), "comment", c.text, "comment_date", c.date,
                    "fan_name", b.name, "fan_image_id", b.imageId, "linked_artist", true,
                    "seen", c.seenBy.contains(fanId), "ack_when_seen", !c.seenBy.contains(fanId));
        }
        StandInData.Fan fan = d.fans.get(c.fanId);
        return obj("comment_id", c.id, "token", commentToken(c), "comment", c.text, "comment_date", c.date,
                "fan_id", fan.id, "fan_image_id", fan.id, "fan_name", fan.name, "fan_username", fan.username,
                "seen", c.seenBy.contains(fanId), "ack_when_seen", !c.seenBy.contains(fanId));
    }

    /** The message of the token that went to the fan, or null. */
    private static StandInData.Message message(StandInData d, long fanId, String token) {
        for (StandInData.Message m : d.messages.values()) {
            if (messageToken(m).equals(token) && m.fanIds.contains(fanId)) {
                return m;
            }
        }
        return null;
    }

    private static long activity(StandInData.Message m) {
        return m.comments.isEmpty() ? m.date : Math.max(m.date, m.comments.get(m.comments.size() - 1).date);
    }

    private static long newestCommentId(StandInData.Message m) {
        return m.comments.isEmpty() ? 0 : m.comments.get(m.comments.size() - 1).id;
    }

    static String messageToken(StandInData.Message m) {
        return "1:" + m.messageClass + ":" + m.id;
    }

    static String commentToken(StandInData.Comment c) {
        return "1:c:" + c.id;
    }

    private static List<String> split(String tokens) {
        return tokens == null || tokens.isEmpty() ? List.of() : List.of(tokens.split(","));
    }
}
