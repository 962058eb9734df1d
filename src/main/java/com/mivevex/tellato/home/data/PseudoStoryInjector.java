package com.mivevex.tellato.home.data;

import com.mivevex.tellato.home.data.story.Story;

import java.util.List;

/**
 * Implementations must keep every input story. injectPseudoStories throws if any are dropped.
 */
public interface PseudoStoryInjector {
	/**
	 * Entry method for injecting pseudo stories into the stories of a group.
	 *
	 * @return the stories of the group, with the PseudoStories added into the list
	 */
	public List<Story> inject(StoryGroup storyGroup, List<Story> pollingStories);
}
