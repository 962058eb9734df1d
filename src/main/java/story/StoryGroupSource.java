package story;

import com.mivevex.tellato.home.data.StoryGroup;

public class StoryGroupSource {
   StoryGroup getStoryGroup() {
      throw null;
   }
}
