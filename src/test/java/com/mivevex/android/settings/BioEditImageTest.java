package com.mivevex.android.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.canhub.cropper.CropImage;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the edit-profile screen's photo goes through the gallery and the cropper, is uploaded, and is kept with the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class BioEditImageTest extends StandInTest {

    @Test
    public void aPickedAndCroppedPhotoIsUploadedAndSaved() throws Exception {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        Application app = RuntimeEnvironment.getApplication();
        // The device: a gallery app, and the storage permission granted.
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The settings list's "Edit profile" row opens the editor.
        BioEditActivity edit = BioEditFragmentTest.openEditProfile();
        StartRunner.idleUntil(() -> api.Controllers.getUploadController().isUploadReady());

        // The photo's edit button opens the gallery; the picked image goes to the cropper, whose
        // square crop is uploaded and made the profile image.
        assertTrue(edit.findViewById(R.id.fan_bio_img_edit).isShown() && edit.findViewById(R.id.fan_bio_img_edit).getHeight() >= 48);
        edit.findViewById(R.id.fan_bio_img_edit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.canhub.cropper.CropImageActivity", crop.intent.getComponent().getClassName());
        Intent cropped = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(
                Uri.fromFile(photo), Uri.fromFile(photo), null, new float[0], new Rect(0, 0, 40, 40), 0, new Rect(0, 0, 40, 40), 1));
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        BioEditFragment fragment = (BioEditFragment) edit.getSupportFragmentManager().getFragments().get(0);
        StartRunner.idleUntil(() -> fragment.editableBio.getImageId() > 0);
        assertEquals(9900L + server.getData().uploads.size(), fragment.editableBio.getImageId());

        // A picked file that is no image, as a device decodes it: the upload fails with its
        // message, and the uploaded photo stays.
        File notes = new File(app.getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        long uploaded = fragment.editableBio.getImageId();
        edit.findViewById(R.id.fan_bio_img_edit).performClick();
        pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        crop = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(
                Uri.fromFile(notes), Uri.fromFile(notes), null, new float[0], new Rect(0, 0, 40, 40), 0, new Rect(0, 0, 40, 40), 1)));
        StartRunner.idleUntil(() -> edit.getString(R.string.bio_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        assertEquals(uploaded, fragment.editableBio.getImageId());

        edit.findViewById(R.id.save_button).performClick();
        StartRunner.idleUntil(() -> Long.valueOf(fragment.editableBio.getImageId()).equals(server.getData().settingsOf(lena.userId).imageId));

        // With a camera app too, the edit button offers camera or gallery. On a screen made anew
        // (as on a rotation) that chooser closes, and the button opens it again.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ActivityController<BioEditActivity> again = Robolectric.buildActivity(BioEditActivity.class, edit.getIntent()).setup();
        again.get().findViewById(R.id.fan_bio_img_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) again.get().getFragmentManager().findFragmentByTag("ImageSourcePickerDialog")).getDialog().isShowing());
        again.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.get().getFragmentManager().findFragmentByTag("ImageSourcePickerDialog"));
        again.get().findViewById(R.id.fan_bio_img_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) again.get().getFragmentManager().findFragmentByTag("ImageSourcePickerDialog")).getDialog().isShowing());
    }
}
