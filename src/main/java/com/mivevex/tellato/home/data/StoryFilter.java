/*
 * Decides, per story, whether a story is kept (true) or dropped.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.tellato.home.data.story.Story;

public interface StoryFilter {
	public boolean filter(Story story);
}
