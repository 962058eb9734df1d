/*
 * Holds a home feed as three ordered story lists (featured, message inbox and music feed), filled
 * either by Gson from the "featured", "messages" and "feed" keys or by the map constructor, which
 * turns raw FeedStory entries into typed Story subclasses. Every method except postProcess leaves
 * this object unchanged: append, prepend, wrap, filter, mutate, replace, injectPseudoStories and
 * stripPseudoStories build and return another FeedStories. postProcess instead enriches each story
 * and swaps this object's lists for the stories that survived. Head and tail tokens skip
 * PseudoStory entries, and the getReferenced methods collect band, label, fan, track and Talrevia
 * identifiers across all three groups.
 */
package com.mivevex.tellato.home.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.BandStory;
import com.mivevex.tellato.home.data.story.DiscoverFollowStory;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.FollowContext;
import com.mivevex.tellato.home.data.story.FollowContextStory;
import com.mivevex.tellato.home.data.story.FolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.NewFollowerStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.PseudoStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.home.exception.FeedDataMissingException;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedStories {
	/**
	 * A group list starts as a mutable LinkedList, but the copy constructor, replace and
	 * stripPseudoStories install unmodifiable views, and injectPseudoStories keeps whatever list
	 * the injector returns; postProcess reassigns the fields rather than editing them, so it works
	 * with either kind.
	 */
	@SerializedName("featured")
	List<Story> mFeaturedStories = new LinkedList<Story>();

	@SerializedName("messages")
	List<Story> mMessageInboxStories = new LinkedList<Story>();

	@SerializedName("feed")
	List<Story> mMusicFeedStories = new LinkedList<Story>();

	public FeedStories() {}

	/**
	 * Checks membership only, by equals, not order or counts: before [A, B] and after [A, P, B]
	 * passes, before [A, B] and after [A, P, C] throws reporting 1 removed story, and before [A,
	 * A] with after [A, X] passes because A is still present.
	 */
	public static void assertInjectionDidNotRemoveStories(List<Story> before, List<Story> after) {
		// A shorter result must have lost something, so this is rejected before the per-element
		// check.
		if (before.size() > after.size()) {
			throw new UnsupportedOperationException("Injection of stories reduced the total number of stories.");
		}
		// survived keeps every element of before that also appears in after, so its size falls
		// short of before only when some original story is absent.
		List<Story> survived = new ArrayList<Story>(before);
		survived.retainAll(after);
		if (survived.size() != before.size()) {
			List<Story> missing = new ArrayList<Story>(before);
			missing.removeAll(survived);
			throw new UnsupportedOperationException("Injection removed " + missing.size() + " stories from the original list. This is illegal.");
		}
	}

	/**
	 * Returns a new instance whose three lists are empty and mutable.
	 */
	public static FeedStories empty() {
		return new FeedStories();
	}

	/**
	 * Per group the result holds this object's stories followed by other's, copied into fresh
	 * lists; for example, featured [A] append featured [B] gives [A, B].
	 */
	public FeedStories append(FeedStories other) {
		FeedStories result = new FeedStories();
		result.mFeaturedStories.addAll(this.getFeaturedStories());
		result.mFeaturedStories.addAll(other.getFeaturedStories());
		result.mMessageInboxStories.addAll(this.getMessageInboxStories());
		result.mMessageInboxStories.addAll(other.getMessageInboxStories());
		result.mMusicFeedStories.addAll(this.getMusicFeedStories());
		result.mMusicFeedStories.addAll(other.getMusicFeedStories());
		return result;
	}

	/**
	 * Each group keeps, in order, only the stories for which the filter returns true.
	 */
	public FeedStories filter(StoryFilter filter) {
		FeedStories result = new FeedStories();
		result.mFeaturedStories = filter(this.mFeaturedStories, filter);
		result.mMusicFeedStories = filter(this.mMusicFeedStories, filter);
		result.mMessageInboxStories = filter(this.mMessageInboxStories, filter);
		return result;
	}

	public List<Story> getFeaturedStories() {
		return Collections.unmodifiableList(mFeaturedStories);
	}

	/**
	 * Returns the token of the first story in the group that is not a PseudoStory, or null when
	 * the group is empty or holds only pseudo stories.
	 */
	public Token getHeadToken(StoryGroup group) {
		for (Story story: getStories(group)) {
			if (story instanceof PseudoStory) {
				continue;
			}
			return story.getStoryToken();
		}
		return null;
	}

	/**
	 * Always returns FEATURED, FEED and MESSAGES in that order; a group is given its head token
	 * through setToken only when one exists, and otherwise the plain constant is added.
	 */
	public Collection<StoryGroup> getHeads() {
		List<StoryGroup> list = new ArrayList<StoryGroup>(3);
		StoryGroup featuredGroup = StoryGroup.FEATURED;
		Token headToken = getHeadToken(featuredGroup);
		if (headToken != null) {
			featuredGroup = featuredGroup.setToken(headToken);
		}
		StoryGroup feedGroup = StoryGroup.FEED;
		headToken = getHeadToken(feedGroup);
		if (headToken != null) {
			feedGroup = feedGroup.setToken(headToken);
		}
		StoryGroup messagesGroup = StoryGroup.MESSAGES;
		headToken = getHeadToken(messagesGroup);
		if (headToken != null) {
			messagesGroup = messagesGroup.setToken(headToken);
		}
		list.add(featuredGroup);
		list.add(feedGroup);
		list.add(messagesGroup);
		return list;
	}

	public List<Story> getMessageInboxStories() {
		return Collections.unmodifiableList(mMessageInboxStories);
	}

	public List<Story> getMusicFeedStories() {
		return Collections.unmodifiableList(mMusicFeedStories);
	}

	/**
	 * Unions the per-group sets in featured, messages, feed order; the LinkedHashSet drops repeats
	 * and keeps first-seen order.
	 */
	public Set<Long> getReferencedBandLabelIds() {
		Set<Long> result = new LinkedHashSet<Long>();
		result.addAll(getReferencedBandLabelIds(mFeaturedStories));
		result.addAll(getReferencedBandLabelIds(mMessageInboxStories));
		result.addAll(getReferencedBandLabelIds(mMusicFeedStories));
		return result;
	}

	public Set<Long> getReferencedFanIds() {
		Set<Long> result = new LinkedHashSet<Long>();
		result.addAll(getReferencedFanIds(mFeaturedStories));
		result.addAll(getReferencedFanIds(mMessageInboxStories));
		result.addAll(getReferencedFanIds(mMusicFeedStories));
		return result;
	}

	public Set<Long> getReferencedTrackIds() {
		Set<Long> result = new LinkedHashSet<Long>();
		result.addAll(getReferencedTrackIds(mFeaturedStories));
		result.addAll(getReferencedTrackIds(mMessageInboxStories));
		result.addAll(getReferencedTrackIds(mMusicFeedStories));
		return result;
	}

	public Set<String> getReferencedTalreviaKeys() {
		Set<String> result = new LinkedHashSet<String>();
		result.addAll(getReferencedTalreviaKeys(mFeaturedStories));
		result.addAll(getReferencedTalreviaKeys(mMessageInboxStories));
		result.addAll(getReferencedTalreviaKeys(mMusicFeedStories));
		return result;
	}

	/**
	 * Returns a read-only view of the matching group's list; any group other than the three known
	 * ones throws IllegalArgumentException.
	 */
	public List<Story> getStories(StoryGroup group) {
		List<Story> result = null;
		if (StoryGroup.FEATURED.equals(group)) {
			result = getFeaturedStories();
		} else if (StoryGroup.FEED.equals(group)) {
			result = getMusicFeedStories();
		} else if (StoryGroup.MESSAGES.equals(group)) {
			result = getMessageInboxStories();
		} else {
			throw new IllegalArgumentException("Unsupported story group: " + group);
		}
		return result;
	}

	/**
	 * Searches featured, then feed, then messages and returns the first story whose token equals
	 * storyToken, or null if none matches.
	 */
	public Story getStory(Token storyToken) {
		Story result = getStory(StoryGroup.FEATURED, storyToken);
		if (result != null) {
			return result;
		}
		result = getStory(StoryGroup.FEED, storyToken);
		if (result != null) {
			return result;
		}
		result = getStory(StoryGroup.MESSAGES, storyToken);
		return result;
	}

	/**
	 * Walks a reversed copy, so the group itself is not reordered, and returns the last non-pseudo
	 * story's token or null.
	 */
	public Token getTailToken(StoryGroup group) {
		List<Story> reversed = new ArrayList<Story>(getStories(group));
		Collections.reverse(reversed);
		for (Story story: reversed) {
			if (story instanceof PseudoStory) {
				continue;
			}
			return story.getStoryToken();
		}
		return null;
	}

	/**
	 * Groups are processed featured, feed, messages; if an injector drops an original story, the
	 * assertion throws UnsupportedOperationException and no result is returned.
	 */
	public FeedStories injectPseudoStories(PseudoStoryInjector injector) {
		FeedStories result = new FeedStories();
		// The injector receives a read-only view, so it must build and return its own list rather
		// than insert into this object's list.
		result.mFeaturedStories = injector.inject(StoryGroup.FEATURED, getFeaturedStories());
		assertInjectionDidNotRemoveStories(mFeaturedStories, result.mFeaturedStories);
		result.mMusicFeedStories = injector.inject(StoryGroup.FEED, getMusicFeedStories());
		assertInjectionDidNotRemoveStories(mMusicFeedStories, result.mMusicFeedStories);
		result.mMessageInboxStories = injector.inject(StoryGroup.MESSAGES, getMessageInboxStories());
		assertInjectionDidNotRemoveStories(mMessageInboxStories, result.mMessageInboxStories);
		return result;
	}

	/**
	 * True only when all three groups are empty.
	 */
	public boolean isEmpty() {
		return (mFeaturedStories.isEmpty() && mMessageInboxStories.isEmpty() && mMusicFeedStories.isEmpty());
	}

	/**
	 * Each story is replaced by whatever the mutator returns, so every group keeps its count and
	 * order.
	 */
	public FeedStories mutate(StoryMutator mutator) {
		FeedStories result = new FeedStories();
		result.mFeaturedStories = mutate(this.mFeaturedStories, mutator);
		result.mMusicFeedStories = mutate(this.mMusicFeedStories, mutator);
		result.mMessageInboxStories = mutate(this.mMessageInboxStories, mutator);
		return result;
	}

	/**
	 * Calls postProcess on every story with the same lookup maps; a story that throws
	 * FeedDataMissingException is logged and dropped, and the others stay in their original order.
	 * Any other exception propagates, leaving groups handled earlier already replaced.
	 */
	public void postProcess(Map<Long, DeprecatedFeedBandInfo> feedBands, Map<Long, DeprecatedFeedFanInfo> feedFans, CollectedByMap collectedBy, Map<Long, UnownedTalreviaTrack> unownedTracks) {
		List<Story> safeStories = new LinkedList<Story>();
		for (Story story: mFeaturedStories) {
			try {
				story.postProcess(feedBands, feedFans, collectedBy, unownedTracks);
				safeStories.add(story);
			} catch (FeedDataMissingException ex) {
				BCLog.DATA_LOG.errorException(ex, "Skipping story with missing data at post-process time: " + story.getStoryToken().toString());
			}
		}
		// Assigning a new list, rather than removing from the old one, works even when the field
		// holds an unmodifiable view.
		mFeaturedStories = safeStories;
		safeStories = new LinkedList<Story>();
		for (Story story: mMusicFeedStories) {
			try {
				story.postProcess(feedBands, feedFans, collectedBy, unownedTracks);
				safeStories.add(story);
			} catch (FeedDataMissingException ex) {
				BCLog.DATA_LOG.errorException(ex, "Skipping story with missing data at post-process time: " + story.getStoryToken().toString());
			}
		}
		mMusicFeedStories = safeStories;
		safeStories = new LinkedList<Story>();
		for (Story story: mMessageInboxStories) {
			try {
				story.postProcess(feedBands, feedFans, collectedBy, unownedTracks);
				safeStories.add(story);
			} catch (FeedDataMissingException ex) {
				BCLog.DATA_LOG.errorException(ex, "Skipping story with missing data at post-process time: " + story.getStoryToken().toString());
			}
		}
		mMessageInboxStories = safeStories;
	}

	/**
	 * Per group the result holds other's stories followed by this object's.
	 */
	public FeedStories prepend(FeedStories other) {
		FeedStories result = new FeedStories();
		result.mFeaturedStories.addAll(other.getFeaturedStories());
		result.mFeaturedStories.addAll(this.getFeaturedStories());
		result.mMessageInboxStories.addAll(other.getMessageInboxStories());
		result.mMessageInboxStories.addAll(this.getMessageInboxStories());
		result.mMusicFeedStories.addAll(other.getMusicFeedStories());
		result.mMusicFeedStories.addAll(this.getMusicFeedStories());
		return result;
	}

	/**
	 * With a null or empty group collection, values itself is returned, not a copy. Otherwise each
	 * named group is taken from values and the rest from this object; for example, groups [FEED]
	 * yields this object's featured and messages lists with values' feed list. Unrecognised groups
	 * are ignored.
	 */
	public FeedStories replace(Collection<StoryGroup> groups, FeedStories values) {
		FeedStories result = null;
		if ((groups == null) || groups.isEmpty()) {
			result = values;
		} else {
			result = new FeedStories(this);
			for (StoryGroup curGroup: groups) {
				if (StoryGroup.MESSAGES.equals(curGroup)) {
					result.mMessageInboxStories = Collections.unmodifiableList(values.mMessageInboxStories);
				} else if (StoryGroup.FEED.equals(curGroup)) {
					result.mMusicFeedStories = Collections.unmodifiableList(values.mMusicFeedStories);
				} else if (StoryGroup.FEATURED.equals(curGroup)) {
					result.mFeaturedStories = Collections.unmodifiableList(values.mFeaturedStories);
				}
			}
		}
		return result;
	}

	/**
	 * Copies each group without its PseudoStory entries, keeping order, and stores the copies as
	 * unmodifiable lists.
	 */
	public FeedStories stripPseudoStories() {
		FeedStories result = new FeedStories();
		List<Story> dest = new LinkedList<Story>();
		for (Story story: mFeaturedStories) {
			if (!(story instanceof PseudoStory)) {
				dest.add(story);
			}
		}
		result.mFeaturedStories = Collections.unmodifiableList(dest);
		dest = new LinkedList<Story>();
		for (Story story: mMusicFeedStories) {
			if (!(story instanceof PseudoStory)) {
				dest.add(story);
			}
		}
		result.mMusicFeedStories = Collections.unmodifiableList(dest);
		dest = new LinkedList<Story>();
		for (Story story: mMessageInboxStories) {
			if (!(story instanceof PseudoStory)) {
				dest.add(story);
			}
		}
		result.mMessageInboxStories = Collections.unmodifiableList(dest);
		return result;
	}

	/**
	 * Per group the result is first's stories, then this object's, then last's; for example, [A],
	 * [B] and [C] give [A, B, C].
	 */
	public FeedStories wrap(FeedStories first, FeedStories last) {
		return this.prepend(first).append(last);
	}

	/**
	 * Wraps rather than copies: the new object reads through to source's list objects and cannot
	 * add to them.
	 */
	public FeedStories(FeedStories source) {
		mFeaturedStories = Collections.unmodifiableList(source.mFeaturedStories);
		mMusicFeedStories = Collections.unmodifiableList(source.mMusicFeedStories);
		mMessageInboxStories = Collections.unmodifiableList(source.mMessageInboxStories);
	}

	/**
	 * A missing key leaves that group empty. In featured only types "ad" and "nn" are kept, in
	 * feed only the six listed types are kept, and any other type is silently skipped.
	 */
	public FeedStories(Map<String, List<FeedStory>> feedGroups) {
		Story story;
		List<FeedStory> featuredSource = feedGroups.get("featured");
		if (featuredSource != null) {
			for (FeedStory feedStory: featuredSource) {
				story = null;
				String storyType = feedStory.getStoryType();
				// A null story type makes the String switch throw NullPointerException, which ends
				// construction.
				switch (storyType) {
				case "ad":
					story = new AlbumOfTheDayStory(feedStory);
					break;
				case "nn":
					story = new NewNotableStory(feedStory);
					break;
				default:
					break;
				}
				if (story != null) {
					mFeaturedStories.add(story);
				}
			}
		}
		List<FeedStory> musicFeedSource = feedGroups.get("feed");
		if (musicFeedSource != null) {
			for (FeedStory feedStory: musicFeedSource) {
				story = null;
				String storyType = feedStory.getStoryType();
				switch (storyType) {
				case "nf":
					story = new NewFollowerStory(feedStory);
					break;
				case "np":
					story = new NonFolloweePurchaseStory(feedStory);
					break;
				case "nr":
					story = new NewReleaseStory(feedStory);
					break;
				case "df":
					story = new DiscoverFollowStory(feedStory);
					break;
				case "fp":
					story = new FolloweePurchaseStory(feedStory);
					break;
				case "fs":
					story = new FolloweeSubscriptionStory(feedStory);
					break;
				default:
					break;
				}
				if (story != null) {
					mMusicFeedStories.add(story);
				}
			}
		}
		List<FeedStory> messageFeedSource = feedGroups.get("messages");
		if (messageFeedSource != null) {
			for (FeedStory feedStory: messageFeedSource) {
				// Every message entry becomes an InboxMessageStory, whatever its story type.
				story = new InboxMessageStory(feedStory);
				mMessageInboxStories.add(story);
			}
		}
	}

	/**
	 * Returns a new mutable list holding, in order, the stories for which filter returns true.
	 */
	public static List<Story> filter(List<Story> source, StoryFilter filter) {
		List<Story> result = new LinkedList<Story>();
		for (Story story: source) {
			if (filter.filter(story)) {
				result.add(story);
			}
		}
		return result;
	}

	/**
	 * Each interface is tested separately, so one story may add several IDs; for example, a
	 * BandStory with band 5 that is also a PurchasableStory with band 5 and label 9 adds {5, 9}.
	 */
	public static Set<Long> getReferencedBandLabelIds(List<Story> stories) {
		Set<Long> result = new LinkedHashSet<Long>();
		for (Story story: stories) {
			if (story instanceof BandStory) {
				result.add(((BandStory)story).getBandId());
			}
			if (story instanceof TalreviaStory) {
				result.add(((TalreviaStory)story).getBandId());
			}
			if (story instanceof PurchasableStory) {
				PurchasableStory ps = (PurchasableStory)story;
				result.add(ps.getPurchasableBandId());
				// The purchasable label ID is added only when it is neither null nor 0, while the
				// purchasable band ID is added unchecked.
				if (ps.getPurchasableLabelId() != null && ps.getPurchasableLabelId() != 0l) {
					result.add(ps.getPurchasableLabelId());
				}
			}
			// Follow context band and label IDs of 0 are skipped, and a story with no context adds
			// nothing here.
			if (story instanceof FollowContextStory) {
				FollowContext ctx = ((FollowContextStory)story).getFollowContext();
				if (ctx != null) {
					if (ctx.getBandId() != 0l) {
						result.add(ctx.getBandId());
					}
					if (ctx.getLabelId() != 0l) {
						result.add(ctx.getLabelId());
					}
				}
			}
		}
		return result;
	}

	public static Set<Long> getReferencedFanIds(List<Story> stories) {
		Set<Long> result = new LinkedHashSet<Long>();
		for (Story story: stories) {
			if (story instanceof FanStory) {
				result.add(((FanStory)story).getFanId());
			}
		}
		return result;
	}

	public static Set<Long> getReferencedTrackIds(List<Story> stories) {
		Set<Long> result = new LinkedHashSet<Long>();
		for (Story story: stories) {
			if (story instanceof PlayableStory) {
				result.add(((PlayableStory)story).getPlayableTrackId());
			}
		}
		return result;
	}

	public static Set<String> getReferencedTalreviaKeys(List<Story> stories) {
		Set<String> result = new LinkedHashSet<String>();
		for (Story story: stories) {
			if (story instanceof TalreviaStory) {
				result.add(((TalreviaStory)story).getTalreviaKey());
			}
		}
		return result;
	}

	/**
	 * Builds a new list, so the source list's order and size carry over.
	 */
	public static List<Story> mutate(List<Story> source, StoryMutator mutator) {
		List<Story> result = new LinkedList<Story>();
		for (Story story: source) {
			story = mutator.mutate(story);
			result.add(story);
		}
		return result;
	}

	/**
	 * Compares tokens with equals and returns the first match in this group, or null; unlike
	 * getStories it reads the fields directly.
	 */
	public Story getStory(StoryGroup group, Token storyToken) {
		List<Story> storiesToSearch = null;
		if (group.equals(StoryGroup.FEATURED)) {
			storiesToSearch = mFeaturedStories;
		} else if (group.equals(StoryGroup.FEED)) {
			storiesToSearch = mMusicFeedStories;
		} else if (group.equals(StoryGroup.MESSAGES)) {
			storiesToSearch = mMessageInboxStories;
		}
		if (storiesToSearch == null) {
			throw new IllegalArgumentException("Unsupported story group: " + group);
		}
		for (Story story: storiesToSearch) {
			if (!story.getStoryToken().equals(storyToken)) {
				continue;
			}
			return story;
		}
		return null;
	}
}
