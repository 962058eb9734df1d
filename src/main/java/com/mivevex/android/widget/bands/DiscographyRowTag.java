/*
 * Holds the views of one discography row with up to two columns, binds DiscographyItem entries to
 * them and turns a column click into navigation. The view-taking constructor looks up the child
 * views and fixes the thumbnail size and intent flags. setItems must follow it to fill the columns
 * and attach click listeners, and each listener calls handleItemClick. That method first asks the
 * optional filter, then opens the full or the limited talrevia activity depending on whether the
 * item is in the collection.
 */
package com.mivevex.android.widget.bands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.band.DiscographyItem;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.android.widget.CachedImageView;

/**
 * Cached views for a Band Preview discography row
 */
public class DiscographyRowTag {

	/**
	 * When true and the row sits inside a TalreviaActivity or LimitedTalreviaActivity, clicks reuse
	 * a single-top activity. A click that switches between the two kinds closes the current one.
	 * The flag is read both when a row is built and when it is clicked.
	 */
	public static boolean INPAGE_TALREVIA_NAVIGATION = false;


	// interface to filter out clicks on certain items
	// should return true if click should be ignored
	public interface OnItemClickFilter {
		boolean onItemClicked(DiscographyItem item);
	}

	protected OnItemClickFilter mFilter;

	private final View mFirstCol;
	private final View mSecondCol;
	private final CachedImageView mFirstColArt;
	private final TextView mFirstColTitle;
    private final TextView mFirstColArtist;
	private final CachedImageView mSecondColArt;
	private final TextView mSecondColTitle;
    private final TextView mSecondColArtist;
    /**
     * Set once in the constructor to either 0 or FLAG_ACTIVITY_SINGLE_TOP, and applied to every
     * intent started from this row.
     */
    private int mIntentFlags;

	/**
	 * Leaves every view field null, so only setOnItemClickFilter and handleItemClick can be used
	 * on an instance built this way.
	 */
	public DiscographyRowTag() {
		mFirstColArt = null;
		mFirstColTitle = null;
        mFirstColArtist = null;
		mSecondColArt = null;
		mSecondColTitle = null;
        mSecondColArtist = null;
		mFirstCol = null;
		mSecondCol = null;
	}

	public DiscographyRowTag(View v, Activity context) {
		mFirstCol = v.findViewById(R.id.first_col);
		mSecondCol = v.findViewById(R.id.second_col);
		mFirstColArt = (CachedImageView) v.findViewById(R.id.first_col_art);
		mFirstColTitle = (TextView) v.findViewById(R.id.first_col_title);
		mFirstColArtist = (TextView) v.findViewById(R.id.first_col_artist);
		mSecondColArt = (CachedImageView) v.findViewById(R.id.second_col_art);
		mSecondColTitle = (TextView) v.findViewById(R.id.second_col_title);
		mSecondColArtist = (TextView) v.findViewById(R.id.second_col_artist);
		mFirstColArt.setImageCache("ephemeral_art");
		mSecondColArt.setImageCache("ephemeral_art");
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		// Density below 2.0 gets 150, otherwise 300; for example, density 1.5 gives 150 and
		// density 3.0 gives 300.
		int thumbSize = (metrics.density < 2.0) ? 150 : 300;
		mFirstColArt.setThumbSize(thumbSize);
		mSecondColArt.setThumbSize(thumbSize);

		// determine flags for intents
		mIntentFlags = 0;
		// The static flag is sampled here, so changing it later leaves this tag's intent flags as
		// they were but still changes the finishing step in handleItemClick.
		if ((INPAGE_TALREVIA_NAVIGATION) && ((context instanceof TalreviaActivity) || (context instanceof LimitedTalreviaActivity))) {
			mIntentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
		}
	}

	/**
	 * items needs at least one entry; any length other than 2 shows only the first column.
	 * Listeners are replaced on each call, so a reused row always navigates to its latest items.
	 */
	public void setItems(final DiscographyItem[] items, final PlayerApplication app, final Context context) {
		// A missing art id is passed on as -1L.
		mFirstColArt.setImageId((items[0].getArtId() == null) ? -1L : items[0].getArtId());
		mFirstColTitle.setText(items[0].getTitle());
        String artist = items[0].getArtist();
        if (artist != null) {
            mFirstColArtist.setText(artist);
            mFirstColArtist.setVisibility(View.VISIBLE);
        } else {
            mFirstColArtist.setVisibility(View.GONE);
        }
		mFirstCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleItemClick(app, context, items[0]);
            }
        });
		if (items.length == 2) {
			mSecondColArt.setImageId((items[1].getArtId() == null) ? -1L : items[1].getArtId());
			mSecondColTitle.setText(items[1].getTitle());
            artist = items[1].getArtist();
            if (artist != null) {
                mSecondColArtist.setText(artist);
                mSecondColArtist.setVisibility(View.VISIBLE);
            } else {
                mSecondColArtist.setVisibility(View.GONE);
            }
			mSecondCol.setVisibility(View.VISIBLE);
			mSecondCol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleItemClick(app, context, items[1]);
                }
			});
		} else {
			// INVISIBLE rather than GONE keeps the empty column's space in the layout.
			mSecondCol.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A filter returning true stops everything here; otherwise an intent is built, started, and
	 * the current activity may be finished.
	 */
	public void handleItemClick(final PlayerApplication app, final Context context, final DiscographyItem item) {
		if ((mFilter == null) || !mFilter.onItemClicked(item)) {
			Intent intent;
			// An item absent from the collection takes the limited path, which also needs the band
			// id.
			boolean isLImitedTalrevia = !app.collection().isInCollection(item.getItemType(), item.getItemId());
			boolean goAway = false;
			if (!isLImitedTalrevia) {
				intent = app.views().buildTalreviaIntent(item.getItemType(), item.getItemId(), null, TalreviaActivity.class);
				goAway = context instanceof LimitedTalreviaActivity;
			} else {
				// Only the limited path checks the network; when offline it shows a toast and
				// returns without starting anything.
				if (!app.network().isConnected()) {
					Toast.makeText(context, R.string.item_toast_nonetwork, Toast.LENGTH_LONG).show();
					return;
				}
				intent = app.views().buildLimitedTalreviaIntent(item.getBandId(), item.getItemType(), item.getItemId(), LimitedTalreviaActivity.class);
				goAway = context instanceof TalreviaActivity;
			}
			// setFlags replaces whatever flags the builder put on the intent.
			intent.setFlags(mIntentFlags);
			context.startActivity(intent);
			// goAway is true only when moving between the two talrevia activity kinds, so context
			// is an Activity here. Finishing with no transition swaps the page in place.
			if (INPAGE_TALREVIA_NAVIGATION && goAway) {
				Activity activity = (Activity)context;
				activity.overridePendingTransition(0, 0);
				activity.finish();
			}
		}
	}

	public void setOnItemClickFilter(OnItemClickFilter filter) {
		mFilter = filter;
	}
}
