/*
 * Contract for one group of feed stories. Fetching older stories, refreshing, listing and removing
 * a story by token return Promises, and events are published through an Observable.
 */
package com.mivevex.android.home.model;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.data.Token;

import java.util.List;
import java.util.Observable;

public interface StorySource {

    boolean isActive();

    StoryGroup getCategory();

    Promise<Integer> fetchOlderStories();

    Promise<Void> updateStories();

    Promise<List<Story>> getStories();

    Promise<List<Story>> removeStory(Token token);

    void storyHasBeenSeen(Story story);

    Observable getEventTarget();
}
