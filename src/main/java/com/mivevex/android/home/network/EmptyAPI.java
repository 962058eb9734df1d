/*
 * Implements HomeAPI without any network access. Every method ignores its arguments and returns a
 * promise that is already resolved: with an empty fans or feed response, or with null for the
 * mark-viewed call, so callers see no suggestions and no stories.
 */
package com.mivevex.android.home.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;

import java.util.Collection;

public class EmptyAPI implements HomeAPI {

    @Override
    public Promise<SuggestedFansResponse> getSuggestedFans() {
        Promise<SuggestedFansResponse> result = new Promise<>();
        result.resolve(SuggestedFansResponse.empty());
        return result;
    }

    @Override
    public Promise<Void> markSuggestionViewed(long fanId) {
        Promise<Void> result = new Promise<>();
        // Resolved with null, the same Void result the networked version produces once its request
        // completes.
        result.resolve(null);
        return result;

    }

    @Override
    public Promise<FeedResponse> getNuFeedHead(@Nullable Collection<StoryGroup> storyGroups) {
        // Uses the promise that resolve returns, so creating and resolving it fit in one
        // expression.
        return new Promise<FeedResponse>().resolve(FeedResponse.empty());
    }

    @Override
    public Promise<FeedResponse> getNuFeedOlder(@NonNull Collection<StoryGroup> storyGroupTails) {
        return new Promise<FeedResponse>().resolve(FeedResponse.empty());
    }

}
