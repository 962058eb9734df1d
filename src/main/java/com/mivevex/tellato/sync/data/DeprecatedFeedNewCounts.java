package com.mivevex.tellato.sync.data;

import com.mivevex.tellato.feed.data.FeedNewCounts;
import com.mivevex.tellato.home.data.StoryGroup;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Class to hold all the counts and business logic relating to the new-ness of content
 *  in various feeds.
 */
@Deprecated
public class DeprecatedFeedNewCounts {

    /** A struct-like class to hold the counts for new, unviewed stories and comments
     *  within a specific feed.
     */
    public static class Counts {

        /**
         * Both counts stay 0 when built with the no-argument constructor.
         */
        private int mStoryCount;
        private int mCommentedStoryCount;

        public Counts() {}

        /** Constructor.
         *
         * @param story_count count of distinct stories
         * @param commented_story_count count of distinct stories with new-to-the-fan comments
         */
        public Counts(int story_count, int commented_story_count) {
            mStoryCount = story_count;
            mCommentedStoryCount = commented_story_count;
        }

        /**
         * Equal only when both the story count and the commented-story count match, which keeps
         * equal instances at equal hash codes.
         */
        public boolean equals(final Object rhs) {
            if (rhs == null || !(rhs instanceof Counts)) return false;
            final Counts rhsCounts = (Counts)rhs;
            return (rhsCounts.mCommentedStoryCount == mCommentedStoryCount &&
                    rhsCounts.mStoryCount == mStoryCount);
        }

        public int getCommentedStoryCount() { return mCommentedStoryCount; }
        public int getStoryCount() { return mStoryCount; }

        /**
         * Packs the commented count above the story count, e.g. story 2 and commented 3 give (3 <<
         * 8) | 2 = 770.
         */
        @Override
        public int hashCode() { return (mCommentedStoryCount << 8) | mStoryCount; }
    }


    // JSON attribute names
    private static final String JSON_ATTR_COMMENTED_STORY_COUNT = "commented_story_count";
    /**
     * These names match the ones GsonTypeAdapter reads, so JSONObject and Gson input use the same
     * keys.
     */
    private static final String JSON_ATTR_STORY_COUNT = "story_count";

    // How many unviewed stories and/or comments do we have in the various feeds?
    private final Map<StoryGroup, Counts> mCounts;

    /** Creates an instance without any counts.
     */
    public DeprecatedFeedNewCounts() {
        mCounts = new HashMap<>();
    }

    /** Convenience method to create an instance that has zero unviewed new counts...
     */
    public static DeprecatedFeedNewCounts empty() {
        // Each setCounts call returns a new copy, so the chain must keep using the returned value.
        // The result holds three zero entries, so it is not equal to an instance from the
        // no-argument constructor, even though both report 0 for every group.
        return new DeprecatedFeedNewCounts()
            .setCounts(StoryGroup.FEATURED, new Counts(0, 0))
            .setCounts(StoryGroup.FEED, new Counts(0, 0))
            .setCounts(StoryGroup.MESSAGES, new Counts(0, 0));
    }

    public DeprecatedFeedNewCounts(final DeprecatedFeedNewCounts copyMe) {
        // The map is copied but its Counts values are shared between the two instances.
        this(copyMe.mCounts);
    }

    /** Construct a FeedNewCounts instance by copying an existing map.
     *
     * @param copyMe the existing map to copy
     */
    public DeprecatedFeedNewCounts(final Map<StoryGroup, Counts> copyMe)
    {
        // Sized to the source so putAll does not have to grow the map.
        mCounts = new HashMap<>(copyMe.size());
        mCounts.putAll(copyMe);
    }

