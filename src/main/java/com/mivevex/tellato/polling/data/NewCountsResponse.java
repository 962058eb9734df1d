/*
 * Polling response filled by Gson, carrying social, feed and collection counts plus fan info. The
 * feed section is parsed by the custom adapter instead of by field reflection. empty() builds a
 * fallback with zeroed counts and all-false collection flags but leaves the fan info null.
 */
package com.mivevex.tellato.polling.data;

import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.GsonResponse;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class NewCountsResponse extends GsonResponse {

	@SerializedName("social")
	private SocialNewCounts mSocialNewCounts;
	/**
	 * JsonAdapter routes the feed member through FeedNewCounts$GsonTypeAdapter, whose write
	 * throws, so this field can only be deserialized.
	 */
	@JsonAdapter(FeedNewCounts$GsonTypeAdapter.class)
	@SerializedName("feed")
	private FeedNewCounts mFeedNewCounts;
	@SerializedName("collection_newness")
	private CollectionNewness mCollectionNewness;

	/**
	 * empty() leaves this null, so callers of getFanInfo on a fallback response must handle null.
	 */
	private FanInfo mFanInfo;

	private NewCountsResponse() {
	}

	public FeedNewCounts getFeedNewCounts() {
		return mFeedNewCounts;
	}

	public SocialNewCounts getSocialNewCounts() {
		return mSocialNewCounts;
	}

	public CollectionNewness getCollectionNewness() {
		return mCollectionNewness;
	}

	public FanInfo getFanInfo() {
		return mFanInfo;
	}

	public static NewCountsResponse empty() {
		NewCountsResponse response = new NewCountsResponse();
		response.mFeedNewCounts = FeedNewCounts.empty();
		response.mSocialNewCounts = SocialNewCounts.empty();
		response.mCollectionNewness = CollectionNewness.empty();
		return response;
	}
}
