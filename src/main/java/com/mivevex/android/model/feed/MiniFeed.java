/*
 * Parses a compact feed JSON object into band messages and lightweight stories. It records a
 * creation time and an MD5 of the raw JSON text, so two feeds can be compared by hash. Messages
 * without a band image id are dropped, and the rest are sorted newest first by new date, falling
 * back to story date. Stories and images are read field by field with opt accessors, so missing
 * keys become defaults instead of errors.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The low-resolution feed giving some useful band image/messaging data at a glance.
 */

public class MiniFeed {
    public List<MiniFeedMessage> messages = new ArrayList<>();
    public List<MiniFeedStory> stories = new ArrayList<>();
    public long createDate = System.currentTimeMillis(); // when this feed object was created. "fresh".
    public String hashedFeed; // hashed version of the JSONObject this was made with.

    /**
     * Calling this() first means hashedFeed is always set. With null input the feed stays empty
     * and keeps the empty-string hash; otherwise the hash covers the JSON text exactly as toString
     * renders it, and the creation time is taken again after parsing.
     */
    public MiniFeed(JSONObject rawData) {
        this();
        if (rawData != null) {
            messages = MiniFeedMessage.fromJSONArray(rawData.optJSONArray("messages"));
            stories = MiniFeedStory.fromJSONArray(rawData.optJSONArray("stories"));
            createDate = System.currentTimeMillis();
            hashedFeed = Utils.md5(rawData.toString());
        }
    }

    public MiniFeed() {
        // An empty feed hashes the empty string, so any two empty feeds have equal hashes.
        this.hashedFeed = Utils.md5("");
    }

    /**
     * Bare-bones representation of a "story" in the MiniFeed.
     */
    public static class MiniFeedStory	{
        public List<MiniFeedImage> images = new ArrayList<>();
        public Long storyDate = null;
        public Long fanId = null;
        public Long bandId = null;
        public String storyType = null;

        public MiniFeedStory() {
        }

        /**
         * g must be non-null because every read dereferences it. An empty story_date leaves
         * storyDate null, and an empty story_type is turned back into null. fanId and bandId
         * become 0, not null, when their keys are missing.
         */
        public MiniFeedStory(JSONObject g) {
            this();
            String date = g.optString("story_date");
            if (!date.isEmpty())
                this.storyDate = Utils.parseJSONDate(date);
            this.fanId = g.optLong("fan_id");
            this.bandId = g.optLong("band_id");
            this.storyType = g.optString("story_type");
            if (this.storyType.isEmpty())
                this.storyType = null;
            this.images = MiniFeedImage.fromJSONArray(g.optJSONArray("images"));
        }

        /**
         * Null input gives an empty list. Otherwise each element becomes one story, in array
         * order.
         */
        public static List<MiniFeedStory> fromJSONArray(JSONArray a) {
            List<MiniFeedStory> stories = new ArrayList<>();

            if (a != null) {
                for (int i = 0; i < a.length(); ++i) {
                    stories.add(new MiniFeedStory(a.optJSONObject(i)));
                }
            }

            return stories;
        }
    }


    /**
     * One image reference; is_art and id default to false and 0 when absent.
     */
    public static class MiniFeedImage {
        public boolean isArt;
        public long id;

        public MiniFeedImage(JSONObject data) {
            this.isArt = data.optBoolean("is_art");
            this.id = data.optLong("id");
        }

        public static List<MiniFeedImage> fromJSONArray(JSONArray a) {
            List<MiniFeedImage> images = new ArrayList<>();

            if (a != null) {
                for (int i = 0; i < a.length(); ++i) {
                    images.add(new MiniFeedImage(a.optJSONObject(i)));
                }
            }

            return images;
        }
    }

    /**
     * Each band-specific message.
     */
    public static class MiniFeedMessage implements Comparable<MiniFeedMessage> {
        public final long id;
        public final long serviceId;
        public final String artistMessage;
        public final String bandName;
        public final long bandId;
        public final long bandImageId;
        public final long storyDate;
        public final Long imageId;
        public final String storyType;
        public final Long newDate;

