/*
 * Shows a fullscreen pager of images with a dot indicator, opened at a chosen image.
 * onContentViewLoaded looks up the pager and indicator, and the constructor needs both set before
 * it attaches the adapter. The indicator also listens for page changes so it follows swipes.
 */
package com.mivevex.android.widget;

import android.content.Context;

import com.mivevex.android.R;

public class GalleryDialog extends FullscreenDialog {
    private final long[] mImageIds;
    private final GalleryAdapter mGalleryAdpater;

    private ViewPager mGallery;
    private CircleViewPagerIndicator mPageIndicator;

    public GalleryDialog(Context context, long[] imageIds, boolean imagesAreArt, long startImageId) {
        super(context, R.style.GalleryTheme);
        this.mImageIds = imageIds;
        mGalleryAdpater = new GalleryAdapter(getContext(), mImageIds, imagesAreArt);
        mGallery.setAdapter(mGalleryAdpater);
        mPageIndicator.setPagerAdapter(mGalleryAdpater);
        // An id of -1 opens the first page; any other id opens at the first index that holds it in
        // the array.
        final int initialPosition = startImageId == -1 ? 0 : mGalleryAdpater.getPositionOfImageId(startImageId);
        mGallery.setCurrentItem(initialPosition);
    }

    @Override
    public int getContentViewResource() {
        return R.layout.gallery_dialog;
    }

    @Override
    public void onContentViewLoaded() {
        super.onContentViewLoaded();
        mGallery = (ViewPager)findViewById(R.id.gallery);
        mPageIndicator = (CircleViewPagerIndicator)findViewById(R.id.indicator);
        mGallery.addOnPageChangeListener(mPageIndicator);
    }
}
