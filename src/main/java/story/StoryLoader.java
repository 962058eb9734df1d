/*
 * Pairs a StoryTab with a loaded flag. getGroups asks the tab afresh on each call; the flag starts
 * false, and once markLoaded sets it, it is never reset.
 */
package story;

import app.feed.StoryTab;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Collection;

public class StoryLoader {
   public Collection<StoryGroup> getGroups() {
      return source.getGroups();
   }

   public boolean isLoaded() {
      return loaded;
   }

   public void markLoaded() {
      this.loaded = true;
   }

   private boolean loaded;
   private final StoryTab source;

   public StoryLoader(final StoryTab source) {
      this.source = source;
   }
}
