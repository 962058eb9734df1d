/*
 * Edits a profile bio held in one EditableBio working copy, which every screen action writes into.
 * Name, bio text and website are edited in a shared text dialog whose validator this fragment
 * builds per field; location comes back from a search activity result; profile and banner images
 * go through a ProfileImagePicker whose callbacks store paths or ids and refresh the image views.
 * The copy is loaded in onCreate from saved state or the bio controller, written back in
 * onSaveInstanceState, and sent to the controller only when the save button is pressed. A network
 * observer, added in onResume and removed in onPause, enables or disables saving and fades an
 * offline notice in or out. Image type 0 means the profile image and 1 the banner throughout.
 */
package com.mivevex.android.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.ArtView;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observer;

import api.Controllers;

import app.search4.EditTextDialogFragment;

import androidx.activity.result.ActivityResultLauncher;

import app.imagepicker.ProfileImagePicker;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;


import app.settings.BioEditPermissions;

import app.support2.ResultProvider;

import app.ui.common.BaseFragment;

public class BioEditFragment
extends BaseFragment
    implements EditTextDialogFragment.ValidatorProvider, ProfileImagePicker.ImagePickerCallbacks,
               ResultProvider {

    /**
     * Validator for one text field. Subclasses write the submitted value into editableBio through
     * onValueSaved. The fragment is held through a WeakReference, so getEditTextView can return
     * null once it has been collected.
     */
    public abstract static class EditTextRequest extends EditTextDialogFragment.Validator {

        public final WeakReference<BioEditFragment> fragmentRef;

        /**
         * Id of the TextView that shows the field's value; createValidator also matches it against
         * the dialog's target request code.
         */
        public final int viewId;
        /**
         * Text resource shown in the field when the submitted value is empty.
         */
        public final int hintResId;
        public final int maxLength;

        public EditTextRequest(BioEditFragment fragment, EditTextDialogFragment d, int viewId,
                int hintResId, int maxLength) {
            super(d);
            this.fragmentRef = new WeakReference<>(fragment);
            this.viewId = viewId;
            this.hintResId = hintResId;
            this.maxLength = maxLength;
        }

        public abstract void onValueSaved(String value);

        @Override
        public int getMaxLength() {
            return maxLength;
        }

        @Override
        public boolean requiresChange() {
            return false;
        }

        @Override
        public void onSubmit() {
            // Order matters: the field view is updated and pulsed first, then the value is stored,
            // then the dialog is cancelled. For example, an empty name puts the hint text in the
            // view and stores null, while an empty website is turned into "" by its own
            // onValueSaved.
            String value = fragment.getInputText();
            // an empty value shows the hint and is saved as null
            boolean isEmpty = TextUtils.isEmpty(value);
            TextView textView = getEditTextView();
            if (textView != null) {
                if (isEmpty) {
                    textView.setText(hintResId);
                } else {
                    textView.setText(value);
                }
                pulseRipple(textView);
            }
            String finalValue = isEmpty ? null : value;
            onValueSaved(finalValue);
            cancel();
        }

        /**
         * After 300 ms, looks for a RippleDrawable background on v or its nearest View ancestor,
         * sets it to pressed and enabled, then clears the state 200 ms later. For example, a plain
         * TextView inside a container with a ripple background makes the container flash. If a
         * parent that is not a View is reached first, nothing happens.
         */
        public final void pulseRipple(final View v) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable background = v.getBackground();
                    View currV = v;
                    // walk up the hierarchy to the nearest view with a ripple background
                    while (!(background instanceof RippleDrawable)) {
                        if (currV.getParent() == null || !(currV.getParent() instanceof View)) {
                            // no ripple found in the hierarchy, just give up
                            return;
                        }
                        currV = (View) currV.getParent();
                        background = currV.getBackground();
                    }
                    final RippleDrawable ripple = ((RippleDrawable) background);
                    ripple.setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty state array takes the ripple out of its pressed state.
                            ripple.setState(new int[]{});
                        }
                    }, 200);
                }
            }, 300);
        }

        /**
         * Returns null when the fragment has been collected or getView() gives no view, so callers
         * must handle null.
         */
        public final TextView getEditTextView() {
            // A null here means the fragment has been collected.
            BioEditFragment f = fragmentRef.get();
            if (f == null) {
                return null;
            }

            View baseView = f.getView();
            if (baseView == null) {
                return null;
            }

            return (TextView) baseView.findViewById(viewId);
        }
    }

    /**
     * One builder is shared by the three text fields. Each click listener sets title and text
     * before show, so nothing from an earlier field carries over, and the request code passed to
     * show becomes the target request code that createValidator reads.
     */
    public final EditTextDialogFragment.Builder textDialogBuilder =
            new EditTextDialogFragment.Builder(R.string.fan_bio_name_hint)
                    .setLayoutId(R.layout.edit_text_dialog_fragment)
                    .setPositiveTitle(R.string.save_capital)
                    .setTheme(R.style.AppTheme_EditTextDialogFragment);
    /**
     * Re-reads reachability from the platform network monitor on each notification and does not use arg.
     */
    public final Observer accountObserver =
            (o, arg) -> updateOfflineState(Platform.getNetwork().isConnected());
    public final ActivityResultLauncher<CropImageContractOptions> activityResultLauncher =
            registerForActivityResult(new CropImageContract(), result -> this.imageSourcePicker.onCropResult(result));

    /**
     * Working copy of the bio that every edit writes into, and that the save button sends whole.
     */
    public EditableBio editableBio;
    /**
     * Replaced on each chooser call, so picker callbacks and results belong to the most recently
     * chosen image type.
     */
    public ProfileImagePicker imageSourcePicker;
    public Button saveButton;
    public TextView offlineProfileTitle;
    public TextView offlineProfileLabel;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the controller copy, so unsaved edits survive recreation. The key
        // must match the one written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("editable_bio")) {
            editableBio = savedInstanceState.getParcelable("editable_bio");
        } else {
            editableBio = Controllers.getBioController().getEditableBio();
        }
    }

