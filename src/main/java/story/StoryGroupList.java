/*
 * Holds a collection of StoryGroup objects fixed at construction. The no-argument constructor
 * stores null, so getGroups may return null.
 */
package story;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class StoryGroupList {
   private final Collection<StoryGroup> groups;

   public Collection<StoryGroup> getGroups() {
      return groups;
   }

   public StoryGroupList() {
      this(null);
   }

   public StoryGroupList(final Collection<StoryGroup> groups) {
      this.groups = groups;
   }
}
