/*
 * Declares the home feed's calls, each returning a Promise: fetching suggested fans, reporting a
 * suggestion as viewed by fan id, and loading the newest or older feed stories for a set of story
 * groups.
 */
package com.mivevex.android.home.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;

import java.util.Collection;

public interface HomeAPI {

    Promise<SuggestedFansResponse> getSuggestedFans();
    Promise<Void> markSuggestionViewed(long fanId);

    Promise<FeedResponse> getNuFeedHead(@Nullable Collection<StoryGroup> groups);
    Promise<FeedResponse> getNuFeedOlder(@NonNull Collection<StoryGroup> groups);
}
