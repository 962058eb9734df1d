/*
 * Base class for feed rows. The feed binds each row through update with its row and child
 * position, and getStory returns the bound story or null.
 */
package com.mivevex.android.home.view;

import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.tellato.home.data.story.Story;

public abstract class FeedViewHolder extends RecyclerView.ViewHolder {

  public FeedViewHolder(View itemView) {
    super(itemView);
  }

  public abstract void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource);
  @Nullable
  public abstract Story getStory();
}
