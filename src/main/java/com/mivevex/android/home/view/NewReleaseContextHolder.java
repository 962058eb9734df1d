/*
 * Binds the context line of a new release story, which explains through the story's follow type
 * why the release appears. The direct band follow type shows text only for label-like releases.
 * The band label follow and label mate follow types show text only when label info exists, and the
 * line is hidden otherwise. The text is made visible first, and the branches that do not apply
 * hide it again.
 */
package com.mivevex.android.home.view;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.FeedBandInfo;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.Story;

public class NewReleaseContextHolder extends FeedViewHolder {

  public static final int VIEW_TYPE = R.id.feed_story_new_release_context;
  public static final int LAYOUT = R.layout.feed_new_release_context;

  private Story mStory;

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    if (story instanceof NewReleaseStory) {
      Resources r = itemView.getResources();
      NewReleaseStory nrs = (NewReleaseStory)story;
      TextView contextText = (TextView) itemView.findViewById(R.id.context);
      String followType = nrs.getFollowType();
      contextText.setVisibility(View.VISIBLE);
      // Only the three follow types listed below change the text. Any other value leaves the view
      // visible with its current text.
      switch (followType) {
        case "direct_band_follow":
          if (nrs.isLabelish()) {
            // The template receives the item's other listing, the item title and the band name, in
            // that order, and the result is passed through Utils.templatize.
            contextText.setText(Utils.templatize(r.getString(R.string.new_release_context_direct_band_follow, nrs.getItemAlsoOn(), nrs.getItemTitle(), nrs.getBandName())));
          } else {
            contextText.setVisibility(View.GONE);
          }
          break;
        case "band_label_follow":
          FeedBandInfo contextLabel = nrs.getLabelInfo();
          FeedBandInfo contextBand = nrs.getBandInfo();
          if (contextLabel != null) {
            // Both label cases fill the template with the label name and then the band name. They
            // differ only in which string resource is used.
            contextText.setText(Utils.templatize(r.getString(R.string.new_release_context_band_label_follow, contextLabel.getName(), contextBand.getName())));
          } else {
            contextText.setVisibility(View.GONE);
          }
          break;
        case "label_mate_follow":
          contextLabel = nrs.getLabelInfo();
          contextBand = nrs.getBandInfo();
          if (contextLabel != null) {
            contextText.setText(Utils.templatize(r.getString(R.string.new_release_context_label_mate_follow, contextLabel.getName(), contextBand.getName())));
          } else {
            contextText.setVisibility(View.GONE);
          }
          break;
      }
    }
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }

  public NewReleaseContextHolder(View container) {
    super(container);
  }
}
