/*
 * Immutable wrapper around a collection of StoryGroup objects. The no-argument constructor stores
 * null, so getGroups can return null.
 */
package story;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class StoryGroupCollection {
   private final Collection<StoryGroup> groups;

   public Collection<StoryGroup> getGroups() {
      return groups;
   }

   public StoryGroupCollection() {
      this(null);
   }

   public StoryGroupCollection(final Collection<StoryGroup> groups) {
      this.groups = groups;
   }
}
