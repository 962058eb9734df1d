package story;

import com.mivevex.tellato.home.data.StoryGroup;

/**
 * Holds one StoryGroup, fixed at construction; the constructor accepts null.
 */
class StoryGroupItem {
   private final StoryGroup group;

   StoryGroupItem(final StoryGroup group) {
      this.group = group;
   }

   StoryGroup getGroup() {
      return group;
   }
}