        public MiniFeedMessage(long id, long serviceId, String artistMessage, String bandName, long bandId, long bandImageId, long storyDate, Long newDate, Long imageId, String storyType) {
            this.id = id;
            this.serviceId = serviceId;
            this.artistMessage = artistMessage;
            this.bandName = bandName;
            this.bandId = bandId;
            this.bandImageId = bandImageId;
            this.storyDate = storyDate;
            this.imageId = imageId;
            this.storyType = storyType;
            this.newDate = newDate;
        }

        /**
         * Returns null when band_image_id is missing or JSON null, so callers must skip null
         * results. An empty artist_message is set to null, the same as a JSON null. A missing
         * new_date stays null so that sorting falls back to storyDate.
         */
        public static MiniFeedMessage fromJSONObject(JSONObject g) {
            long id = g.optLong("id");
            long serviceId = g.optLong("service_id");
            String artistMessage = g.isNull("artist_message") ? null : g.optString("artist_message");
            if (artistMessage != null && artistMessage.isEmpty())
                artistMessage = null;
            String bandName = g.optString("band_name");
            long bandId = g.optLong("band_id");
            Long bandImageId = g.isNull("band_image_id") ? null : g.optLong("band_image_id");

            // Dates used to sort the messages.
            long storyDate = Utils.parseJSONDate(g.optString("story_date"));
            Long newDate = g.isNull("new_date") ?  null : Utils.parseJSONDate(g.optString("new_date"));

            Long imageId = g.isNull("message_image_id") ? null : g.optLong("message_image_id");
            String storyType = g.optString("story_type");

            // Don't add messages if there is no bandImageId.
            if (bandImageId == null) {
                return null;
            }
            return new MiniFeedMessage(id, serviceId, artistMessage, bandName, bandId, bandImageId, storyDate, newDate, imageId, storyType);
        }

        @Override
        public String toString() {
            return "MiniFeedMessage(" + newDate + ", " + storyDate + ", '" + artistMessage + "')";
        }

        /**
         * Null input gives an empty list. Otherwise each message is kept unless fromJSONObject
         * returned null, and the survivors are then sorted with compareTo so the newest comes
         * first.
         */
        public static List<MiniFeedMessage> fromJSONArray(JSONArray messages) {
            List<MiniFeedMessage> treeAlbums;
            if (messages == null) {
                treeAlbums = new ArrayList<>();
            } else {
                treeAlbums = new ArrayList<>(messages.length());

                for (int i = 0; i < messages.length(); ++i) {
                    MiniFeedMessage j = fromJSONObject(messages.optJSONObject(i));
                    if (j != null) {
                        treeAlbums.add(j);
                    }
                }

                Collections.sort(treeAlbums); // newest first.

                if (BCLog.on()) {
                    StringBuilder sb = new StringBuilder(messages.length() * 2);
                    for (int i = 0; i < treeAlbums.size(); ++i) {
                        MiniFeedMessage g = treeAlbums.get(i);
                        if (i > 0) {
                            sb.append("\n");
                        }
                        sb.append(g.toString());
                    }
                }
            }

            return treeAlbums;
        }

        /**
         * Reverses the natural order so that later dates sort first. Each side uses newDate when
         * present and storyDate otherwise. For example, a message with newDate 5000 and storyDate
         * 9000 is dated 5000, so a message with no newDate and storyDate 7000 sorts ahead of it.
         */
        @Override
        public int compareTo(MiniFeedMessage other) {
            long otherDate, thisDate;
            if (other.newDate == null)
                otherDate = other.storyDate;
            else
                otherDate = other.newDate;

            if (newDate == null)
                thisDate = storyDate;
            else
                thisDate = newDate;

            return Long.compare(otherDate, thisDate);
        }
    }

}
