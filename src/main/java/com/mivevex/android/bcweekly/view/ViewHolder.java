/*
 * Base for the show screen's row holders. Every row gets the same update call with the current
 * show, the more-shows list, its adapter position and the section bounds. The track and more-shows
 * holders use the start bounds to locate their item.
 */
package com.mivevex.android.bcweekly.view;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;

import java.util.List;

/**
 * base class for view holders in any given list
 */

public abstract class ViewHolder extends RecyclerView.ViewHolder {

	public ViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void update(BCWeeklyShow currentShow,
								List<BCWeeklyListShow> moreShows, int position,
								int playingTrackPosition,
								int trackListStart, int trackListEnd,
								int moreShowsStart, int moreShowsEnd);
}
