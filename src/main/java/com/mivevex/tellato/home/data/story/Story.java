/*
 * Defines the contract each feed story implements: a two-letter type code, a token, a date, seen
 * state, a referrer source, and a postProcess step that resolves band, fan, collection and track
 * data from shared maps. The nested Comparator orders stories by token and puts nulls last.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface Story {

    String TYPE_UNKNOWN = "__";
    String TYPE_ALBUM_OF_THE_DAY = "ad";
    String TYPE_BLOG_UNIT = "bu";
    String TYPE_DISCOVER_FOLLOW = "df";
    String TYPE_FOLLOWEE_PURCHASE = "fp";
    String TYPE_FOLLOWEE_SUBSCRIPTION = "fs";
    String TYPE_INBOX_MESSAGE = "im";
    String TYPE_NEW_NOTABLE = "nn";
    String TYPE_NEW_RELEASE = "nr";
    String TYPE_NEW_FOLLOWER = "nf";
    String TYPE_NONFOLLOWEE_PURCHASE = "np";
    String TYPE_PSEUDO = "??";
    String TYPE_SUBSCRIPTION_MESSAGE = "sm";
    String TYPE_SUBSCRIPTION_THANKS = "st";
    String TYPE_SUGGESTED_FAN = "sf";

    /**
     * Source retention means the compiler discards this annotation, so it cannot be read at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {}

    String getFromValue();

    long getStoryDateMillis();
    Token getStoryToken();
    String getStoryType();

    boolean hasAckWhenSeenFlag();

    boolean hasBeenSeen();
    void markAsSeen();

    void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap,
                     Map<Long, DeprecatedFeedFanInfo> fanInfoMap,
                     CollectedByMap collectedByMap,
                     Map<Long, UnownedTalreviaTrack> unownedTrackMap);

    class Comparator implements java.util.Comparator<Story> {
        @Override
        public int compare(Story lhs, Story rhs) {
            // Nulls sort last
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            }

            // When the left token is a FeedToken, that token's own compareTo decides the order
            // against the right token.
            if (lhs.getStoryToken() instanceof FeedToken) {
                return ((FeedToken) lhs.getStoryToken()).compareTo(rhs.getStoryToken());
            }
            // Otherwise the string forms are compared lexicographically, so "a10" sorts before
            // "a9".
            return lhs.getStoryToken().toString().compareTo(rhs.getStoryToken().toString());
        }
    }
}
