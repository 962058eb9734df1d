/*
 * Builds signed GET requests for the home feed and for suggested fans, and returns them without
 * sending them. Each endpoint name gets a "_logged_out" suffix when no user is logged in. A static
 * initializer registers a story type adapter factory with the shared Gson setup, so feed responses
 * can deserialize the listed story subclasses. A synchronized flag keeps that registration to one
 * per class load.
 */
package com.mivevex.tellato.home;

import android.support.annotation.NonNull;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.DiscoverFollowStory;
import com.mivevex.tellato.home.data.story.FolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.NewFollowerStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.StoryTypeAdapterFactory;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.util.BCGson;

import auth.FanRequestSigner;

import java.util.Collection;
import java.util.Collections;

public final class HomeApiModule extends BaseFanApiModule {
	public static final int VERSION = 21;

	/**
	 * Read and written only inside the synchronized registerAdapterFactory, so the check and the
	 * set cannot interleave between threads.
	 */
	private static boolean sAdapterFactoryRegistered;

	static {
		// Runs on class initialization, so the factory is in place before any request built here
		// can parse a FeedResponse.
		registerAdapterFactory();
	}

	/**
	 * Public so callers can force registration early; later calls find the flag set and do
	 * nothing.
	 */
	public static synchronized void registerAdapterFactory() {
		if (!sAdapterFactoryRegistered) {
			BCGson.registerTypeAdapterFactory(
					new StoryTypeAdapterFactory()
							.registerStoryClass(AlbumOfTheDayStory.class)
							.registerStoryClass(DiscoverFollowStory.class)
							.registerStoryClass(FolloweePurchaseStory.class)
							.registerStoryClass(NonFolloweePurchaseStory.class)
							.registerStoryClass(FolloweeSubscriptionStory.class)
							.registerStoryClass(InboxMessageStory.class)
							.registerStoryClass(NewFollowerStory.class)
							.registerStoryClass(NewNotableStory.class)
							.registerStoryClass(NewReleaseStory.class));
			sAdapterFactoryRegistered = true;
		}
	}

	private static final String PARAM_STORY_GROUPS = "story_groups";

	public HomeApiModule(@NonNull API parent, @NonNull String apiUrl) {
		super(parent, apiUrl);
	}

	@NonNull
	public GsonRequest<FeedResponse> getFeedHead() {
		// An empty list makes the overload below skip the story_groups parameter entirely.
		return getFeedHead(Collections.<StoryGroup>emptyList());
	}

	@NonNull
	public GsonRequest<FeedResponse> getFeedHead(@NonNull Collection<StoryGroup> groups) {
		FanRequestSigner config = FanRequestSigner.getInstance();
		// The endpoint is "feed_head" for a logged-in user and "feed_head_logged_out" otherwise.
		GsonRequest<FeedResponse> req = makeGSONRequest(
				"feed_head" + (Login.getInstance().isLoggedIn() ? "" : "_logged_out"),
				FeedResponse.class);
		Params params = req.useGetParams();
		config.sign(params);
		// story_groups is added after signing, and only when at least one group is given.
		if (!groups.isEmpty())
			params.put(PARAM_STORY_GROUPS, StoryGroup.toString(groups));
		return req;
	}

	@NonNull
	public GsonRequest<FeedResponse> getFeedOlder(@NonNull Collection<StoryGroup> groups) {
		FanRequestSigner config = FanRequestSigner.getInstance();
		GsonRequest<FeedResponse> req = makeGSONRequest(
				"feed_older" + (Login.getInstance().isLoggedIn() ? "" : "_logged_out"),
				FeedResponse.class);
		Params params = req.useGetParams();
		config.sign(params);
		// Unlike getFeedHead, story_groups is always sent here, even for an empty collection.
		params.put(PARAM_STORY_GROUPS, StoryGroup.toString(groups));
		return req;
	}

	@NonNull
	public GsonRequest<SuggestedFansResponse> getSuggestedFans() {
		FanRequestSigner config = FanRequestSigner.getInstance();
		// Signed like the feed requests but carries no extra parameters.
		GsonRequest<SuggestedFansResponse> req = makeGSONRequest(
				"suggested_fans" + (Login.getInstance().isLoggedIn() ? "" : "_logged_out"),
				SuggestedFansResponse.class);
		Params params = req.useGetParams();
		config.sign(params);
		return req;
	}

}
