/*
 * Shows a line explaining why a new release appears, chosen by the NewReleaseStory's follow type.
 * Other story types are stored but leave the view untouched. Each recognised follow type formats
 * an HTML string resource and shows it, or hides the line when the label info is null or, for
 * direct follows, the story is not labelish.
 */
package app.feed3;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.Story;

public class ReleaseContextViewHolder extends StoryViewHolder {
	private Story story;

	public ReleaseContextViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		this.story = story;
		// Returns before the context view is touched, so a non-release story leaves its visibility
		// and text as an earlier bind set them.
		if (!(story instanceof NewReleaseStory)) {
			return;
		}

		Resources res = itemView.getResources();
		NewReleaseStory newReleaseStory = (NewReleaseStory) story;

		TextView contextView = itemView.findViewById(R.id.context);
		// Made visible first because recycled rows may have hidden it; branches with nothing to
		// show hide it again.
		contextView.setVisibility(View.VISIBLE);

		String followType = newReleaseStory.getFollowType();
		// Both label cases pass the label name and then the band name as format arguments. The
		// direct case passes the also-on value, the item title and the band name.
		switch (followType) {
			case "band_label_follow": {
				DeprecatedFeedBandInfo labelInfo = newReleaseStory.getLabelInfo();
				DeprecatedFeedBandInfo bandInfo = newReleaseStory.getBandInfo();
				if (labelInfo != null) {
					String context = res.getString(R.string.new_release_context_band_label_follow, labelInfo.getName(), bandInfo.getName());
					contextView.setText(Utils.fromHtml(context));
				} else {
					contextView.setVisibility(View.GONE);
				}
				break;
			}
			case "label_mate_follow": {
				DeprecatedFeedBandInfo labelInfo = newReleaseStory.getLabelInfo();
				DeprecatedFeedBandInfo bandInfo = newReleaseStory.getBandInfo();
				if (labelInfo != null) {
					String context = res.getString(R.string.new_release_context_label_mate_follow, labelInfo.getName(), bandInfo.getName());
					contextView.setText(Utils.fromHtml(context));
				} else {
					contextView.setVisibility(View.GONE);
				}
				break;
			}
			case "direct_band_follow": {
				if (newReleaseStory.isLabelish()) {
					String context = res.getString(R.string.new_release_context_direct_band_follow, newReleaseStory.getItemAlsoOn(), newReleaseStory.getItemTitle(), newReleaseStory.getBandName());
					contextView.setText(Utils.fromHtml(context));
				} else {
					contextView.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
}
