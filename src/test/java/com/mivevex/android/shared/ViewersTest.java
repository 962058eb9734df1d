package com.mivevex.android.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.base.GalleryDialog;
import com.mivevex.android.shared.gallery.ImageGalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: viewers. A video opens full screen on its URL; the gallery opens on the picture asked for, and its dots follow the pages. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    @Test
    public void videoPlayerTakesTheUrl() {
        StartRunner.launch();
        TellaTo.getInstance().openVideo("http://localhost:8095/video/1.mp4");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        com.mivevex.android.widget.FullscreenVideoPlayer player = Robolectric
                .buildActivity(com.mivevex.android.widget.FullscreenVideoPlayer.class, intent).setup().get();

        assertTrue(player.videoView.isShown());
        assertEquals("http://localhost:8095/video/1.mp4", shadowOf(player.videoView).getVideoURIString());
    }

    @Test
    public void galleryOpensOnTheChosenPictureAndItsDotsFollow() {
        Activity root = StartRunner.launch();
        GalleryDialog gallery = new GalleryDialog(root, new long[] {9201, 9202, 9203}, true, 9202);
        gallery.show();

        assertTrue(gallery.isShowing());
        assertEquals(1, gallery.viewPager.getCurrentItem());
        gallery.viewPager.setCurrentItem(2);
        assertEquals(2, gallery.indicator.currentPage);
    }

    @Test
    public void imageGalleryDeletesThePictureShown() {
        StartRunner.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class);
        intent.putStringArrayListExtra("com.mivevex.imageIds", new ArrayList<>(Arrays.asList("a9201", "a9202")));
        intent.putExtra("com.mivevex.startIndex", 1);
        intent.putExtra("com.mivevex.title", "Cover art");
        intent.putExtra("com.mivevex.showDeleteButton", true);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        assertEquals("Cover art", gallery.titleView.getText().toString());
        assertTrue(gallery.viewPager.isShown());

        gallery.deleteButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(gallery.isFinishing());
        assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra("com.mivevex.selectedIndex", -1));
    }
}
