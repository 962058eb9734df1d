/*
 * Backs a horizontal strip of thumbnails for a merch package, using every image id of the package
 * except the first one. The count and the item lookups both shift by one, so adapter position 0
 * shows the image at index 1. Each row is inflated or recycled, then loads its image by id from
 * the band_photos cache. Only the outer sides of the first and last thumbnails get extra padding.
 */
package com.mivevex.android.merch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.generated.Controllers;

public class ThumbnailsAdapter extends BaseAdapter {
	private final PlayerApplication mApp;
	private final LayoutInflater mInflater;

	private final PackageDetails mPackageDetails;

	private final long[] mPackageImages;

	private final int mFirstItemPadding;

	public ThumbnailsAdapter(Context context, PackageDetails packageDetails) {
		mApp = (PlayerApplication)context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mPackageDetails = packageDetails;
		mPackageImages = packageDetails.getImageIds();
		// Converts 22dp to whole pixels once. The same value pads the left side of the first item
		// and the right side of the last item.
		mFirstItemPadding = (int)Controllers.views().dpToPx(22.0f);
	}

	@Override public int getCount() {
		// A package with n image ids shows n - 1 thumbnails. For example, ids {10, 11, 12} give a
		// count of 2.
		return mPackageImages.length - 1;
	}

	@Override public Object getItem(int position) {
		// With ids {10, 11, 12}, position 0 returns 11 and position 1 returns 12.
		return mPackageImages[position + 1];
	}

	@Override public long getItemId(int position) {
		return mPackageImages[position + 1];
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View thumb = convertView;
		if (thumb == null) {
			thumb = mInflater.inflate(R.layout.limited_talrevia_merch_image_thumb, parent, false);
		}

		CachedImageView img = (CachedImageView)thumb.findViewById(R.id.img);
		img.setImageCache("band_photos");
		img.setImageId(getItemId(position));
		// Left and right padding are set on every branch because a recycled view keeps the padding
		// from its previous position.
		if (position == 0) {
			// When the strip has a single thumbnail, it matches both the first and the last case,
			// but this branch runs first, so it gets only left padding.
			thumb.setPadding(mFirstItemPadding, thumb.getPaddingTop(), 0, thumb.getPaddingBottom());
		} else if (position == getCount() - 1) {
			thumb.setPadding(0, thumb.getPaddingTop(), mFirstItemPadding, thumb.getPaddingBottom());
		} else {
			thumb.setPadding(0, thumb.getPaddingTop(), 0, thumb.getPaddingBottom());
		}

		return thumb;
	}
}
