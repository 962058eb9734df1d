/*
 * Opens a fullscreen pager over a list of artwork or image ids, with a dot indicator that follows
 * the page. The views are found in onContentReady during the super constructor, so the constructor
 * body can use viewPager and indicator at once. The fields have no initializers, so those values
 * are not overwritten after super returns.
 */
package app.ui.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mivevex.android.R;
import com.mivevex.android.widget.CircleViewPagerIndicator;
import androidx.viewpager.widget.ViewPager;

public class GalleryDialog extends FullscreenDialog {

    public ViewPager viewPager;
    public CircleViewPagerIndicator indicator;

    public GalleryDialog(@NonNull Context context,
                         @NonNull long[] artworkIds,
                         boolean isArtwork,
                         long initialArtworkId) {
        super(context, R.style.GalleryTheme);
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(getContext(), artworkIds, isArtwork);
        viewPager.setAdapter(adapter);
        indicator.setPagerAdapter(adapter);

        int pos = 0; // default to first item...
        // -1 means no initial id, so the first page is shown. Any other id selects the page that
        // holds it.
        if (initialArtworkId != -1) {
            pos = adapter.indexOfId(initialArtworkId); // override if they specify id...
        }
        viewPager.setCurrentItem(pos);
    }

    @Override
    public int getLayoutId() {
        return R.layout.gallery_dialog;
    }

    @Override
    public void onContentReady() {
        super.onContentReady();

        viewPager = findViewById(R.id.gallery);
        indicator = findViewById(R.id.indicator);
        viewPager.addOnPageChangeListener(indicator);
    }
}
