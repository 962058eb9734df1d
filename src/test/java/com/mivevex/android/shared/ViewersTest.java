package com.mivevex.android.shared;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.collection.CollectionSyncTest;
import app.ui.base.GalleryDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: viewers. On a merch item's page, a tapped thumbnail opens the gallery of the item's pictures
 * on that picture, and its dots follow the pages. (A message's video: app.messaging.MessageVideoTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class ViewersTest extends StandInTest {

    @Test
    public void galleryOpensOnTheTappedPictureAndItsDotsFollow() {
        Activity root = StartRunner.launch();
        TellaTo.getInstance().openMerch(101, 701);
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> root.findViewById(R.id.thumbnails) != null
                && ((RecyclerView) root.findViewById(R.id.thumbnails)).getChildCount() == 2);

        // The cassette has three pictures; the strip leaves out the first, so its first thumb is the second.
        View thumb = ((RecyclerView) root.findViewById(R.id.thumbnails)).getChildAt(0);
        assertTrue(thumb.isShown() && thumb.getWidth() > 0 && thumb.getHeight() > 0);
        thumb.performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof GalleryDialog);
        GalleryDialog gallery = (GalleryDialog) ShadowDialog.getLatestDialog();
        assertTrue(gallery.isShowing());
        assertEquals(3, gallery.viewPager.getAdapter().getCount());
        StartRunner.idleUntil(() -> shownPicture(gallery) == 9702L);
        assertEquals(1, gallery.indicator.currentPage);

        gallery.viewPager.setCurrentItem(2);
        assertEquals(2, gallery.indicator.currentPage);
    }

    /** The image id of the gallery's page in view once its picture has loaded, else -1. */
    static long shownPicture(GalleryDialog gallery) {
        for (int i = 0; i < gallery.viewPager.getChildCount(); i++) {
            View page = gallery.viewPager.getChildAt(i);
            if (page.getLeft() == gallery.viewPager.getScrollX()
                    && ((ImageView) page.findViewById(R.id.img)).getDrawable() != null) {
                return (Long) page.getTag(R.id.item_tag_image_key);
            }
        }
        return -1;
    }
}
