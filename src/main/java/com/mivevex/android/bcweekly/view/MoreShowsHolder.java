/*
 * Binds a list row that shows two entries from the more-shows list side by side, each with its art
 * and a formatted date, and makes the tapped entry the current show. update stores each show's id
 * as a tag on its tap target, and onClick reads that tag back. A row must therefore be bound
 * before it is tapped. Load failures are reported with a toast.
 */
package com.mivevex.android.bcweekly.view;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;

import java.util.List;

public class MoreShowsHolder extends ViewHolder implements View.OnClickListener, MonkeyableHolder {

	public static final int VIEW_TYPE = R.id.bcweekly_more_shows_holder;
	public static final int LAYOUT = R.layout.bcweekly_more_shows_holder;

	public MoreShowsHolder(View itemView) {
		super(itemView);

		// Both halves share this holder as their click listener, and onClick tells them apart only
		// by the id tag each one carries.
		itemView.findViewById(R.id.first_show).setOnClickListener(this);
		itemView.findViewById(R.id.second_show).setOnClickListener(this);
	}
	
	@Override
	public void update(BCWeeklyShow currentShow,
					   List<BCWeeklyListShow> moreShows, int position,
					   int playingTrackPosition,
					   int trackListStart, int trackListEnd,
					   int moreShowsStart, int moreShowsEnd) {

		PlayerApplication ctx = (PlayerApplication) itemView.getContext().getApplicationContext();

		// each row shows two shows side by side
		int offset = (position - moreShowsStart) * 2;
		BCWeeklyListShow first = moreShows.get(offset);
		itemView.findViewById(R.id.first_show).setTag(R.id.bcweekly_show_id, Long.valueOf(first.getId()));
		ImageView firstArt = (ImageView) itemView.findViewById(R.id.first_art);
		Image.loadBCWeeklyImageInto(firstArt, first.getImageId());
		TextView firstDate = (TextView) itemView.findViewById(R.id.first_date);
		firstDate.setText(DateUtils.formatDateTime(ctx, first.getDateMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

		View second = itemView.findViewById(R.id.second_show);
		// A list with an odd number of shows leaves the last row with one show. INVISIBLE, unlike
		// GONE, keeps the empty half's space in the layout.
		if (moreShows.size() > offset + 1) {
			second.setVisibility(View.VISIBLE);
			BCWeeklyListShow s = moreShows.get(offset + 1);
			second.setTag(R.id.bcweekly_show_id, Long.valueOf(s.getId()));
			ImageView secondArt = (ImageView) itemView.findViewById(R.id.second_art);
			Image.loadBCWeeklyImageInto(secondArt, s.getImageId());
			TextView secondDate = (TextView) itemView.findViewById(R.id.second_date);
			secondDate.setText(DateUtils.formatDateTime(ctx, s.getDateMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		} else {
			second.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		long showID = (Long) v.getTag(R.id.bcweekly_show_id);
		// The failure callback runs on the main thread. The toast is shown only while the row
		// still has a window token, that is, while it is attached to a window.
		Controllers.bcweekly().setCurrentShow(showID).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String reason, Throwable err) {
				if (itemView.getWindowToken() != null) {
					Toast.makeText(itemView.getContext(), R.string.bcweekly_load_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void monkeyTestAction(MonkeyController monkey) {
		// Picks the second show when random(2) returns 0 and that half is visible, and the first
		// show otherwise, so a hidden half is never clicked.
		if (monkey.random(2) == 0 && itemView.findViewById(R.id.second_show).getVisibility() == View.VISIBLE) {
			itemView.findViewById(R.id.second_show).performClick();
		} else {
			itemView.findViewById(R.id.first_show).performClick();
		}
	}
}
