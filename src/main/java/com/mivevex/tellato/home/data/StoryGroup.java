/*
 * Models a named story group, with three predefined names, featured, feed and messages, each
 * optionally paired with a token, and converts between those names and FeedController feed tabs.
 * Identity rests on the name alone: equals, hashCode, compareTo, contentsEqual, isInCategory and
 * getHashkey all ignore the token, while toString appends it. Instances are immutable, and
 * setToken returns a new group instead of changing this one. The static helpers compare, key and
 * print whole collections of groups.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.tellato.feed.FeedController;
import com.mivevex.shared.data.Token;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Represents a category of stories
 */
public class StoryGroup implements Comparable<StoryGroup> {

    /*
     * Story Group type
     */

    public static final String TYPE_FEATURED = "featured";
    public static final String TYPE_FEED = "feed";
    public static final String TYPE_MESSAGES = "messages";

    /**
     * Kept only in source and declares no elements, so it leaves nothing in compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /*
     * Default instances
     */

    public static final StoryGroup FEATURED = new StoryGroup(TYPE_FEATURED, null);
    /**
     * The shared defaults carry a null token, so their toString output is just the name.
     */
    public static final StoryGroup FEED = new StoryGroup(TYPE_FEED, null);
    public static final StoryGroup MESSAGES = new StoryGroup(TYPE_MESSAGES, null);

    /*
     * Fields
     */

    private final String mName;
    /**
     * May be null; equality, hashing and ordering never look at it.
     */
    private final Token mToken;

    /*
     * Instantiation
     */

    public StoryGroup(StoryGroup source) {
        // Copies the name and the token reference, so the source must be non-null.
        this(source.getName(), source.getToken());
    }

    public StoryGroup(String name, Token token) {
        super();
        mName = name;
        mToken = token;
    }

    /*
     * StoryGroup
     */

    public static boolean contentsEqual(Collection<StoryGroup> categories1, Collection<StoryGroup> categories2) {
        // Ensure same size
        if (categories1.size() != categories2.size()) {
            return false;
        }

        // Ensure each value has a matching value
        for (StoryGroup category1 : categories1) {
            // Each group in the first collection needs a name match somewhere in the second. Sizes
            // are checked but counts per name are not, so [feed, feed, messages] and [feed,
            // messages, messages] compare equal.
            boolean found = false;
            for (StoryGroup category2 : categories2) {
                if (category2.equalsAllButTime(category1)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    private boolean equalsAllButTime(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof StoryGroup)) {
            return false;
        }

        StoryGroup other = (StoryGroup) o;
        // Only names are compared, case-sensitively, so two groups that differ only in token are
        // equal.
        return other.mName.equals(mName);
    }

    public static StoryGroup fromFeedTab(FeedController.FeedTab feedTab) {
        switch (feedTab) {
            case FEATURED:
                return FEATURED;
            case MUSIC_FEED:
                // MUSIC_FEED maps to the feed group, and toFeedTab does the reverse.
                return FEED;
            case MESSAGES:
                return MESSAGES;
            default:
                throw new IllegalStateException("Failed to convert feed-tab to story-group, "
                        + "unknown feed tab: " + feedTab);
        }
    }

    public static String getHashkey(Collection<StoryGroup> categories) {
        // Sort list
        // This will ensure that groups that have the same categories have matching hashkeys
        List<StoryGroup> categoryList = new ArrayList<StoryGroup>(categories.size());
        categoryList.addAll(categories);
        // Sorts by name through compareTo, so input order does not change the key.
        Collections.sort(categoryList);

        // Build hashkey
        StringBuilder hashkey = new StringBuilder();
        for (StoryGroup category : categoryList) {
            // Names are joined with no separator and tokens are dropped. For example, {messages,
            // feed} sorts to feed, messages and yields feedmessages.
            hashkey.append(category.toStringSansToken());
        }
        return hashkey.toString();
    }

    public static String toString(Collection<? extends StoryGroup> categories) {
        if (categories == null) {
            // A null collection gives an empty string instead of throwing.
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (StoryGroup category : categories) {
            if (!first) {
                builder.append(",");
            }
            // Uses each element's toString, so tokens appear. For example, FEATURED and FEED give
            // featured,feed.
            builder.append(category.toString());
            first = false;
        }
        return builder.toString();
    }

    public boolean canContainFanSuggestions() {
        // Matches feed without regard to case, unlike equals, which is case-sensitive.
        return TYPE_FEED.equalsIgnoreCase(mName);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StoryGroup) {
            return equalsAllButTime(o);
        }
        return false;
    }

    public String getName() {
        return mName;
    }

    public Token getToken() {
        return mToken;
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which keeps it consistent with equals.
        return toStringSansToken().hashCode();
    }

    public boolean isInCategory(Collection<StoryGroup> categories) {
        for (StoryGroup category : categories) {
            // Uses the same name-only match as equals.
            if (category.getName().equals(getName())) {
                return true;
            }
        }
        return false;
    }

    public StoryGroup setToken(Token token) {
        // Returns a new group with the same name, and this instance is unchanged.
        return new StoryGroup(mName, token);
    }

    public FeedController.FeedTab toFeedTab() {
        // Any name outside the three constants throws, and switching on a null name throws
        // NullPointerException.
        switch (mName) {
            case TYPE_FEATURED:
                return FeedController.FeedTab.FEATURED;
            case TYPE_FEED:
                return FeedController.FeedTab.MUSIC_FEED;
            case TYPE_MESSAGES:
                return FeedController.FeedTab.MESSAGES;
            default:
                throw new IllegalStateException("Failed to convert story-group to feed-tab, "
                        + "unknown story group name: " + mName);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(toStringSansToken());
        if (mToken != null) {
            builder.append(":");
            builder.append(mToken);
        }
        return builder.toString();
    }

    public String toStringSansToken() {
        StringBuilder builder = new StringBuilder(mName);
        return builder.toString();
    }

    @Override
    public int compareTo(StoryGroup o) {
        // Natural order is by name, consistent with equals.
        return mName.compareTo(o.getName());
    }
}
