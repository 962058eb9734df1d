// Stand-in web API, artist app (StandInArtist): a band's messages, kept in the store the fans read
// them from (StandInData.messages, served to fans by StandInMessages): fan_filter_count (buyers
// and followers), list_messages (the band's messages newest first, as band_sync gives them: a page
// older than before_token), message_deets and dm_deets (the message of a token, or the direct
// thread with a fan, with its comments), message_comments (those before or after a comment id),
// post_message (its text to fan_filter_count's fans, so it shows in their messages), post_comment
// (the band's, on a message), post_dm (a direct message to a fan: a new thread, or a comment on
// their thread), delete_comment and delete_message. Another band's message is no such message.
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.error;
import static standin.api.StandInServer.longParam;
import static standin.api.StandInServer.obj;

public class StandInArtistMessages {

    /** Answers the band's call at path, or null for a path this area doesn't serve. */
    static Object route(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        switch (path) {
        case "/api/artistapp/1/fan_filter_count":
            return obj("recipient_count", StandInArtist.fans(d, b).size());
        case "/api/artistapp/1/list_messages":
            return obj("messages", obj("messages", messages(d, b, p.get("before_token"))));
        case "/api/artistapp/1/post_message":
            StandInData.Message posted = new StandInData.Message();
            posted.id = d.nextMessageId++;
            posted.bandId = b.bandId;
            posted.text = p.get("message");
            posted.date = StandInData.now();
            posted.fanIds.addAll(StandInArtist.fans(d, b));
            d.messages.put(posted.id, posted);
            return obj("message_deets", deets(d, posted));
        case "/api/artistapp/1/dm_deets":
        case "/api/artistapp/1/post_dm":
            StandInData.Message thread = null;
            long fanId = longParam(p, "fan_id", 0);
            for (StandInData.Message m : d.messages.values()) {
                if (m.bandId == b.bandId && m.messageClass.equals("d") && m.fanIds.contains(fanId)) {
                    thread = m;
                }
            }
            if (path.endsWith("dm_deets")) {
                return obj("message_deets", thread == null ? null : deets(d, thread));
            }
            if (thread == null) {
                thread = new StandInData.Message();
                thread.id = d.nextMessageId++;
                thread.bandId = b.bandId;
                thread.messageClass = "d";
                thread.text = p.get("message");
                thread.date = StandInData.now();
                thread.fanIds.add(fanId);
                d.messages.put(thread.id, thread);
            }
            return comment(d, b, thread, p.get("message"));
        case "/api/artistapp/1/message_deets":
        case "/api/artistapp/1/message_comments":
        case "/api/artistapp/1/post_comment":
        case "/api/artistapp/1/delete_comment":
        case "/api/artistapp/1/delete_message":
            return byToken(d, path, p, b);
        default:
            return null;
        }
    }

    /** The calls on the band's message of the token. */
    private static Object byToken(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        StandInData.Message m = message(d, b, p.get("token"));
        if (m == null) {
            return error("no such message");
        }
        switch (path) {
        case "/api/artistapp/1/message_deets":
            return obj("message_deets", deets(d, m));
        case "/api/artistapp/1/message_comments":
            return obj("comments", comments(d, m, longParam(p, "after_comment_id", 0),
                    longParam(p, "before_comment_id", Long.MAX_VALUE)));
        case "/api/artistapp/1/post_comment":
            return comment(d, b, m, p.get("message"));
        case "/api/artistapp/1/delete_comment":
            long commentId = longParam(p, "comment_id", 0);
            return m.comments.removeIf(c -> c.id == commentId) ? obj("ok", true) : error("no such comment");
        default: // delete_message
            d.messages.remove(m.id);
            return obj("ok", true);
        }
    }

    /** The band's messages newest first, a page of those older than the message of beforeToken (or all). */
    static List<Object> messages(StandInData d, StandInData.ArtistBand b, String beforeToken) {
        StandInData.Message bound = beforeToken == null ? null : message(d, b, beforeToken);
        List<StandInData.Message> page = new ArrayList<>();
        for (StandInData.Message m : d.messages.values()) {
            if (m.bandId == b.bandId && (bound == null || m.date < bound.date || (m.date == bound.date && m.id < bound.id))) {
                page.add(m);
            }
        }
        page.sort((x, y) -> x.date != y.date ? Long.compare(y.date, x.date) : Long.compare(y.id, x.id));
        List<Object> messages = new ArrayList<>();
        for (StandInData.Message m : page.subList(0, Math.min(page.size(), StandInData.FEED_PAGE))) {
            messages.add(obj("id", m.id, "token", StandInMessages.messageToken(m), "text", m.text, "date", m.date,
                    "comment_count", m.comments.size()));
        }
        return messages;
    }

    /** The band's message of the token, or null. */
    private static StandInData.Message message(StandInData d, StandInData.ArtistBand b, String token) {
        for (StandInData.Message m : d.messages.values()) {
            if (m.bandId == b.bandId && StandInMessages.messageToken(m).equals(token)) {
                return m;
            }
        }
        return null;
    }

    private static Map<String, Object> deets(StandInData d, StandInData.Message m) {
        return obj("id", m.id, "token", StandInMessages.messageToken(m), "type", m.messageClass, "text", m.text,
                "date", m.date, "recipient_count", m.fanIds.size(), "comments", comments(d, m, 0, Long.MAX_VALUE));
    }

    /** The message's comments with ids between after and before, oldest first. */
    private static List<Object> comments(StandInData d, StandInData.Message m, long after, long before) {
        List<Object> list = new ArrayList<>();
        for (StandInData.Comment c : m.comments) {
            if (c.id > after && c.id < before) {
                list.add(obj("id", c.id, "text", c.text, "date", c.date, "from_band", c.bandId != 0,
                        "fan_id", c.fanId, "fan_name", StandInArtist.fanName(d, c.fanId)));
            }
        }
        return list;
    }

    /** The band's comment on the message; answers its id and the message's token. */
    private static Map<String, Object> comment(StandInData d, StandInData.ArtistBand b, StandInData.Message m, String text) {
        StandInData.Comment c = new StandInData.Comment();
        c.id = d.nextCommentId++;
        c.bandId = b.bandId;
        c.text = text;
        c.date = StandInData.now();
        m.comments.add(c);
        return obj("comment_id", c.id, "token", StandInMessages.messageToken(m));
    }
}
