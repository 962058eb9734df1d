/*
 * Pager adapter that shows one zoomable photo page per ImageId. setImageIds replaces the list and
 * asks the pager to refresh. instantiateItem inflates a page, shows its progress view, starts
 * loading the image and returns the page view itself as the key object, which isViewFromObject and
 * destroyItem rely on. At the start of each update pass, every attached page is zoomed back out to
 * its minimum scale.
 */
package com.mivevex.android.shared.gallery;

import androidx.viewpager.widget.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.shared.BCPhotoView;
import com.mivevex.bcandroidshared.R;
import com.mivevex.shared.image.ImageId;

import java.util.Collections;
import java.util.List;

class GalleryAdapter extends PagerAdapter {

    /**
     * Starts empty, so getCount returns 0 until ids are set.
     */
    private List<ImageId> mImageIds = Collections.emptyList();

    void setImageIds(List<ImageId> imageIds) {
        // The list is stored, not copied, so later changes by the caller show up here.
        mImageIds = imageIds;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.shared_gallery_page, container, false);
        BCPhotoView bv = (BCPhotoView) v.findViewById(R.id.shared_img);
        v.findViewById(R.id.shared_progress).setVisibility(View.VISIBLE);

        bv.loadImageId(mImageIds.get(position));
        container.addView(v);

        return v;
    }

    @Override
    public int getCount() {
        return mImageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    public int getPositionOfImageId(ImageId imageId) {
        for (int i = 0; i < mImageIds.size(); i++) {
            if (mImageIds.get(i).equals(imageId)) {
                return i;
            }
        }

        // Returns PagerAdapter.POSITION_NONE when the id is not in the list.
        return POSITION_NONE;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

        int len = container.getChildCount();
        for (int i = 0; i < len; i++) {
            View v = container.getChildAt(i);
            BCPhotoView bv = (BCPhotoView) v.findViewById(R.id.shared_img);
            bv.setScale(bv.getMinimumScale());
        }
    }

}
