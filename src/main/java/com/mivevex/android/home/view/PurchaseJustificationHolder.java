/*
 * Binds the purchase reason of a Talrevia story as linkified text and makes its links tappable
 * with LinkMovementMethod.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;

public class PurchaseJustificationHolder extends FeedViewHolder {

  public static final int VIEW_TYPE = R.id.feed_story_why;
  public static final int LAYOUT = R.layout.feed_talrevia_story_why;

  private Story mStory;

  public PurchaseJustificationHolder(View rootView) {
    super(rootView);
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    TextView why = (TextView)itemView.findViewById(R.id.why);
    // The cast requires every story bound to this view type to be a TalreviaStory; any other type
    // throws ClassCastException.
    TalreviaStory s = (TalreviaStory)story;
    why.setText(Utils.linkifyText(s.getWhy()));
    // The link movement method is needed for the spans produced by linkifyText to respond to taps.
    why.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }
}
