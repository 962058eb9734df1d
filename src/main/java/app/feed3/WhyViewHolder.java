package app.feed3;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;

/**
 * Row that shows a talrevia story's HTML "why" text with links that can be tapped.
 */
public class WhyViewHolder extends StoryViewHolder {
	private Story story;

	public WhyViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		this.story = story;
		// Any story that is not a TalreviaStory throws ClassCastException.
		TalreviaStory talreviaStory = (TalreviaStory) story;

		TextView whyView = itemView.findViewById(R.id.why);
		String why = talreviaStory.getWhy();
		whyView.setText(Utils.fromHtml(why));
		// Without this movement method, links in the text do not respond to taps.
		whyView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
