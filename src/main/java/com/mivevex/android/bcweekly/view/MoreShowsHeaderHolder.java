/*
 * Header row for the more-shows section of the show list. update binds no data, so the row's
 * content comes only from its layout. VIEW_TYPE and LAYOUT give the view type and the layout to
 * inflate.
 */
package com.mivevex.android.bcweekly.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;

import java.util.List;

public class MoreShowsHeaderHolder extends ViewHolder {
	public static final int VIEW_TYPE = R.id.bcweekly_more_shows_header_holder;
	public static final int LAYOUT = R.layout.bcweekly_more_shows_header_holder;

	public MoreShowsHeaderHolder(View itemView) {
		super(itemView);
	}
	
	@Override
	public void update(BCWeeklyShow currentShow,
					   List<BCWeeklyListShow> moreShows, int position,
					   int playingTrackPosition,
					   int trackListStart, int trackListEnd,
					   int moreShowsStart, int moreShowsEnd) {

	}
}
