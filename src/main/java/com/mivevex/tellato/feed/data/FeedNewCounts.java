/*
 * Carries per-tab counts of new stories, parsed from the response's newness object, whose
 * featured, feed and messages keys map onto the three NewCounts fields. getNewness turns a tab
 * name into that tab's new-story count. empty builds an all-zero instance for when no counts
 * exist.
 */
package com.mivevex.tellato.feed.data;

import com.google.gson.annotations.SerializedName;

public class FeedNewCounts {

    public static class NewCounts {
        /**
         * Stays zero when the JSON omits a field, because the no-arg constructor keeps these
         * initializers.
         */
        private int storyCount = 0;
        private int commentedStoryCount = 0;

        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            } else if (object instanceof NewCounts) {
                NewCounts other = (NewCounts) object;
                return other.commentedStoryCount == this.commentedStoryCount && other.storyCount == this.storyCount;
            } else {
                return false;
            }
        }

        public int getCommentedStoryCount() {
            return commentedStoryCount;
        }

        public int getStoryCount() {
            return storyCount;
        }

        @Override
        public int hashCode() {
            // Shifts the commented count above the low eight bits; 1 commented and 2 stories give
            // 256 | 2 = 258. Equal objects share both counts, so their hashes always match.
            return commentedStoryCount << 8 | storyCount;
        }

        private NewCounts() {

        }

        public NewCounts(int newStoryCount, int newCommentedStoryCount) {
            storyCount = newStoryCount;
            commentedStoryCount = newCommentedStoryCount;
        }
    }

    public static FeedNewCounts empty() {
        FeedNewCounts newCounts = new FeedNewCounts();
        newCounts.featuredNewCounts = new NewCounts(0, 0);
        newCounts.feedNewCounts = new NewCounts(0, 0);
        newCounts.messagesNewCounts = new NewCounts(0, 0);
        return newCounts;
    }

    @SerializedName("featured")
    private NewCounts featuredNewCounts;

    @SerializedName("feed")
    private NewCounts feedNewCounts;

    @SerializedName("messages")
    private NewCounts messagesNewCounts;

    private FeedNewCounts() {
    }

    public NewCounts getFeaturedNewCounts() {
        return featuredNewCounts;
    }

    public NewCounts getFeedNewCounts() {
        return feedNewCounts;
    }

    public NewCounts getMessagesNewCounts() {
        return messagesNewCounts;
    }

    /**
     * Returns only the plain story count. An unknown tab name, or a tab missing from the JSON,
     * yields 0.
     */
    public int getNewness(final String feedType) {
        int newness = 0;
        NewCounts counts = null;
        switch (feedType) {
        case "messages":
            counts = messagesNewCounts;
            break;
        case "featured":
            counts = featuredNewCounts;
            break;
        case "feed":
            counts = feedNewCounts;
            break;
        }
        if (counts != null) {
            newness = counts.getStoryCount();
        }
        return newness;
    }

    /**
     * Uses -1 for a tab missing from the JSON, where getNewness would report 0.
     */
    @Override
    public String toString() {
        String ret = "";
        ret += "featured : " + (featuredNewCounts == null ? -1 : featuredNewCounts.getStoryCount());
        ret += ", ";
        ret += "feed : " + (feedNewCounts == null ? -1 : feedNewCounts.getStoryCount());
        ret += ", ";
        ret += "messages : " + (messagesNewCounts == null ? -1 : messagesNewCounts.getStoryCount());
        ret += ", ";
        return ret;
    }
}
