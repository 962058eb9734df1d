/*
 * Interleaves cards of unviewed suggested fans into the story list for the FEED group when a
 * response is present; any other call returns the list unchanged. Each injection rebuilds a cursor
 * over the unviewed fans and then consumes it while walking the stories, so one call never repeats
 * a fan. Short feeds also get a final card with the leftover fans.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.SuggestedFansStory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SuggestedFansInjector implements PseudoStoryInjector {
	private final SuggestedFansResponse mSuggestedFansResponse;

	/**
	 * Shared by both chunk methods and reset by rewindUnseenFans at the start of every FEED
	 * injection.
	 */
	private ListIterator<SuggestedFan> mUnseenFans;

	public SuggestedFansInjector(SuggestedFansResponse suggestedFansResponse) {
		super();

		mSuggestedFansResponse = suggestedFansResponse;
	}

	@Override
	public List<Story> inject(StoryGroup feedType, List<Story> storyList) {
		if (StoryGroup.FEED.equals(feedType) && mSuggestedFansResponse != null) {
			List<Story> allStories = new LinkedList<Story>();
			int numExisting = 0;
			int turnCount = 0;
			rewindUnseenFans();
			int interval = mSuggestedFansResponse.getSuggestionInterval();
			for (Story story : storyList) {
				// A card goes before each story whose zero-based position is a positive multiple
				// of the interval; with interval 3 and seven stories, cards land before the fourth
				// and seventh.
				if (numExisting > 0 && numExisting % interval == 0) {
					List<SuggestedFan> unseenFans = nextUnseenFansChunk();
					if (!unseenFans.isEmpty()) {
						allStories.add(new SuggestedFansStory(turnCount, unseenFans));
						// Counts only the cards actually added, so an empty chunk leaves no gap in
						// the numbering.
						turnCount++;
					}
				}

				allStories.add(story);
				numExisting++;
			}

			// With fewer than 10 stories, append all the unseen fans that we haven't yet returned.
			if (!storyList.isEmpty() && storyList.size() < 10) {
				List<SuggestedFan> unseenFans = remainingUnseenFans();
				if (!unseenFans.isEmpty()) {
					allStories.add(new SuggestedFansStory(turnCount, unseenFans));
				}

			}

			return allStories;
		}

		return storyList;
	}

	private void rewindUnseenFans() {
		List<SuggestedFan> suggestions;
		if (mSuggestedFansResponse == null) {
			suggestions = Collections.emptyList();
		} else {
			suggestions = mSuggestedFansResponse.getSuggestions();
		}
		List<SuggestedFan> unseenFans = new ArrayList<SuggestedFan>(suggestions.size());
		for (SuggestedFan fan : suggestions) {
			if (!fan.hasBeenViewed()) {
				unseenFans.add(fan);
			}
		}

		mUnseenFans = unseenFans.listIterator();
	}

	private List<SuggestedFan> nextUnseenFansChunk() {
		int maxSize = mSuggestedFansResponse != null ? mSuggestedFansResponse.getSuggestionChunkSize() : 0;
		List<SuggestedFan> chunk = new ArrayList<SuggestedFan>(maxSize);

		// The last chunk may be shorter than the chunk size, and a chunk size of zero gives an
		// empty chunk.
		while (mUnseenFans.hasNext() && chunk.size() < maxSize) {
			chunk.add(mUnseenFans.next());
		}

		return chunk;
	}

	private List<SuggestedFan> remainingUnseenFans() {
		int maxSize = mSuggestedFansResponse != null ? mSuggestedFansResponse.getSuggestions().size() : 0;
		List<SuggestedFan> unseenFans = new ArrayList<SuggestedFan>(maxSize);
		while (mUnseenFans.hasNext()) {
			unseenFans.add(mUnseenFans.next());
		}

		return unseenFans;
	}
}
