/*
 * Feeds a view pager one photo page per image id in the public list. Each page inflates its
 * layout, shows its revealed view and passes the id to its photo view. Pages are keyed by their
 * root view, which is added to and removed from the container directly. Before each update pass,
 * every page already in the container has its photo view zoomed back to its minimum scale.
 * setImages swaps the list and notifies the pager so that the page count and pages refresh.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.shared.ui.BCPhotoView;
import com.mivevex.shared.image.ImageId;

import java.util.Collections;
import java.util.List;

import app.resources2.LayoutIds;
import app.resources2.ViewIdRes;
import androidx.viewpager.widget.PagerAdapter;

public class PhotoPagerAdapter extends PagerAdapter {
    /**
     * Starts empty, so getCount returns 0 until setImages supplies a list.
     */
    public List<ImageId> imageIds = Collections.emptyList();

    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its root view itself, which is what instantiateItem returns.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching; the root is added to the container explicitly below and
        // removed again in destroyItem.
        View root = LayoutInflater.from(container.getContext()).inflate(LayoutIds.photo_page, container, false);
        BCPhotoView photoView = (BCPhotoView) root.findViewById(ViewIdRes.photo_view);
        root.findViewById(ViewIdRes.revealed_view).setVisibility(View.VISIBLE);
        // Position must be below the list size, or get throws.
        photoView.setImageId(imageIds.get(position));
        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Reset each photo's zoom to min.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        int count = container.getChildCount();
        for (int i=0; i<count; ++i) {
            // Every child of the container is expected to be a page holding a photo_view.
            BCPhotoView pv = (BCPhotoView)(container.getChildAt(i).findViewById(ViewIdRes.photo_view));
            pv.setScale(pv.getMinimumScale());
        }
    }

    public void setImages(List<ImageId> imageIds) {
        this.imageIds = imageIds;
        notifyDataSetChanged();
    }
}