    /**
     * Retrieve the counts for the various StoryGroups from the GSON-serialized JSON attribute.
     * The name at the top level is the "group_id", and the inner name-values are the new counts
     * for Stories and Stories with New Comments.
     *
     * @param json the serialized form of the server's JSON content for this attribute
     */
    public DeprecatedFeedNewCounts(final JSONObject json) {
        mCounts = new HashMap<>(10);

        // Each top-level key is a group id. Groups without "story_count" are skipped, and a
        // missing "commented_story_count" becomes 0.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String storyGroup = keys.next();
            final JSONObject groupNewCount = json.optJSONObject(storyGroup);
            if (groupNewCount == null || !groupNewCount.has(JSON_ATTR_STORY_COUNT)) {
                continue;
            }
            final int storyCount = groupNewCount.optInt(JSON_ATTR_STORY_COUNT, 0);
            final int commentedStoryCount = groupNewCount.optInt(JSON_ATTR_COMMENTED_STORY_COUNT, 0);

            mCounts.put(new StoryGroup(storyGroup, null),
                        new Counts(storyCount, commentedStoryCount));
        }
    }

    /** Convert a FeedNewCounts instance into a DeprecatedFeedNewCounts.
     *
     * @param feedNewCounts the instance to convert
     */
    public DeprecatedFeedNewCounts(final FeedNewCounts feedNewCounts) {
        // A null argument gives an empty map. Each of the three sections is added only when
        // present, so absent sections read as 0 through the getters.
        if (feedNewCounts != null) {
            mCounts = new HashMap<>(10);
            final FeedNewCounts.NewCounts featuredNewCounts = feedNewCounts.getFeaturedNewCounts();
            if (featuredNewCounts != null) {
                mCounts.put(new StoryGroup("featured", null),
                           (new Counts(featuredNewCounts.getStoryCount(),
                                       featuredNewCounts.getCommentedStoryCount())));
            }
            final FeedNewCounts.NewCounts feedCounts = feedNewCounts.getFeedNewCounts();
            if (feedCounts != null) {
                mCounts.put(new StoryGroup("feed", null),
                            (new Counts(feedCounts.getStoryCount(),
                                        feedCounts.getCommentedStoryCount())));
            }
            final FeedNewCounts.NewCounts messagesNewCounts = feedNewCounts.getMessagesNewCounts();
            if (messagesNewCounts != null) {
                mCounts.put(new StoryGroup("messages", null),
                            (new Counts(messagesNewCounts.getStoryCount(),
                                        messagesNewCounts.getCommentedStoryCount())));
            }
        } else {
            mCounts = new HashMap<>();
        }
    }

    /** Constructor that takes in the story group name and its corresponding story and commented-
     *  story count.
     *
     * @param storyGroupName the name of the story group
     * @param storyCount the count of all the new stories in the feed
     * @param commentedStoryCount the count of all the new, commented stories in the feed
     */
    public DeprecatedFeedNewCounts(final String storyGroupName, int storyCount, int commentedStoryCount) {
        mCounts = new HashMap<>();
        mCounts.put(new StoryGroup(storyGroupName, null),
                    (new Counts(storyCount, commentedStoryCount)));
    }

    /** Removes the counts for the given story group.
     *
     * @param storyGroup the story group to clear
     */
    public void clearNewCounts(final StoryGroup storyGroup) {
        // Unlike setCounts, this mutates this instance. The group then reads as 0 and drops out of
        // the total.
        mCounts.remove(storyGroup);
    }

    /**
     * Equal when both hold the same set of groups and each group's Counts are equal.
     */
    public boolean equals(final Object rhs) {
        if (rhs == null || !(rhs instanceof DeprecatedFeedNewCounts)) return false;

        final DeprecatedFeedNewCounts rhsCounts = (DeprecatedFeedNewCounts)rhs;
        if (mCounts.size() != rhsCounts.mCounts.size()) return false;
        for (Map.Entry<StoryGroup, Counts> entry : mCounts.entrySet()) {
            if (!rhsCounts.mCounts.containsKey(entry.getKey())) return false;
            if (!entry.getValue().equals(rhsCounts.mCounts.get(entry.getKey()))) return false;
        }
        return true;
    }

    /// Return how many new stories with new comments are in the given feed.
    public int getNewCommentedStoryCount(final StoryGroup groupId) {
        // A group with no entry reads as 0.
        return mCounts.containsKey(groupId) ? mCounts.get(groupId).getCommentedStoryCount() : 0;
    }

    /// Return how many new stories are in the given feed.
    public int getNewItemCount(final StoryGroup groupId) {
        return mCounts.containsKey(groupId) ? mCounts.get(groupId).getStoryCount() : 0;
    }

    /**
     * Sums story counts across all groups. Commented-story counts are not included.
     */
    public int getTotalNewStoryCount() {
        int count = 0;
        for (Counts counts : mCounts.values()) {
            count += counts.getStoryCount();
        }
        return count;
    }

    /** Copy-and-mutate method used to create a new instance with updated counts for a story group.
     *
     *  @param storyGroup the story group on which to modify the counts
     *  @param counts the new set of counts for the given story group
     */
    public DeprecatedFeedNewCounts setCounts(final StoryGroup storyGroup, final Counts counts) {
        // The original instance is left unchanged, and an existing entry for the group is replaced
        // in the copy.
        final DeprecatedFeedNewCounts copy = new DeprecatedFeedNewCounts(this);
        copy.mCounts.put(storyGroup, counts);
        return copy;
    }

    @Override
    public String toString() {
        // Produces e.g. "{ <group>(3,1), <group>(0,0) }", with each key's own toString. The order
        // follows HashMap iteration.
        final StringBuilder newCountsString = new StringBuilder(100);
        newCountsString.append("{ ");
        boolean first = true;
        for (final Iterator<StoryGroup> itr = mCounts.keySet().iterator(); itr.hasNext(); ) {
            if (!first) {
                newCountsString.append(", ");
            }
            final StoryGroup key = itr.next();
            newCountsString.append(key).append("(")
                           .append(mCounts.get(key).getStoryCount()).append(",")
                           .append(mCounts.get(key).getCommentedStoryCount())
                           .append(")");
            first = false;
        }
        newCountsString.append(" }");
        return newCountsString.toString();
    }

    /**
     * Gson type adapter for DeprecatedFeedNewCounts. Deserialization works, but
     * serialization will throw an "unsupported operation".
     */
    public static class GsonTypeAdapter extends TypeAdapter<DeprecatedFeedNewCounts> {
        private static final String STORY_COUNT_NAME = "story_count";
        private static final String COMMENTED_STORY_COUNT_NAME = "commented_story_count";

        @Override
        public void write(final JsonWriter out, final DeprecatedFeedNewCounts value) {
            // Only reading is supported, so a field using this adapter cannot be written out with
            // Gson.
            throw new UnsupportedOperationException("Serialization of FeedNewCounts is not supported...");
        }

        private static int nextCount(final JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return 0;
            }
            return in.nextInt();
        }

        @Override
        public DeprecatedFeedNewCounts read(final JsonReader in) throws IOException
        {
            // Expects an object whose names are group ids and whose values are objects holding the
            // two counts.
            final Map<StoryGroup, Counts> groupCounts = new HashMap<>();
            in.beginObject();
            while (in.hasNext()) {
                final String groupId = in.nextName();
                if (in.peek() != JsonToken.BEGIN_OBJECT) {
                    in.skipValue();
                    continue;
                }

                in.beginObject();
                // An empty group object is closed and produces no entry.
                if (in.peek() != JsonToken.NAME) {
                    in.endObject();
                    continue;
                }

                String name = in.nextName();
                // Only the first two names of a group are examined, and the two counts may come in
                // either order. A count that is not given stays 0.
                if (STORY_COUNT_NAME.equals(name)) {
                    int storyCount = nextCount(in);

                    int commentedStoryCount = 0;
                    if (in.peek() == JsonToken.NAME && COMMENTED_STORY_COUNT_NAME.equals(in.nextName()))
                        commentedStoryCount = nextCount(in);

                    groupCounts.put(new StoryGroup(groupId, null),
                                    new Counts(storyCount, commentedStoryCount));
                }
                else if (COMMENTED_STORY_COUNT_NAME.equals(name)) {
                    final int commentedStoryCount = nextCount(in);
                    int storyCount = 0;
                    if (in.peek() == JsonToken.NAME && STORY_COUNT_NAME.equals(in.nextName()))
                        storyCount = nextCount(in);

                    groupCounts.put(new StoryGroup(groupId, null),
                                    new Counts(storyCount, commentedStoryCount));
                }
                while (in.hasNext()) {
                    in.skipValue();
                }
                in.endObject();
            }
            in.endObject();
            // The collected map is copied into the new instance.
            return new DeprecatedFeedNewCounts(groupCounts);
        }
    }

}
