/*
 * Immutable wrapper holding a single StoryGroup, which getGroup returns as stored.
 */
package story;

import com.mivevex.tellato.home.data.StoryGroup;

public class StoryGroupItem {
   private final StoryGroup group;

   public StoryGroupItem(final StoryGroup group) {
      this.group = group;
   }

   public StoryGroup getGroup() {
      return group;
   }
}
