package com.mivevex.tellato.home.data.story;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
* Marks a class implementing {@link Story} with the story type it is registered for
* in {@link StoryTypeAdapterFactory}.
*/
@Retention(RetentionPolicy.RUNTIME)
public @interface StoryType {
  /**
   * Matched against StoryDTO.storyType and must be unique among registered classes.
   */
  String value();
}