// public methods

    @Override
    public EditTextDialogFragment.Validator createValidator(EditTextDialogFragment f) {
        // Chooses the validator by the dialog's target request code, which the click listeners set
        // to the field's view id. Name and website allow 100 characters and bio allows 500. Any
        // other code ends in an AssertionError.
        if (f.getTargetRequestCode() == R.id.fan_bio_name) {
            return new EditTextRequest(this, f, R.id.fan_bio_name, R.string.fan_bio_name_hint,
                    100) {
                @Override
                public void attachTo(EditText editText) {
                    super.attachTo(editText);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }

                @Override
                public void onValueSaved(String value) {
                    // A null value clears the name.
                    BioEditFragment.this.editableBio.setName(value);
                }
            };
        } else if (f.getTargetRequestCode() == R.id.fan_bio_bio) {
            return new EditTextRequest(this, f, R.id.fan_bio_bio, R.string.fan_bio_bio_hint,
                    500) {
                @Override
                public void attachTo(EditText editText) {
                    super.attachTo(editText);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }

                @Override
                public void onValueSaved(String value) {
                    BioEditFragment.this.editableBio.setBio(value);
                }
            };
        } else if (f.getTargetRequestCode() == R.id.fan_bio_website) {
            return new EditTextRequest(this, f, R.id.fan_bio_website, R.string.fan_bio_website_hint,
                    100) {
                @Override
                public void attachTo(EditText editText) {
                    super.attachTo(editText);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                }

                @Override
                public void onValueSaved(String value) {
                    // Unlike name and bio, an empty website is stored as "" rather than null.
                    BioEditFragment.this.editableBio.setWebsite(
                            value == null ? "" : value);
                }
            };
        }
        throw new AssertionError("Invalid edit text dialog fragment request code: " + f.getTargetRequestCode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bio_edit_fragment, container, false);

        // Opens the shared dialog for the name, prefilled with the current value, with the name
        // view id as request code.
        view.findViewById(R.id.fan_name_container)
                .setOnClickListener(v -> textDialogBuilder.setTitle(R.string.fan_bio_name_hint)
                        .setText(editableBio.getName())
                        .show(getFragmentManager(), BioEditFragment.this, R.id.fan_bio_name));

        TextView nameTextView = view.findViewById(R.id.fan_bio_name);
        // Empty values leave whatever text the layout gives the view. The bio and website fields
        // below follow the same rule.
        if (!TextUtils.isEmpty(editableBio.getName())) {
            nameTextView.setText(editableBio.getName());
        }

        TextView bioTextView = view.findViewById(R.id.fan_bio_bio);
        if (!TextUtils.isEmpty(editableBio.getBio())) {
            bioTextView.setText(editableBio.getBio());
        }
        // The bio listener sits on the text view itself, not on a container like name and website;
        // onDestroyView clears it by the same id.
        bioTextView.setOnClickListener(v -> textDialogBuilder.setTitle(R.string.fan_bio_bio_hint)
                .setText(editableBio.getBio())
                .show(getFragmentManager(), BioEditFragment.this, R.id.fan_bio_bio));

        view.findViewById(R.id.fan_website_container)
                .setOnClickListener((v) -> {
                    textDialogBuilder.setTitle(R.string.fan_bio_website_hint)
                        .setText(editableBio.getWebsite())
                        .show(getFragmentManager(), BioEditFragment.this, R.id.fan_bio_website);
                });
        TextView websiteTextView = view.findViewById(R.id.fan_bio_website);
        if (!TextUtils.isEmpty(editableBio.getWebsite())) {
            websiteTextView.setText(editableBio.getWebsite());
        }

        // The picked location comes back in onActivityResult under LOCATION_REQUEST_CODE.
        view.findViewById(R.id.fan_location_container).setOnClickListener(v -> {
            Intent locationIntent = new Intent(v.getContext(), BioLocationSearchActivity.class);
            locationIntent.setAction(Intent.ACTION_VIEW);
            startActivityForResult(locationIntent, BioLocationSearchActivity.LOCATION_REQUEST_CODE);
        });
        if (editableBio.getLocation() != null) {
            ((TextView) view.findViewById(R.id.fan_bio_location)).setText(editableBio.getLocation().toString());
        }

        // Both image buttons go through BioEditPermissions, which later calls showBioImageChooser
        // or showBannerImageChooser. Permission results come back through
        // onRequestPermissionsResult.
        view.findViewById(R.id.fan_bio_img_edit).setOnClickListener((v) -> BioEditPermissions.showBioImageChooserWithCheck(BioEditFragment.this));
        view.findViewById(R.id.fan_banner_img_edit).setOnClickListener((v) -> BioEditPermissions.showBannerImageChooserWithCheck(BioEditFragment.this));

        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener((v) -> {
            // Sends the whole working copy. Both callbacks check getContext() before touching UI,
            // since the save may finish after the fragment is gone.
            Promise<Boolean> promise = Controllers.getBioController().saveEditableBio(editableBio);
            promise.addSuccessListener(new SaveSuccessCallback(BioEditFragment.this))
                .addFailureListener(new SaveFailureCallback(BioEditFragment.this));
        });

        // These two views and saveButton must be set before updateOfflineState runs, which is why
        // the offline check comes after them.
        offlineProfileTitle = view.findViewById(R.id.offline_profile_title);
        offlineProfileLabel = view.findViewById(R.id.offline_profile_label);

        // Only the offline case is applied here. Later changes arrive through accountObserver once
        // onResume registers it.
        if (!Platform.getNetwork().isConnected()) {
            updateOfflineState(Platform.getNetwork().isConnected());
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When there is no view, every result is dropped, including image picker results.
        View view = getView();
        if (view == null) {
            return; // fragment view has been destroyed
        }

        // Every request code other than the location one is routed to the image picker, if one exists.
        if (requestCode != BioLocationSearchActivity.LOCATION_REQUEST_CODE) {
            // No picker exists until a chooser has been opened.
            if (imageSourcePicker != null) {
                imageSourcePicker.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The location comes from the "location" extra; the field shows its toString().
            LocationItem location = data.getParcelableExtra("location");
            editableBio.setLocation(location);
            ((TextView) view.findViewById(R.id.fan_bio_location)).setText(location.toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getView();
        if (view == null) {
            return; // fragment view has been destroyed
        }
        // Clears the same seven click listeners that onCreateView set, looked up by the same ids.
        view.findViewById(R.id.fan_name_container).setOnClickListener(null);
        view.findViewById(R.id.fan_bio_bio).setOnClickListener(null);
        view.findViewById(R.id.fan_website_container).setOnClickListener(null);
        view.findViewById(R.id.fan_location_container).setOnClickListener(null);
        view.findViewById(R.id.fan_bio_img_edit).setOnClickListener(null);
        view.findViewById(R.id.fan_banner_img_edit).setOnClickListener(null);
        view.findViewById(R.id.save_button).setOnClickListener(null);
    }

    @Override
    public boolean hasOverflowMenu() {
        return true;
    }

    @Override
    public void onImageFileSaved(int imageType, String filePath) {
        // Stores the local path of the picked image. The update methods prefer a server id above
        // 0, so the local file is shown only while the matching id is 0 or less.
        if (imageType == 0) {
            editableBio.setImageStoragePath(filePath);
            updateBioImageView();
        } else if (imageType == 1) {
            editableBio.setBannerImageStoragePath(filePath);
            updateBannerImageView();
        }
    }

    @Override
    public void onUploadStarted(int imageType) {
        // The progress view shown here is hidden again by the completion listener in
        // onUploadSucceeded or by onUploadFailed.
        View view = this.getView();
        if (view != null) {
            if (imageType == 0) {
                view.findViewById(R.id.fan_bio_img_progress).setVisibility(View.VISIBLE);
            } else if (imageType == 1) {
                view.findViewById(R.id.fan_banner_img_progress).setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onUploadSucceeded(int imageType, BitmapUploadResponse uploadResponse) {
        // An upload is turned into a profile or banner image by the controller. Success stores the
        // new image id and response in the copy and refreshes the view. Failure shows a toast. The
        // completion listener hides the progress view either way.
        if (imageType == 0) {
            Controllers.getBioController().makeProfileImage(uploadResponse)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<MakeImageResponse>() {
                @Override
                public void onSuccessOnMainThread(MakeImageResponse makeImageResponse) {
                    editableBio.setImageId(makeImageResponse.getImageId());
                    editableBio.setImageUploadResponse(makeImageResponse);
                    updateBioImageView();
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable throwable) {

                    // All three listeners run on the main thread, so each checks that the fragment
                    // still has a context or view before touching UI.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    // When the server returned validation errors, only the first one picks the
                    // message, through buildUploadErrorMessage. Any other failure gets the generic
                    // upload-failed text.
                    if (throwable instanceof GsonErrorResponseException) {
                        GsonErrorResponseException errEx = (GsonErrorResponseException) throwable;
                        if (errEx.getResponse() != null && errEx.getResponse().getValidationErrors() != null) {
                            Toast.makeText(context, buildUploadErrorMessage(context,
                                    (ValidationError) errEx.getResponse().getValidationErrors().get(0)),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();

                }
            }).addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    view.findViewById(R.id.fan_bio_img_progress).setVisibility(View.GONE);
                }
            });
        } else if (imageType == 1) {
            Controllers.getBioController().makeBannerImage(uploadResponse)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<MakeImageResponse>() {
                @Override
                public void onSuccessOnMainThread(MakeImageResponse makeImageResponse) {
                    // Mirrors the profile branch above, but stores a banner id and response and
                    // hides the banner progress view.
                    editableBio.setBannerId(makeImageResponse.getImageId());
                    editableBio.setBannerUploadResponse(makeImageResponse);
                    updateBannerImageView();
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable throwable) {

                    Context context = getContext();
                    if (context == null) { // fragment has been detached
                        return;
                    }
                    if (throwable instanceof GsonErrorResponseException) {
                        GsonErrorResponseException errEx = (GsonErrorResponseException) throwable;
                        if (errEx.getResponse() != null && errEx.getResponse().getValidationErrors() != null) {
                            Toast.makeText(context, buildUploadErrorMessage(context,
                                    (ValidationError) errEx.getResponse().getValidationErrors().get(0)),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();

                }
            }).addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    view.findViewById(R.id.fan_banner_img_progress).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onUploadFailed(int imageType, Throwable t, String message) {
        // Any type other than 0 is labelled as the banner in the log.
        LOG.errorException(t, "Error uploading image for type:",
                ((imageType == 0) ? "bio image" : "banner image"), ":", message);

        View view = getView();
        if (view != null) {
            Toast.makeText(view.getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
            if (imageType == 0) {
                view.findViewById(R.id.fan_bio_img_progress).setVisibility(View.GONE);
            } else if (imageType == 1) {
                view.findViewById(R.id.fan_banner_img_progress).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveFailed(int imageType, Throwable t, String message) {
        // Covers failure to store the picked image locally, which happens before any upload.
        LOG.errorException(t, "Error storing image for type:",
                ((imageType == 0) ? "bio image" : "banner image"), ":", message);
        Toast.makeText(getContext(), R.string.bio_image_storage_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onImageRemoved(int imageType) {
        // Only the banner can be removed; showBannerImageChooser offers removal only when a banner
        // exists.
        if (imageType == 1) {
            // With id 0 and no local path, updateBannerImageView shows the plain color.
            editableBio.setBannerId(0);
            editableBio.setBannerImageStoragePath(null);
            updateBannerImageView();
        } else {
            LOG.warn("image delete request not supported for profile image");
        }
    }

    @Override
    public void onPrecannedBannerSelected(int imageType, PrecannedBanner banner) {
        // Ignored for the profile image. The banner's own id and its image id are stored together.
        if (imageType == 1) {
            editableBio.setPrecannedBannerId(banner.getId(), banner.getImageId());
            updateBannerImageView();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putParcelable("editable_bio", editableBio);
    }


    public void showBioImageChooser() {
        // Profile image picker, type 0, never offers to delete the old image.
        imageSourcePicker = new ProfileImagePicker(getBaseActivityOrNull(), BioEditFragment.this,
                BioEditFragment.this, 0);
        imageSourcePicker.showImageOptions(getBaseActivityOrNull(), R.string.settings_label_set_bio_image, false);
    }

    public void showBannerImageChooser() {
        imageSourcePicker = new ProfileImagePicker(getBaseActivityOrNull(), BioEditFragment.this,
                BioEditFragment.this, 1);
        // Delete is offered under the same two conditions under which updateBannerImageView shows
        // an image. For example, with a banner id of 0 and no local path, there is no delete
        // option.
        boolean showDeleteOldOption = editableBio.getBannerId() > 0 || editableBio.getBannerImageStoragePath() != null;
        imageSourcePicker.showImageOptions(getBaseActivityOrNull(), R.string.settings_label_set_banner_image, showDeleteOldOption);
    }

// ResultProvider methods

    @Override
    public ActivityResultLauncher<CropImageContractOptions> getResults() {
        // Gives out the crop launcher registered at construction, whose results are forwarded to
        // imageSourcePicker.
        return activityResultLauncher;
    }

// Fragment override methods

    @Override
    public void onPause() {
        super.onPause();
        // Removes the observer that onResume adds, so the pair stays balanced across pause and
        // resume.
        Platform.getNetwork().getObservable().deleteObserver(accountObserver);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        // Permission results go to the same helper the image edit buttons go through.
        BioEditPermissions.handlePermissionResult(this, permissionRequestCode, grantResults);
    }

    @Override
    public void onResume() {
        // Runs on each resume: the toolbar becomes the activity's action bar again, both image
        // views are redrawn from the copy, and the network observer is added last so that onPause
        // can remove it.
        super.onResume();
        View view = getView();
        if (view == null) { // fragment has been detached
            return;
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        getBaseActivityOrNull().setSupportActionBar(toolbar);
        updateBioImageView();
        updateBannerImageView();
        Platform.getNetwork().getObservable().addObserver(accountObserver);
    }


    /**
     * Fades the view to alpha 0 over the platform's short animation time, then sets it GONE.
     * view.animate() returns the same animator on every call, so the listener is removed at the
     * end, or a later showView on this view could end with it hidden.
     */
    public final void hideView(final TextView view) {
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        final ViewPropertyAnimator propertyAnimator = view.animate();
        propertyAnimator.setDuration(animationDuration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                propertyAnimator.setListener(null);
            }
        });
    }

    /**
     * Fades the view to alpha 1; it becomes VISIBLE only when the animation ends. The listener is
     * removed for the same reason as in hideView.
     */
    public final void showView(final TextView view) {
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        final ViewPropertyAnimator propertyAnimator = view.animate();
        propertyAnimator.setDuration(animationDuration).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
                propertyAnimator.setListener(null);
            }
        });
    }

    /**
     * true enables saving and fades both offline views out; false disables saving and fades them
     * in. It needs the fields that onCreateView sets.
     */
    public final void updateOfflineState(boolean netReachable) {
        if (netReachable) {
            saveButton.setEnabled(true);
            hideView(offlineProfileTitle);
            hideView(offlineProfileLabel);
        } else {
            saveButton.setEnabled(false);
            showView(offlineProfileLabel);
            showView(offlineProfileTitle);
        }
    }

    /**
     * Picks the banner source in priority order: a server banner id above 0, then a local file
     * path, then the aqua color. For example, after onImageRemoved sets the id to 0 and the path
     * to null, the color is shown.
     */
    public final void updateBannerImageView() {
        View view = getView();
        if (view == null) { // fragment has been detached
            return;
        }
        ImageView imageView = view.findViewById(R.id.fan_banner_img);
        if (editableBio.getBannerId() > 0) {
            Image.loadBannerImageInto(imageView, editableBio.getBannerId(), false);
        } else if (editableBio.getBannerImageStoragePath() != null) {
            Image.loadBannerImageFromPathInto(imageView, editableBio.getBannerImageStoragePath());
        } else {
            imageView.setImageResource(R.color.shared_bc_aqua);
        }
    }

    /**
     * Uses the same priority as the banner: server image id, then local path. A white border 2
     * wide is drawn only when an image is loaded; otherwise the border width is set to 0.
     */
    public final void updateBioImageView() {
        View view = getView();
        if (view == null) { // fragment has been detached
            return;
        }
        ArtView imageView = view.findViewById(R.id.fan_bio_img);
        if (editableBio.getImageId() > 0) {
            Image.loadFanImageInto(imageView, editableBio.getImageId());
            imageView.setBorderColor(Color.WHITE);
            imageView.setBorderWidth(2);
        } else if (editableBio.getImageStoragePath() != null) {
            Image.loadFanImageFromPathInto(imageView, editableBio.getImageStoragePath());
            imageView.setBorderColor(Color.WHITE);
            imageView.setBorderWidth(2);
        } else {
            imageView.setBorderWidth(0);
        }
    }


    /**
     * Lets SaveFailureCallback, a separate class, log through this fragment's logger.
     */
    public static BCLog getLog() {
        return LOG;
    }

    /**
     * Maps the first validation error code to a message. "imageBad" and "imageFileTooLarge" get
     * specific texts; any other code, including null, keeps the generic upload-failed text.
     */
    public static String buildUploadErrorMessage(Context context, ValidationError ve) {
        String errString = context.getString(R.string.bio_upload_failed);
        if ("imageBad".equals(ve.getError())) {
            errString = context.getString(R.string.bio_upload_image_bad);
        } else if ("imageFileTooLarge".equals(ve.getError())) {
            errString = context.getString(R.string.bio_upload_image_too_large);
        }
        return errString;
    }
}
