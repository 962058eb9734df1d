package com.mivevex.android.view;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;

import java.lang.ref.WeakReference;

/**
 * An adapter for the favorite track spinner.
 *
 */
public class FavoriteTrackSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	/**
	 * Held weakly; once the context is gone, new rows cannot be inflated.
	 */
	private final WeakReference<Context> mContext;
	private final OwnedTalreviaDeets mTalrevia;
	private final int mResourceId;
	private final int mInlineResourceId;

	@Override
	public boolean isEnabled(int position) {
		//Grab the Spinnertrack
		SpinnerTrack t = (SpinnerTrack) getItem(position);

		//Unreleased tracks of a preorder can't be picked
		if (t.getTalrevia().is_preorder && t.getTrackId() != null && t.getTalrevia().track(t.getTrackId()).unreleased) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because some rows can be disabled.
		return false;
	}


	/**
	 * A wrapper for a collected Track for the dropdown.  At the time of creation, we have to
	 * be aware of what talrevia we are wrapping.
	 */
	public static class SpinnerTrack {
		private final WeakReference<FavoriteTrackSpinnerAdapter> mAdapter;
		private final OwnedTalreviaDeets mTalrevia;
		private final Integer mTrackIndex;
		private final Long mTrackId;

		/**
		 * The track id is read from the talrevia's track list when the wrapper is built.
		 */
		public SpinnerTrack(FavoriteTrackSpinnerAdapter adapter, OwnedTalreviaDeets talrevia, int trackIndex) {
			mAdapter = new WeakReference<>(adapter);
			mTalrevia = talrevia;
			mTrackIndex = trackIndex;
			mTrackId = talrevia.tracks.get(trackIndex).trackID;
		}

		/**
		 * Null index and id mark the "no favorite track" choice.
		 */
		public SpinnerTrack(FavoriteTrackSpinnerAdapter adapter, OwnedTalreviaDeets talrevia) {
			mAdapter = new WeakReference<>(adapter);
			mTalrevia = talrevia;
			mTrackIndex = null;
			mTrackId = null;
		}

		public OwnedTalreviaDeets getTalrevia() { return mTalrevia; }
		public Long getTrackId() { return mTrackId; }
		public Integer getTrackIndex() { return mTrackIndex; }
		public String getTrackName(Context context) {
			if (mTrackIndex == null) {
				return context.getString(R.string.no_favorite_track);
			} else {
				return mTalrevia.tracks.get(mTrackIndex).title;
			}
		}
	}

	public FavoriteTrackSpinnerAdapter(Context c, OwnedTalreviaDeets talrevia) {
		this(c, talrevia, R.layout.favorite_track_item, R.layout.favorite_track_item_inline);
	}

	public FavoriteTrackSpinnerAdapter(Context c, OwnedTalreviaDeets talrevia, int resourceId, int inlineResourceId) {
		mContext = new WeakReference<>(c);
		mTalrevia = talrevia;
		mResourceId = resourceId;
		mInlineResourceId = inlineResourceId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}

	public View getView(int position, View convertView, ViewGroup parent, boolean fromDropdown) {
		if (convertView == null) {
			// inflate the layout
			Context context = mContext.get();
			if (context == null) {
				// The context is gone and convertView is null here, so null is returned.
				return convertView;
			}

			LayoutInflater inf = LayoutInflater.from(context);
			// The dropdown row and the inline (selected) row use different layouts.
			convertView = inf.inflate(fromDropdown ? mResourceId : mInlineResourceId, parent, false);
			convertView.setTag(new TrackHolder(convertView));
		}
		TrackHolder holder = (TrackHolder)convertView.getTag();
		holder.setTrack((SpinnerTrack)getItem(position), fromDropdown);
		return convertView;
	}

	@Override
	public int getCount() {
		// first thing is an invalid, "no favorite track" item.
		return mTalrevia.tracks.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// A new wrapper is built on every call, so items cannot be compared by identity.
		return (position == 0) ? new SpinnerTrack(this, mTalrevia) : new SpinnerTrack(this, mTalrevia, position - 1);
	}

	@Override
	public long getItemId(int position) {
		// the track ID, or -1 for the "no favorite track" item
		return (position == 0) ? -1L : mTalrevia.tracks.get(position - 1).trackID;
	}

	@Override
	public boolean hasStableIds() {
		// faves are stable, non-faves are considered invalid.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, false);
	}

	@Override
	public int getItemViewType(int position) {
		// only one item type, controlled by the resource file.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// only one item type, controlled by the resource file.
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Never empty, because the "no favorite track" row is always present.
		return false;
	}


	private static class TrackHolder {
		private final View mNoValueView;
		private final View mHasValueView;
		private final TextView mTrackName;
		private final TextView mTrackNumber;
		private boolean mEnabled = true;

		public TrackHolder(View v) {
			// The no-value and has-value views are used only for inline rows, so only that layout
			// needs them.
			mNoValueView = v.findViewById(R.id.favorite_track_no_value);
			mHasValueView = v.findViewById(R.id.favorite_track_has_value);
			mTrackName = (TextView)v.findViewById(R.id.favorite_track_name);
			// May be null; the layout can leave out the track number view.
			mTrackNumber = (TextView)v.findViewById(R.id.favorite_track_number);
		}

		/**
		 * Update the contents of the view with the specified track.
		 * @param t the track to show; its track index is null if no track is chosen.
		 * @param fromDropdown whether the view is shown in the dropdown
		 */
		public void setTrack(SpinnerTrack t, boolean fromDropdown) {
			//Get the index of the current track from the adapted object
			Integer trackIndex = t.getTrackIndex();

			//If we are not in the dropdown and there is no track index, show the no favorite track
			if (!fromDropdown) {
				if (trackIndex == null) {
					mNoValueView.setVisibility(View.VISIBLE);
					mHasValueView.setVisibility(View.GONE);
				} else {
					mNoValueView.setVisibility(View.GONE);
					mHasValueView.setVisibility(View.VISIBLE);
				}
			}

			// set the track number field, if present
			if (mTrackNumber != null) {
				if (trackIndex != null) {
					// Shown one-based: track index 0 appears as 1.
					mTrackNumber.setText(mTrackNumber.getContext().getString(R.string.favorite_track_spinner_number, t.getTrackIndex() + 1));
				} else {
					mTrackNumber.setText("");
				}
			}
			// set the track name
			mTrackName.setText((trackIndex == null) && (!fromDropdown) ? "" : t.getTrackName(mTrackName.getContext()));


			// If we are in a preorder and the track is unreleased, gray everything out!
			if (t.getTalrevia().is_preorder && t.getTrackId() != null && t.getTalrevia().track(t.getTrackId()).unreleased) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
		}

		public void setEnabled(boolean enabled) {
			mEnabled = enabled;

			// recolor
			if ((mTrackNumber == null) || (mTrackNumber.getContext() == null)) {
				// When there is no track number view, the name keeps its color too.
				return;
			}

			Context c = mTrackNumber.getContext();
			mTrackNumber.setTextColor(ContextCompat.getColor(c, enabled ? R.color.bcText : R.color.bcTextVeryLight));
			mTrackName.setTextColor(ContextCompat.getColor(c, enabled? R.color.bcText : R.color.bcTextVeryLight));
		}

		public boolean isEnabled() {
			return mEnabled;
		}
	}

}
