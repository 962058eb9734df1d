package com.mivevex.tellato.home.data;

import com.mivevex.tellato.home.data.story.Story;

/**
 * Mutate an individual story in order to alter values.
 */

public interface StoryMutator {

    /**
     * Returns the story to keep, built from the given one.
     */
    Story mutate(Story story);

}
