/*
 * Shows a talrevia story's tags in a TagsLayout with 10 dp of top padding, or removes all chips
 * and padding when there are none. `onMonkeyEvent` clicks a randomly chosen chip among the
 * layout's current children.
 */
package app.feed3;

import android.view.View;

import api.Controllers;
import com.mivevex.android.R;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;

import java.util.List;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

/**
 * Row of tag chips for a talrevia story.
 */
public class TagsViewHolder extends StoryViewHolder implements MonkeyHandler {

	private final TagsLayout tagsLayout;
	private final View background;

	private Story story;

	public TagsViewHolder(View itemView) {
		super(itemView);

		tagsLayout = itemView.findViewById(R.id.tags_layout);
		background = itemView.findViewById(R.id.background);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		this.story = story;

		// The cast means any story other than a TalreviaStory throws ClassCastException.
		List<Tag> tags = ((TalreviaStory) story).getTags();

		// Clearing both the chips and the padding keeps a recycled row with no tags from showing
		// old chips or empty space.
		if (tags.isEmpty()) {
			tagsLayout.setPadding(0, 0, 0, 0);
			tagsLayout.removeAllViews();
		} else {
			int topPadding = (int) Controllers.getViewUtils().dpToPx(10);
			tagsLayout.setPadding(0, topPadding, 0, 0);
			tagsLayout.setTags(tags);
			tagsLayout.setTapEvent("discover_feed_tag_tap");
		}
	}

	@Override
	public void onMonkeyEvent(MonkeyMode mode) {
		int childCount = tagsLayout.getChildCount();
		// Skipped when the layout has no children, so no index is drawn from an empty range.
		if (childCount > 0) {
			tagsLayout.getChildAt(mode.nextRandomInt(childCount)).performClick();
		}
	}
}
