/*
 * Feeds a ViewPager with one page per id, loading each picture into a zoomable view as either
 * artwork or an image. Each page carries its id and position as view tags. getItemPosition maps a
 * page back to its current index through that id, so after setArtworkIds a page whose id is gone
 * reports POSITION_NONE and is dropped.
 */
package app.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.github.chrisbanes.photoview.PhotoView;

public class GalleryPagerAdapter extends PagerAdapter {

    public final boolean isArtwork;
    public final LayoutInflater inflater;
    public final int layoutId;
    public long[] artworkIds;

    public GalleryPagerAdapter(Context context, long[] artworkIds, boolean isArtwork) {
        this(context, artworkIds, isArtwork, R.layout.gallery_page);
    }

    public GalleryPagerAdapter(Context context, long[] artworkIds, boolean isArtwork, int layoutId) {
        this.artworkIds = artworkIds;
        this.isArtwork = isArtwork;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return artworkIds.length;
    }

    @Override
    public int getItemPosition(Object object) {
        View itemView = (View) object;
        // The id tag set in instantiateItem lets a page be found again after the list changes.
        Long key = (Long) itemView.getTag(R.id.item_tag_image_key);
        return indexOfId(key);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(layoutId, container, false);

        PhotoView photoView = itemView.findViewById(R.id.img);
        View progressBar = itemView.findViewById(R.id.progress);
        if (isArtwork) {
            Artwork.loadIntoGalleryView(photoView, artworkIds[position], progressBar);
        } else {
            Image.loadIntoGalleryView(photoView, artworkIds[position], progressBar);
        }

        itemView.setTag(R.id.item_tag_image_key, artworkIds[position]);
        itemView.setTag(R.id.item_tag_position_key, position);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // After each update every attached child, including the page in view, is reset to its
        // minimum zoom.
        final int n = container.getChildCount();
        for (int i = 0; i < n; ++i) {
            View item = container.getChildAt(i);
            PhotoView photoView = item.findViewById(R.id.img);
            if (photoView != null && photoView.isAttachedToWindow()) {
                // reset the zoom of attached pages to the minimum scale
                photoView.setScale(photoView.getMinimumScale());
            }
        }
    }

    /**
     * A linear scan in which the first match wins when an id repeats; no match gives
     * POSITION_NONE.
     */
    public int indexOfId(long id) {
        for (int i = 0; i < artworkIds.length; ++i) {
            if (artworkIds[i] == id) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public void setArtworkIds(long[] artworkIds) {
        // notifyDataSetChanged makes the pager call getItemPosition for each live page.
        this.artworkIds = artworkIds;
        notifyDataSetChanged();
    }
}
