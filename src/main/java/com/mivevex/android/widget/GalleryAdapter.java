package com.mivevex.android.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import androidx.viewpager.widget.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;

import uk.co.senab.photoview.PhotoView;

public class GalleryAdapter extends PagerAdapter {
    private final LayoutInflater mInflater;
    private long[] mImageIds;
    private final boolean mImagesAreArt;
    private final int mLayout;

    /**
     * Uses the default gallery_page layout, which must contain R.id.img as a PhotoView and
     * R.id.progress.
     */
    GalleryAdapter(Context context, long[] imageIds, boolean imagesAreArt) {
        this(context, imageIds, imagesAreArt, R.layout.gallery_page);
    }

    public GalleryAdapter(Context context, long[] imageIds, boolean imagesAreArt, @LayoutRes int layout) {
        this.mImageIds = imageIds;
        this.mImagesAreArt = imagesAreArt;
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
    }

    public void setImageIds(long[] imageIds) {
        this.mImageIds = imageIds;
        // Triggers getItemPosition for each live page, so pages whose image id survives keep their
        // view and move to its new index.
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageGallery = mInflater.inflate(mLayout, container, false);
        PhotoView image = (PhotoView)imageGallery.findViewById(R.id.img);
        if (mImagesAreArt) {
            Artwork.loadIntoGalleryView(image, mImageIds[position], imageGallery.findViewById(R.id.progress));
        } else {
            Image.loadIntoGalleryView(image, mImageIds[position], imageGallery.findViewById(R.id.progress));
        }
        // getItemPosition reads this tag back as a Long, so the value must stay a long.
        imageGallery.setTag(R.id.item_tag_image_key, mImageIds[position]);
        // Stash the position on the view as well.
        imageGallery.setTag(R.id.item_tag_position_key, position);
        container.addView(imageGallery);
        return imageGallery;
    }

    @Override
    public int getCount() {
        return mImageIds.length;
    }

    /**
     * Get the position of the gallery entry based on the view tag, so that we can maintain adapter
     * position when images have been reloaded.
     * @param object the item (gallery view)
     * @return the actual position of the image in the list
     */
    @Override
    public int getItemPosition(Object object) {
        View view = (View)object;
        final long imageId = (Long) view.getTag(R.id.item_tag_image_key);
        return getPositionOfImageId(imageId);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key.
        return view.equals(o);
    }

    /**
     * Returns the first match when ids repeat, or POSITION_NONE when the id is absent.
     */
    int getPositionOfImageId(long imageId) {
        int index = POSITION_NONE;
        for (int i = 0; i < mImageIds.length; i++) {
            if (mImageIds[i] == imageId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * When starting, reset the zoom level of each child view.
     * @param container the view containing all of our children views.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

        final int len = container.getChildCount();
        for (int i = 0; i < len; i++) {
            View childView = container.getChildAt(i);
            PhotoView photoView = (PhotoView)childView.findViewById(R.id.img);
            if (photoView != null) {
                photoView.setScale(photoView.getMinimumScale());
            }
        }
    }
}
