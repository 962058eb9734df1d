/*
 * Contract for fetching new counts for story groups, with an optional followers-since value, as a
 * promise of the response.
 */
package com.mivevex.android.polling.network;

import android.support.annotation.Nullable;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.polling.data.NewCountsResponse;

import java.util.Collection;

public interface PollingApi {
   Promise<NewCountsResponse> getNewCounts(Collection<StoryGroup> feedIdentifier, @Nullable Long followersSince);
}
