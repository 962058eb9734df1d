/*
 * Shows a list of tags in a TagsLayout row and lets MonkeyMode events tap one of them. setTags
 * fills or clears the layout, and onMonkeyEvent clicks a child picked by index from
 * m.nextRandomInt.
 */
package app.fan.collection;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import com.mivevex.android.R;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.discover.data.Tag;

import java.util.List;

public class TagsHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
	public final TagsLayout tagsLayout;

	public TagsHolder(View itemView) {
		super(itemView);

		tagsLayout = (TagsLayout) itemView.findViewById(R.id.tags_layout);
	}

	public void setTags(List<Tag> tags) {
		// An empty list removes every tag view and the top padding, so the row adds no space; with
		// no children left, onMonkeyEvent returns before asking for an index.
		if (tags.isEmpty()) {
			tagsLayout.setPadding(0, 0, 0, 0);
			tagsLayout.removeAllViews();
		} else {
			int tagsPadding = (int) Controllers.getViewUtils().dpToPx(10);
			tagsLayout.setPadding(0, tagsPadding, 0, 0);

			tagsLayout.setTags(tags);
			tagsLayout.setTapEvent("discover_fan_collection_tag_tap");
		}
	}

	@Override public void onMonkeyEvent(MonkeyMode m) {
		if (tagsLayout.getChildCount() == 0) {
			return;
		}
		View tagView = tagsLayout.getChildAt(m.nextRandomInt(tagsLayout.getChildCount()));
		tagView.performClick();
	}
}
