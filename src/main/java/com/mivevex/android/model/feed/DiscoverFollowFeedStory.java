/*
 * Feed story of type "df" that adds a DiscoverSpec, read from the raw story's "discover_spec"
 * object, to the talrevia data handled by TalreviaFeedStory. It reports fixed analytics event
 * names and a fixed from value for viewing, band following and playing. Fan follow events and the
 * numeric story id are null, and the string id joins the type with the talrevia id.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.discover.model.DiscoverSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFollowFeedStory extends TalreviaFeedStory implements IMainPlaylistStory {

	/**
	 * Serves both as the value of getType and as the prefix of getId.
	 */
	public static final String STORY_TYPE = "df";

	private final DiscoverSpec mSpec;

	/**
	 * The story's talrevia data comes from the parent constructor. Only the discover spec is read
	 * here.
	 */
	protected DiscoverFollowFeedStory(JSONObject rawStory, FeedBand fromBand) throws JSONException {

		super(rawStory, fromBand);
		mSpec = new DiscoverSpec(rawStory.optJSONObject("discover_spec"));
	}

	public DiscoverSpec getSpec() {
		return mSpec;
	}

	public CharSequence getSpecName() {
		return mSpec.getName();
	}

	@Override
	public String getViewedEvent() {
		return "feed_df_view";
	}

	/**
	 * Only band follows are tracked for this story; both fan follow events return null.
	 */
	@Override
	public String getFollowFanEvent() {
		return null;
	}

	@Override
	public String getFollowBandEvent() {
		return "feed_df_follow";
	}

	@Override
	public String getUnfollowFanEvent() {
		return null;
	}

	@Override
	public String getUnfollowBandEvent() {
		return "feed_unfollow_band";
	}

	@Override
	public String getPlayEvent() {
		return "feed_df_play";
	}

	@Override
	public String getFromValue() {
		return "aafeeddf";
	}

	/**
	 * There is no numeric story id; getId builds a string id instead.
	 */
	@Override
	public Long getStoryId() {
		return null;
	}

	@Override
	public String getType() {
		return STORY_TYPE;
	}

	@Override
	public String getId() {
		// Story type plus talrevia id, e.g. talrevia 123 gives "df123".
		return STORY_TYPE + talreviaId;
	}

}
