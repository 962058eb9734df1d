/*
 * Adapter for the collection grid. It binds cursor rows to cells that show art, title, artist and
 * a badge, and forwards cell taps to the fragment. The fragment is held weakly and passed to each
 * holder both as the factory that turns a cursor row into a CollectionGridItem and as the click
 * listener. If the fragment has been collected, binding logs an error and taps are dropped. Thumb
 * size, banner size, creation time and network state are fixed into each holder when it is
 * created.
 */
package com.mivevex.android.collection;

import android.content.res.Resources;
import android.database.Cursor;
import androidx.core.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.collection.model.CollectionGridItem;
import com.mivevex.android.collection.model.CollectionGridItemFactory;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.shared.widget.recyclerview.CursorAdapter;
import com.mivevex.android.widget.BadgeView;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

class CollectionAdapter extends CursorAdapter<CollectionAdapter.ViewHolder> {
	/**
	 * Padding per side. Twice this value, converted to pixels, is taken off the thumbnail size.
	 */
	private final static int PADDING = 4; // dips
	/**
	 * Shared by every adapter in the process, so the thumb size only grows. For example, if a
	 * first adapter computes 284 px and a later one computes 250, both use 284.
	 */
	private static int sMaxThumbSize = 0;
	private int thumbSize;
	private int bannerSize;
	private long createTime;
	/**
	 * Three days in seconds (259200), compared with purchase dates, which are also in seconds.
	 */
	private final static long NEW_RELEASE_SASH_DURATION = 3 * 24 * 60 * 60;
	private boolean networkConnected;
	private final WeakReference<CollectionFragment> mFragment;

	CollectionAdapter(CollectionFragment fragment, int thumbnailSize) {
		super("token");
		mFragment = new WeakReference<>(fragment);
		networkConnected = Controllers.network().isConnected();
		// For example, thumbnailSize 300 at a density where 8 dips are 16 px gives 284.
		int tempThumbSize = thumbnailSize - Math.round(Controllers.views().dipToPixels(PADDING * 2));
		this.thumbSize = sMaxThumbSize;
		if(tempThumbSize > sMaxThumbSize){
			sMaxThumbSize = tempThumbSize;
			this.thumbSize = sMaxThumbSize;
		}
		// The badge banner is 55% of the thumb, rounded: 284 gives 156.
		this.bannerSize = Math.round(thumbSize * .55f);
		// A nanoTime reading, compared later with nanoTime to decide whether a badge still
		// animates in.
		this.createTime = System.nanoTime();
	}

