package com.mivevex.tellato.home.data;

import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.SuggestedFansStory;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

@Deprecated
public class DeprecatedSuggestedFansInjector implements PseudoStoryInjector {
    private final DeprecatedSuggestedFansResponse mSuggestedFansResponse;
    /**
     * Rebuilt by rewindUnseenFans at the start of each inject call, and only advanced by the two
     * chunk methods; calling them first would dereference null.
     */
    private ListIterator<DeprecatedSuggestedFan> mUnseenFans;


    public DeprecatedSuggestedFansInjector(DeprecatedSuggestedFansResponse response) {
        mSuggestedFansResponse = response;
    }

    /**
     * Return the next chunk of fans not yet displayed, starting from the traversal point given
     * by the iterator.
     *
     * @return A chunk of suggested fans not yet viewed.  The list may be empty if they've all
     * been seen.
     */
    private List<DeprecatedSuggestedFan> nextUnseenFansChunk() {
        // With no response the chunk size is 0, so an empty list comes back.
        int requiredNumUnseen = mSuggestedFansResponse != null ? mSuggestedFansResponse.getSuggestionChunkSize() : 0;
        List<DeprecatedSuggestedFan> unseen = new ArrayList<>(requiredNumUnseen);

        while(mUnseenFans.hasNext() && unseen.size() < requiredNumUnseen) {
            // Get next unseen fan up to the required number (which may be fewer than in the chunk).
            unseen.add(mUnseenFans.next());
        }

        return unseen;
    }

    /**
     * Returns all the remaining unseen fans.
     *
     * @return List of remaining (starting from the iteration point) fans not yet seen.
     */
    private List<DeprecatedSuggestedFan> remainingUnseenFans() {
        // Only sizes the list; the loop below drains the iterator whatever this count is.
        int requiredNumUnseen = mSuggestedFansResponse != null ? mSuggestedFansResponse.getSuggestions().size() : 0;
        List<DeprecatedSuggestedFan> unseen = new ArrayList<>(requiredNumUnseen);

        // Get all remaining unseen fans from the (current) iteration point onward.
        while(mUnseenFans.hasNext()) {
            unseen.add(mUnseenFans.next());
        }

        return unseen;
    }

    /**
     * Rebuilds the unseen fans iterator from the suggestions that have not been viewed yet.
     */
    private void rewindUnseenFans() {
        List<DeprecatedSuggestedFan> allSuggestions = mSuggestedFansResponse == null
            ? Collections.EMPTY_LIST
            : mSuggestedFansResponse.getSuggestions();

        List<DeprecatedSuggestedFan> unseenFans = new ArrayList<>(allSuggestions.size());
        for(DeprecatedSuggestedFan fan : allSuggestions) {
            if(!fan.hasBeenViewed()) {
                unseenFans.add(fan);
            }
        }

        // Viewed fans are left out, but nothing here marks a fan viewed, so the same fans come
        // back on every inject until setViewed is called elsewhere.
        mUnseenFans = unseenFans.listIterator();
    }

    @Override
    public List<Story> inject(StoryGroup group, List<Story> withPseudoStories) {
        // Every early return hands back the caller's own list; otherwise a new list is built and
        // the input is left unchanged.
        if(!StoryGroup.FEED.equals(group) || mSuggestedFansResponse == null) {
            // Return early if group is inappropriate for suggestions or there are none available.
            return withPseudoStories;
        }

        if(mSuggestedFansResponse.getSuggestions().isEmpty()) {
            BCLog.DATA_LOG.debug("Not injecting suggested fans, no suggestions available");
            return withPseudoStories;
        }

        if(mSuggestedFansResponse.getSuggestionInterval() <= 0) {
            BCLog.DATA_LOG.debug("Not injecting suggested fans, disabled via interval (" + mSuggestedFansResponse.getSuggestionInterval() + ").");
            return withPseudoStories;
        }

        List<Story> stories = new LinkedList<>();

        // Start again from all suggestions that have not been viewed yet.
        rewindUnseenFans();

        int interval = mSuggestedFansResponse.getSuggestionInterval();
        int currentFeedIndex = 0;
        int pseudoStoryIndex = 0;
        for(Story story : withPseudoStories) {
            // A chunk goes in before every interval-th story and never before the first. With
            // interval 20 and 45 stories, chunks precede stories 20 and 40.
            if(currentFeedIndex > 0 && (currentFeedIndex % interval) == 0) {
                List<DeprecatedSuggestedFan> unseenFans = nextUnseenFansChunk();
                if(!unseenFans.isEmpty()) {
                    // Empty chunks are skipped, so the pseudo-story index counts only chunks
                    // actually added.
                    stories.add(new SuggestedFansStory(pseudoStoryIndex++, unseenFans));
                }
            }
            stories.add(story);
            currentFeedIndex++;
        }

        // With fewer than 10 stories, append whatever suggestions are left, if any.
        List<DeprecatedSuggestedFan> remaining = remainingUnseenFans();
        if(!withPseudoStories.isEmpty() && withPseudoStories.size() < 10 && !remaining.isEmpty()) {
            // The index carries on after any chunks inserted above; this list holds whatever the
            // earlier chunks did not take.
            stories.add(new SuggestedFansStory(pseudoStoryIndex, remaining));
        }

        return stories;
    }
}
