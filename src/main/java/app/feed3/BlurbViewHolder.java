/*
 * Shows the description of a NewNotableStory in the blurb text view. `bind` casts the story, so
 * any other Story type throws ClassCastException.
 */
package app.feed3;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.Story;

public class BlurbViewHolder extends StoryViewHolder {
	private Story story;

	private TextView blurbView;

	public BlurbViewHolder(View itemView) {
		super(itemView);
		findViews(itemView);
	}

	private void findViews(View itemView) {
		blurbView = itemView.findViewById(R.id.blurb);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		// Kept so that `getStory` returns the story last bound to this holder.
		this.story = story;
		NewNotableStory newBlurb = (NewNotableStory) story;

		blurbView.setText(newBlurb.getDescription());
	}
}
