/*
 * Backs a spinner for choosing a collection item's favorite track: row 0 means no favorite and row
 * n shows the item's track n-1. The closed spinner and its drop-down both go through getRowView.
 * It inflates the inline or drop-down layout, keeps a TrackViewHolder in the view's tag and binds
 * the row's track. For a preorder item, a track that is not downloadable is dimmed by the holder
 * and reported disabled by isEnabled, so it cannot be picked. The no-favorite row stays enabled.
 */
package app.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

// Spinner adapter whose first row stands for "no favorite track"
public class FavoriteTrackSpinnerAdapter  extends BaseAdapter implements SpinnerAdapter {
	/**
	 * Held weakly so the adapter does not keep the context alive; getRowView returns null once it
	 * has been collected.
	 */
	public final WeakReference<Context> contextRef;
	public final CollectionItem item;
	public final int layoutRes;
	public final int inlineLayoutRes;

	/**
	 * Caches a row's subviews; the number view can be null, so it is checked before use.
	 */
	public static class TrackViewHolder {
		public TrackViewHolder(View rootView) {
			noValueView = rootView.findViewById(R.id.favorite_track_no_value);
			hasValueView = rootView.findViewById(R.id.favorite_track_has_value);
			nameView = (TextView)rootView.findViewById(R.id.favorite_track_name);
			numberView = (TextView)rootView.findViewById(R.id.favorite_track_number);
		}
		public final TextView nameView, numberView;
		public final View noValueView, hasValueView;

		public boolean enabled = true;

		/**
		 * Gives the number and name the normal text color when active and a very light one when
		 * not, and does nothing when there is no number view.
		 */
		public void setActive(boolean active) {
			enabled = active;
			if (numberView != null && numberView.getContext() != null) {
				final Context context = numberView.getContext();
				numberView.setTextColor(ContextCompat.getColor(context, active ? R.color.bcText : R.color.bcTextVeryLight));
				nameView.setTextColor(ContextCompat.getColor(context, active ? R.color.bcText : R.color.bcTextVeryLight));
			}
		}

		/**
		 * Only the closed (inline) row switches between its no-value and has-value sub-layouts;
		 * the drop-down row shows the name either way. The position doubles as the track number,
		 * so list index 0, shown at position 1, reads as number 1.
		 */
		public void bind(Context context, int position, CollectionTrack track, boolean isPreorder, boolean isDropDown) {
			if (!isDropDown) {
				if (track == null) {
					noValueView.setVisibility(View.VISIBLE);
					hasValueView.setVisibility(View.GONE);
				} else {
					noValueView.setVisibility(View.GONE);
					hasValueView.setVisibility(View.VISIBLE);
				}
			}

			if (numberView != null) {
				if (track != null) {
					numberView.setText(numberView.getContext().getString(R.string.favorite_track_spinner_number, position));
				} else {
					numberView.setText("");
				}
			}

			final String trackName = track == null ? context.getString(R.string.no_favorite_track) : track.getTitle();
			nameView.setText(trackName);
			// A row is dimmed only for a preorder item's non-downloadable track, the same rule
			// isEnabled applies.
			final boolean valid = !isPreorder || track == null || track.isDownloadable();
			setActive(valid);
		}
	}

	public FavoriteTrackSpinnerAdapter(Context context, CollectionItem item) {
		this(context, item, R.layout.favorite_track_item, R.layout.favorite_track_item_inline);
	}

	public FavoriteTrackSpinnerAdapter(Context context, CollectionItem item, int layoutRes, int inlineLayoutRes) {
		this.contextRef = new WeakReference<>(context);
		this.item = item;
		this.layoutRes = layoutRes;
		this.inlineLayoutRes = inlineLayoutRes;
	}

	@Override
	public int getCount() {
		return item.getTracks().size() + 1; // one more for "no favorite track"
	}

	@Override
	public Object getItem(int position) {
		// Position 0 gives null; for example, position 3 gives tracks.get(2).
		if (position == 0) {
			return null;
		} else {
			return item.getTracks().get(position - 1);
		}
	}

	@Override
	public long getItemId(int position) {
		// -1 marks the no-favorite row; every other row uses its track's own id.
		if (position == 0) {
			return -1;
		} else {
			return item.getTracks().get(position - 1).getID();
		}
	}


	@Override
	public int getItemViewType(int position) {
		return 0; // all item views have same layout
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Returns false because preorder rows can be disabled; per-row answers come from isEnabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent, false);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent, true);
	}

	@Override
	public boolean isEnabled(int position) {
		final CollectionTrack track = (CollectionTrack)getItem(position);
		// if no track (favorite is cleared) then enable
		return !item.isPreorder() || track == null || track.isDownloadable();
	}

	public View getRowView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
		Context context = contextRef.get();
		if (context == null)
			return null;

		TrackViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Drop-down rows use layoutRes and the closed spinner uses inlineLayoutRes.
			convertView = inflater.inflate(isDropDown ? layoutRes : inlineLayoutRes, parent, false);
			holder = new TrackViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TrackViewHolder)convertView.getTag();
		}

		CollectionTrack track = (CollectionTrack)getItem(position);
		holder.bind(context, position, track, item.isPreorder(), isDropDown);

		return convertView;
	}
}
