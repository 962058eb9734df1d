/*
 * Fills the details row of the current show with its date, description and credits caption. update
 * reads only currentShow and ignores the list and range arguments.
 */
package com.mivevex.android.bcweekly.view;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;

import java.util.List;

public class ShowDetailsHolder extends ViewHolder {
	public static final int VIEW_TYPE = R.id.bcweekly_show_details_holder;
	public static final int LAYOUT = R.layout.bcweekly_details_view;

	public ShowDetailsHolder(View itemView) {
		super(itemView);
	}
	
	@Override
	public void update(BCWeeklyShow currentShow,
					   List<BCWeeklyListShow> moreShows, int position,
					   int playingTrackPosition,
					   int trackListStart, int trackListEnd,
					   int moreShowsStart, int moreShowsEnd) {

		TextView dateText = (TextView) itemView.findViewById(R.id.date);
		TextView detailsText = (TextView) itemView.findViewById(R.id.details);
		TextView creditsText = (TextView) itemView.findViewById(R.id.credits);

		// date is multiplied by 1000L to give the milliseconds formatDateTime expects, and the
		// long literal makes the product a long. The flags ask for the day, the abbreviated month
		// and the year.
		dateText.setText(DateUtils.formatDateTime(itemView.getContext(),
				currentShow.date * 1000L,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		detailsText.setText(currentShow.desc);
		// the caption is html, shown here as plain text
		creditsText.setText(Html.fromHtml(currentShow.caption).toString());
	}
}
