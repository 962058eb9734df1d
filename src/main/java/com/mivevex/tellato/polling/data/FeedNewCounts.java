/*
 * Keeps new-story and commented-story counts per StoryGroup in a private map. Lookups return zero
 * for absent groups, and the total adds story counts over every group. setCounts returns a
 * modified copy and leaves the receiver unchanged, while clearNewCounts removes a group in place.
 * empty seeds FEATURED, FEED and MESSAGES with zero counts.
 */
package com.mivevex.tellato.polling.data;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.HashMap;
import java.util.Map;

public class FeedNewCounts {

	/**
	 * Pair of counts compared by value; equals and hashCode both use the two fields.
	 */
	public static class Counts {
		private int mStoryCount;
		private int mCommentedStoryCount;

		public Counts() {
		}

		public Counts(int storyCount, int commentedStoryCount) {
			mStoryCount = storyCount;
			mCommentedStoryCount = commentedStoryCount;
		}

		public int getCommentedStoryCount() {
			return mCommentedStoryCount;
		}

		public int getStoryCount() {
			return mStoryCount;
		}

		@Override
		public boolean equals(Object _that) {
			if (_that == null || !(_that instanceof Counts)) {
				return false;
			}

			final Counts that = (Counts)_that;

			return that.mCommentedStoryCount == this.mCommentedStoryCount &&
					that.mStoryCount == this.mStoryCount;
		}

		@Override
		public int hashCode() {
			// Shifts the commented count left eight bits and ORs in the story count, so a story
			// count of 2 with a commented count of 1 gives 256 | 2 = 258.
			return (mCommentedStoryCount << 8) | (mStoryCount);
		}
	}

	private final Map<StoryGroup, Counts> mCounts;

	public FeedNewCounts() {
		mCounts = new HashMap<>();
	}

	/**
	 * Copies the base map into a new HashMap, so later puts on either instance do not affect the
	 * other; the Counts objects themselves are shared.
	 */
	public FeedNewCounts(FeedNewCounts base) {
		this(base.mCounts);
	}

	public FeedNewCounts(Map<StoryGroup, Counts> counts) {
		mCounts = new HashMap<>(counts.size());
		mCounts.putAll(counts);
	}

	/**
	 * Absent groups give 0; whether a group is present depends on StoryGroup's equals and
	 * hashCode.
	 */
	public int getNewItemCount(StoryGroup group) {
		int result = 0;
		if (mCounts.containsKey(group)) {
			result = mCounts.get(group).getStoryCount();
		}
		return result;
	}

	public int getNewCommentedStoryCount(StoryGroup group) {
		int result = 0;
		if (mCounts.containsKey(group)) {
			result = mCounts.get(group).getCommentedStoryCount();
		}
		return result;
	}

	/**
	 * Adds only story counts and leaves commented counts out, so FEED at 3 and FEATURED at 2 give
	 * 5.
	 */
	public int getTotalNewStoryCount() {
		int total = 0;
		for (Counts counts : mCounts.values()) {
			total += counts.getStoryCount();
		}
		return total;
	}

	/**
	 * Unlike setCounts, this changes this instance, and the group then reads as zero.
	 */
	public void clearNewCounts(StoryGroup group) {
		mCounts.remove(group);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(100);
		sb.append("{ ");
		boolean first = true;
		for (final StoryGroup generator : mCounts.keySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(generator);
			sb.append("(");
			sb.append(mCounts.get(generator).getStoryCount());
			sb.append(",");
			sb.append(mCounts.get(generator).getCommentedStoryCount());
			sb.append(")");
			first = false;
		}
		sb.append(" }");
		return sb.toString();
	}


	/**
	 * Equal when both maps have the same size and every key of this map is present in the other
	 * with an equal Counts.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof FeedNewCounts)) {
			return false;
		}

		final FeedNewCounts that = (FeedNewCounts)o;
		if (this.mCounts.size() != that.mCounts.size()) {
			return false;
		}
		for (final Map.Entry<StoryGroup, Counts> entry : this.mCounts.entrySet()) {
			final StoryGroup key = entry.getKey();
			if (!that.mCounts.containsKey(key)) {
				return false;
			}
			final Counts thisValue = entry.getValue();
			final Counts thatValue = that.mCounts.get(key);
			if (!thisValue.equals(thatValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copy-on-write: returns a new instance with the group added or replaced.
	 */
	public FeedNewCounts setCounts(StoryGroup group, Counts counts) {
		final FeedNewCounts newCounts = new FeedNewCounts(this);
		newCounts.mCounts.put(group, counts);
		return newCounts;
	}

	/**
	 * Each chained setCounts call produces a fresh copy, and the last one is returned.
	 */
	static public FeedNewCounts empty() {
		return new FeedNewCounts()
				.setCounts(StoryGroup.FEATURED, new Counts(0,0))
				.setCounts(StoryGroup.FEED, new Counts(0, 0))
				.setCounts(StoryGroup.MESSAGES, new Counts(0, 0));
	}
}
