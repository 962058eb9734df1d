package com.mivevex.android.shared.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: viewers. The image gallery with its delete button deletes the picture shown. Nothing in the
 * app starts this activity (only the manifest names it), so the test starts it on its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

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
