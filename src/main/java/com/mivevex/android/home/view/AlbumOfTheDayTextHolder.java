/*
 * Shows an album-of-the-day story's full text in a blurb with a read-more control. The blurb
 * starts collapsed to a line count taken from resources, and read-more expands it to all its
 * lines. The expanded state survives rebinding to the same story but resets for a different one.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import app.feed3.StoryViewHolder;
import app.stats.StatsController;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.Story;

public class AlbumOfTheDayTextHolder extends StoryViewHolder {
@BindView(R.id.blurb) TextView mBlurb;
@BindView(R.id.read_more) View mReadMore;

private AlbumOfTheDayStory story;
/**
 * Set only by onReadMore. Cleared by bind when the holder is bound to a different story.
 */
private boolean expanded;

public AlbumOfTheDayTextHolder(View itemView) {
  super(itemView);
  ButterKnife.bind(this, itemView);
}

@Override
public void bind(int position, int numPositions, int numStories,
    Story story, boolean isSelected, View.OnClickListener detailsOnClickListener) {

  // On the first bind this.story is null, so equals is false and the state resets. The cast below
  // throws if the story is not an AlbumOfTheDayStory.
  if (!story.equals(this.story)) {
    expanded = false;
  }
  this.story = (AlbumOfTheDayStory) story;
  mBlurb.setText(this.story.getFullText());
  if (expanded) {
    mBlurb.setMaxLines(mBlurb.getLineCount());
    mBlurb.setLines(mBlurb.getLineCount());
    mReadMore.setVisibility(View.GONE);
  } else {
    // setLines in the expanded path also fixes the minimum, so the minimum is reset to 0 before
    // the collapsed maximum applies.
    mBlurb.setMinLines(0);
    mBlurb.setMaxLines(itemView.getResources().getInteger(R.integer.collapsed_aotd_lines));
    mReadMore.setVisibility(View.VISIBLE);
  }
}

@Override public Story getStory() {
  return story;
}

@OnClick(R.id.read_more) void onReadMore() {
  StatsController.getInstance().recordEvent("feed_ad_read_more");
  mBlurb.setMaxLines(mBlurb.getLineCount());
  mBlurb.setLines(mBlurb.getLineCount());
  mReadMore.setVisibility(View.GONE);
  expanded = true;
}
}