	void setNetworkConnected(boolean x) {
		// Passing the same value does nothing. A change rebinds every row.
		if (networkConnected != x) {
			this.networkConnected = x;
			notifyDataSetChanged();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inf = LayoutInflater.from(parent.getContext());
		// The fragment is passed twice, once as the factory and once as the listener, and may be
		// null if it has already been collected.
		return new ViewHolder(inf.inflate(ViewHolder.LAYOUT, parent, false),
				mFragment.get(), thumbSize, bannerSize, createTime, networkConnected, mFragment.get());
	}
	
	interface OnItemClickListener {
		void onItemClicked(View view);
	}

	public static final class ViewHolder extends CursorAdapter.ViewHolder implements View.OnClickListener, MonkeyableHolder {
		public static final int LAYOUT = R.layout.collection_item_view;
		private final WeakReference<CollectionGridItemFactory> mItemFactory;
		private final int mThumbSize;
		private final int mBannerSize;
		private final long mCreateTime;
		private WeakReference<OnItemClickListener> mListener;
		private final boolean mNetworkConnected;
		private final TextView mTitleText;
		private final TextView mArtistText;
		private final ImageView mArtView;
		private final BadgeView mBadgeView;
		private final View mBowView;

		public ViewHolder(View itemView, CollectionGridItemFactory itemFactory, int thumbSize, int bannerSize, long createTime, boolean networkConnected, OnItemClickListener listener) {
			super(itemView);
			mItemFactory = new WeakReference<>(itemFactory);
			mThumbSize = thumbSize;
			mBannerSize = bannerSize;
			mCreateTime = createTime;
			mListener = new WeakReference<>(listener);
			mNetworkConnected = networkConnected;
			mTitleText = (TextView) itemView.findViewById(R.id.item_title);
			mArtistText = (TextView) itemView.findViewById(R.id.item_artist);
			mArtView = (ImageView) itemView.findViewById(R.id.item_image);
			mBadgeView = (BadgeView) itemView.findViewById(R.id.item_badge);
			mBowView = itemView.findViewById(R.id.item_bow);
			itemView.setOnClickListener(this);
		}

		@Override
		protected void onBind(int position, Cursor c) {
			CollectionGridItemFactory factory = mItemFactory.get();
			if ( factory == null ) {
				BCLog.uiLog.e(new NullPointerException("no collection grid item factor"));
				return;
			}
			CollectionGridItem item = factory.buildCollectionGridItem(c);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mArtView.getLayoutParams();
			Resources resources = itemView.getResources();
			Resources.Theme theme = itemView.getContext().getTheme();

			params.width = mThumbSize;
			params.height = mThumbSize;
			mArtView.setLayoutParams(params);

			Artwork.loadIntoCollectionGrid(mArtView, item.getArtId());
			mTitleText.setText(item.getTitle());
			mArtistText.setText(item.getArtist());
			setupBadge(item, mBannerSize, mCreateTime);

			itemView.setTag(R.id.item_tag_talrevia_id, item.tag());
			itemView.setTag(R.id.item_tag_band_id, item.getBandId());
			// A cell counts as available when its item is cached or the network is connected at
			// bind time.
			if (item.isCached() || Controllers.network().isConnected()) {
				// Reset generic gray scale highlighting if entity is available.
				mArtView.setColorFilter(0);
				mTitleText.setTextColor(ResourcesCompat.getColor(resources, R.color.listItemText, theme));
				mArtistText.setTextColor(ResourcesCompat.getColor(resources, R.color.listItemText, theme));
			} else {
				// Use generic gray scale highlighting for "offline" items
				mArtView.setColorFilter(0xc0dfdfdf);
				mTitleText.setTextColor(ResourcesCompat.getColor(resources, R.color.listItemTextFaint, theme));
				mArtistText.setTextColor(ResourcesCompat.getColor(resources, R.color.listItemTextFaint, theme));
			}
		}

		void setupBadge(CollectionGridItem item, int bannerSize, long createTime) {
			Resources resources = itemView.getResources();
			Resources.Theme theme = itemView.getContext().getTheme();
			PlayerApplication app = (PlayerApplication) itemView.getContext().getApplicationContext();


			// The preorder badge takes priority over the new and gift badges, and a preorder never
			// shows the bow.
			if (item.isPreorder()) {
				mBadgeView.update(bannerSize, bannerSize,
						ResourcesCompat.getColor(resources, R.color.badgePreorderBG, theme),
						app.getString(R.string.util_badge_preorder)
				);
				// Within 10 seconds (10,000,000,000 ns) of the adapter's creation, the badge goes
				// through animateIn. Later binds just make it visible.
				if (System.nanoTime() - createTime < 10000000000L) {
					animateIn(mBadgeView, bannerSize);
				} else {
					mBadgeView.setVisibility(View.VISIBLE);
				}
				mBowView.setVisibility(View.GONE);
			} else if (item.getPurchaseDate() > (System.currentTimeMillis() / 1000L - NEW_RELEASE_SASH_DURATION)) {
				int resID;
				if (item.isGift()) {
					resID = R.string.util_badge_gift;
				} else {
					resID = R.string.util_badge_new;
				}
				mBadgeView.update(bannerSize, bannerSize,
						ResourcesCompat.getColor(resources, R.color.badgeNewBG, theme),
						app.getString(resID));
				if (System.nanoTime() - createTime < 10000000000L) {
					animateIn(mBadgeView, bannerSize);
				} else {
					mBadgeView.setVisibility(View.VISIBLE);
				}
				mBowView.setVisibility(item.isGift() ? View.VISIBLE : View.GONE);
			} else {
				// Both views are hidden explicitly because RecyclerView reuses holders that may
				// have shown a badge for another row.
				mBadgeView.setVisibility(View.GONE);
				mBowView.setVisibility(View.GONE);
			}

		}

		void animateIn(View badge, int y) {
			badge.setVisibility(View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			// The listener is held weakly, and once it has been collected, taps are ignored.
			OnItemClickListener listener = mListener.get();
			if(listener != null){
				listener.onItemClicked(v);
			}
		}

		@Override
		public void monkeyTestAction(MonkeyController monkey) {
			itemView.performClick();
		}
	}
}
