/*
 * Builds a new list of the stories for which the given filter returns true, kept in their original
 * order; the input list is left unchanged.
 */
package app.filter;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.Story;

import java.util.ArrayList;
import java.util.List;

public class StoryFilters {

    public static List<Story> filterStories(List<Story> stories, StoryFilter storyFilter) {
        final List<Story> result = new ArrayList<>(stories.size());

        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);
            if (storyFilter.filter(story)) {
                result.add(story);
            }
        }

        return result;
    }

}
