/*
 * Declares a single accessor, getStoryGroup, typed to return a StoryGroup.
 */
package story;

import com.mivevex.tellato.home.data.StoryGroup;

public class StoryGroupSource {
   public StoryGroup getStoryGroup() {
      throw null;
   }
}
