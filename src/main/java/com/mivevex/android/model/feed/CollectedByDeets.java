package com.mivevex.android.model.feed;

import com.mivevex.android.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fan info, review data and featured track names for the collection stories of a feed. Data from several feed calls can be
 * combined into one object with {@link #absorb(CollectedByDeets)}.
 */
public class CollectedByDeets {

	/**
	 * Keyed by fan id.
	 */
	private final Map<Long, FanInfo> fanInfo;
	// <(char)itemType(long)itemId>::[reviewData]
	private final Map<String, ReviewData[]> reviewData;
	private final Map<String, Boolean> expandedState;
	private final Map<Long, String> trackNames;

	public CollectedByDeets() {
		fanInfo = new HashMap<>();
		reviewData = new HashMap<>();
		expandedState = new HashMap<>();
		trackNames = new HashMap<>();
	}

	public CollectedByDeets(JSONObject rawJSON) throws JSONException {
		this();
		if (rawJSON != null) {
			final JSONObject rawFanInfo = rawJSON.optJSONObject("fan_info");
			if (rawFanInfo != null) {
				// Keys must be base-10 fan ids. Any other key throws NumberFormatException, and a
				// non-object value throws JSONException.
				for (final Iterator<?> rawFanKeys = rawFanInfo.keys(); rawFanKeys.hasNext();) {
					final String key = (String) rawFanKeys.next();
					final Long fanId = Long.parseLong(key, 10);
					final JSONObject fan = rawFanInfo.getJSONObject(key);
					fanInfo.put(fanId, new FanInfo(fan));
				}
			}
			final JSONObject rawReviewData = rawJSON.optJSONObject("review_data");
			if (rawReviewData != null) {
				for (final Iterator<?> rawReviewKeys = rawReviewData.keys(); rawReviewKeys.hasNext();) {
					final String key = (String) rawReviewKeys.next();
					final JSONArray reviews = rawReviewData.getJSONArray(key);
					reviewData.put(key, ReviewData.fromJSON(reviews));
					// Every item with reviews starts collapsed.
					expandedState.put(key, false);
				}
			}
			final JSONObject rawTrackNames = rawJSON.optJSONObject("fav_track_names");
			if (rawTrackNames != null) {
				for (final Iterator<?> rawTrackKeys = rawTrackNames.keys(); rawTrackKeys.hasNext();) {
					final String key = (String) rawTrackKeys.next();
					final String trackName = rawTrackNames.optString(key);
					// Keys must be numeric track ids, or parseLong throws NumberFormatException.
					trackNames.put(Long.parseLong(key), trackName);
				}
			}
		}
	}

	/**
	 * Get the fan info for a user based on their fan ID
	 */
	public FanInfo getFanInfo(long fanId) {
		return fanInfo.containsKey(fanId) ? fanInfo.get(fanId) : null;
	}

	/**
	 * Get all the review data associated with a specified item
	 *
	 * @param talreviaType the talrevia type of the item you want review data for (album, track etc.)
	 * @param talreviaId the talreviaId (album or track id) of the item you want review data for
	 * @return an array of review data associated with the stated talrevia
	 */
	public ReviewData[] getReviewsByTalrevia(char talreviaType, long talreviaId) {
		// The leading "" forces string concatenation. Without it, char + long would add
		// numerically. E.g. 'a' and 123 give the key "a123".
		final String key = "" + talreviaType + talreviaId;
		return reviewData.containsKey(key) ? reviewData.get(key) : null;
	}

	/**
	 * Set the expanded/reviews status associated with a specified talrevia
	 */
	public void setExpanded(char talreviaType, long talreviaId, boolean isExpanded) {
		// Must build the same key as getReviewsByTalrevia and the "review_data" keys, or state
		// lookups miss.
		final String key = talreviaType + "" + talreviaId;
		if (expandedState.containsKey(key))
			expandedState.remove(key);
		expandedState.put(key, isExpanded);
	}

	/**
	 * Get the expanded status of a specified talrevia, false if none was set
	 */
	public boolean isExpanded(char talreviaType, long talreviaId) {
		final String key = talreviaType + "" + talreviaId;
		return expandedState.containsKey(key) ? expandedState.get(key) : false;
	}

	/**
	 * Absorb data from another collected by deets object.
	 *
	 * @param otherDeets the other deets object containing data you're interested in preserving
	 */
	public void absorb(CollectedByDeets otherDeets) {
		if (otherDeets != null) {
			fanInfo.putAll(otherDeets.fanInfo);
			trackNames.putAll(otherDeets.trackNames);
			// For a shared item, reviews from the other object that equal an existing one (same
			// fan and purchase date) are dropped. The merged array comes from a HashSet, so its
			// order is not kept.
			final HashMap<String, ReviewData[]> copiedOther = new HashMap<>(otherDeets.reviewData);
			for (final String key : copiedOther.keySet()) {
				if (reviewData.containsKey(key)) {
					final ReviewData[] myReviews = reviewData.get(key);
					final ReviewData[] otherReviews = copiedOther.get(key);
					final Set<ReviewData> updatedReviews = new HashSet<>();
					updatedReviews.addAll(Arrays.asList(myReviews));
					for (final ReviewData review : otherReviews) {
						boolean found = false;
						for (final ReviewData myReview : myReviews) {
							if (myReview.equals(review)) {
								found = true;
								break;
							}
						}
						if (!found) {
							updatedReviews.add(review);
						}
					}
					reviewData.remove(key);
					reviewData.put(key, updatedReviews.toArray(new ReviewData[updatedReviews.size()]));
				} else {
					// New items start collapsed. Items already present keep their expanded state.
					reviewData.put(key, copiedOther.get(key));
					expandedState.put(key, false);
				}
			}
		}
	}

	/**
	 * Empty the fan info and review data.
	 */
	public void empty() {
		// Track names and expanded states are kept.
		fanInfo.clear();
		reviewData.clear();
	}

	/**
	 * Get the name of the featured track for an item by featured track ID
	 */
	public String getTrackName(long featuredTrackId) {
		// Null when the id is unknown.
		return trackNames.get(featuredTrackId);
	}

	public static class FanInfo {
		public String trackpipeUrl;
		public String name;
		public String username;
		public long imageId;

		public FanInfo(JSONObject rawFanInfo) {
			trackpipeUrl = rawFanInfo.optString("trackpipe_url");
			name = rawFanInfo.optString("name");
			username = rawFanInfo.optString("username");
			imageId = rawFanInfo.optLong("image_id");
		}
	}

	/**
	 * Encapsulate all of the review data
	 */
	public static class ReviewData implements Comparable {

		public long purchaseDate;
		public long fanId;
		public String why;
		public Long featuredTrackId;

		public ReviewData(JSONObject rawData) {
			purchaseDate = Utils.parseJSONDate(rawData.optString("purchase_date"));
			fanId = rawData.optLong("fan_id");
			why = rawData.optString("why");
			// Android's optString turns a JSON null into the text "null", so it is mapped back to
			// null here.
			why = why.equals("null")? null : why;
			// optLong gives 0 when the id is absent, so this is never null.
			featuredTrackId = rawData.optLong("featured_track_id");
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof ReviewData) {
				ReviewData other = (ReviewData) o;
				// Reviews match on fan and purchase date only. why and featured track are ignored.
				result = other.fanId == fanId && other.purchaseDate == purchaseDate;
			}
			return result;
		}

		public static ReviewData[] fromJSON(JSONArray rawData) throws JSONException {
			final ReviewData[] result = new ReviewData[rawData.length()];
			for (int i = 0; i < rawData.length(); i++) {
				result[i] = new ReviewData(rawData.getJSONObject(i));
			}
			return result;
		}

		@Override
		public int compareTo(Object another) {
			int diff = 0;
			if (another instanceof ReviewData) {
				ReviewData other = (ReviewData) another;
				// Newer purchase dates sort first. Anything that is not a ReviewData compares as
				// equal.
				diff = (int)(other.purchaseDate - purchaseDate);
			}
			return diff;
		}
	}
}
