/*
 * Builds a vertical comment box from the message_commenter layout and switches among four modes:
 * text input with the user image, text input without it, a profile-photo prompt, or an upload
 * spinner. init inflates the layout, binds views, wires click listeners, reads styled attributes
 * and picks the starting mode from whether the bio controller reports a positive id and whether
 * posting is allowed. Text edits enable the post button only for non-blank text. Posting hands the
 * text to the PostCommentListener and locks the field and button until the returned Promise
 * settles, while picker and focus events go out through the optional listener interfaces.
 */
package com.mivevex.android.messaging.widget;

import api.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import app.resources.StyleableIds;

/**
 * Widget that lets fans add a comment to a message.
 */
public class MessageCommenter extends LinearLayout {

    /**
     * Called through openImagePicker when the set-profile-image control is clicked; with no
     * listener set, the click does nothing.
     */
    public interface ImagePickerRequestListener {
        // Asks the host to open a profile-photo picker.
        void onRequestImagePicker();
    }

    /**
     * The returned Promise drives postComment: success clears the field, failure re-enables the
     * button, and completion re-enables the field.
     */
    public interface PostCommentListener {
        Promise<Void> submitComment(String comment);
    }

    /**
     * Fired from grabFocus inside the posted runnable, after the soft keyboard has been requested.
     */
    public interface FocusGrabbedListener {
        void onFocusGrabbed();
    }

    /**
     * These four values are the only ones setMode accepts; any other value throws
     * IllegalArgumentException.
     */
    public static final int MODE_COMMENT_POSTING = 1; // Text box is available to submit comments.
    public static final int MODE_PROMPT_FOR_IMAGE = 2; // These are "click here to upload a profile photo" etc.
    public static final int MODE_PHOTO_UPLOADING = 3; // A spinner is available.
    public static final int MODE_COMMENT_POSTING_NO_IMAGE = 4; // Text box without the user image.

    public static final BCLog LOG = BCLog.UI_LOG;

    public EditText commentField;
    public ImageView userImage;

    // Ancilliary Views: these get shown/hidden depending on our posting mode.
    public View inputModeView; // Used when MODE_COMMENT_POSTING or MODE_COMMENT_POSTING_NO_IMAGE.
    public View noPhotoModeView; // Used when MODE_PROMPT_FOR_IMAGE.
    public View photoUploadProgressView; // Used when MODE_PHOTO_UPLOADING.
    public TextView setProfileImageLabel;
    public Button postCommentButton;

    /**
     * Holds the last value setMode accepted; it is assigned only after that mode's visibility
     * changes have been applied.
     */
    public int mode;

    /**
     * Read from styled attributes in init, default true; when false and no positive bio id exists,
     * init starts in MODE_COMMENT_POSTING_NO_IMAGE instead of the photo prompt.
     */
    public boolean allowPosting = true;

    public boolean showPhotoPrompt = true;

    public ImagePickerRequestListener imagePickerRequestListener;
    public PostCommentListener postCommentListener;
    public FocusGrabbedListener focusGrabbedListener;

    public MessageCommenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Acts only in MODE_COMMENT_POSTING; in any other mode, including
     * MODE_COMMENT_POSTING_NO_IMAGE, the call does nothing and the focus listener is not notified.
     */
    public void grabFocus() {
        if (this.getMode() == MODE_COMMENT_POSTING) {
            LOG.debug("MessageCommenter grabbing focus.");
            commentField.requestFocus();

            // Show the keyboard once the field has focus.
            post(new Runnable() {
                @Override
                public void run() {
                    // Runs on a later pass of the message queue, after the focus request;
                    // SHOW_IMPLICIT only asks for the keyboard, and the system may decline to show
                    // it.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);

                    notifyFocusGrabbed();
                }
            });
        }
    }

    public int getMode() {
        return mode;
    }

    public final void init(AttributeSet attrs) {
        // Inflating must come first: bindViews, setClickListeners and every later step read child
        // views that exist only after this call.
        inflate(getContext(), R.layout.message_commenter, this);
        setOrientation(LinearLayout.VERTICAL);

        bindViews();
        setClickListeners();

        // The post button stays disabled until there is text to post.
        postCommentButton.setEnabled(false);

        // attrs is null when the view is built in code; the field defaults above then stand and
        // the label keeps its text from the layout.
        if (attrs != null) {
            TypedArray styles = getContext().obtainStyledAttributes(attrs, StyleableIds.MessageCommenter, 0, 0);
            try {
                allowPosting = styles.getBoolean(2, true);
                showPhotoPrompt = styles.getBoolean(0, true);
                // This flag only chooses which no-bio-image string the profile-image label shows.
                boolean isDirectMessage = styles.getBoolean(1, false);

                setProfileImageLabel.setText(isDirectMessage ? R.string.message_commenter_no_bio_image_message_dm : R.string.message_commenter_no_bio_image_message);
            } finally {
                // Recycling in finally returns the TypedArray even if one of the reads throws.
                styles.recycle();
            }
        }

        // The layout editor preview skips the controller lookup and image loading and always shows
        // MODE_COMMENT_POSTING.
        if (!isInEditMode()) {
            // A positive id is treated as a fan with a bio image; zero or a negative id falls
            // through to the two other modes, chosen by allowPosting.
            boolean isFan = Controllers.getBioController().getId() > 0;
            if (isFan) {
                Image.loadBioImageInto(userImage);
                setMode(MODE_COMMENT_POSTING);
            } else if (!allowPosting) {
                setMode(MODE_COMMENT_POSTING_NO_IMAGE);
            } else {
                setMode(MODE_PROMPT_FOR_IMAGE);
            }
        } else {
            setMode(MODE_COMMENT_POSTING);
        }

        // The watcher is attached after the mode is set; the button's starting disabled state
        // comes from the explicit setEnabled(false) above.
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onCommentTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LOG.debug("MessageCommenter initialized.");
    } // init


    public void onCommentFieldClicked() {
        grabFocus();
    }

    public void postComment() {
        // Without a listener the click is ignored, and the field and button keep their current
        // state.
        if (postCommentListener == null)
            return;

        // In MODE_COMMENT_POSTING this keeps focus and the keyboard on the field before it is
        // locked.
        grabFocus();

        // Both stay locked while the Promise is pending, so the same text cannot be sent twice.
        postCommentButton.setEnabled(false);
        commentField.setEnabled(false);

        final Promise<Void> promise = postCommentListener.submitComment(
                commentField.getText().toString());

        // Each callback does nothing once the view has been detached.
        promise
            .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                @Override
                public void onSuccessOnMainThread(Void param) {
                    // A null window token means the view is detached, so its widgets are left
                    // untouched.
                    if (getWindowToken() == null)
                        return;

                    // Clearing the text fires onCommentTextChanged with empty text, which keeps
                    // the post button disabled.
                    commentField.setText(null);
                }
            })
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable error) {
                    if (getWindowToken() == null)
                        return;

                    // The text is left in place so it can be sent again; the field itself is
                    // re-enabled by the completion listener.
                    postCommentButton.setEnabled(true);
                }
            })
            .addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    if (getWindowToken() == null)
                        return;
                    commentField.setEnabled(true);
                }
            });
    }

    public void onProfileImageClicked() {
        openImagePicker();
    }

    /**
     * Trims before testing, so whitespace-only text such as "   " leaves the button disabled.
     */
    public void onCommentTextChanged(CharSequence s) {
        String currentText = s.toString().trim();
        postCommentButton.setEnabled(!currentText.isEmpty());
    }

    public final void openImagePicker() {
        // Copied into a local so the null check and the call use the same reference.
        ImagePickerRequestListener imagePickerRequestListener = this.imagePickerRequestListener;
        if (imagePickerRequestListener != null) {
            imagePickerRequestListener.onRequestImagePicker();
        }
    }

    public final void notifyFocusGrabbed() {
        FocusGrabbedListener focusGrabbedListener = this.focusGrabbedListener;
        if (focusGrabbedListener != null) {
            focusGrabbedListener.onFocusGrabbed();
        }
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Keeps the left, right and bottom system window insets and zeroes the top one before
        // children receive them, e.g. (0, 48, 0, 96) becomes (0, 0, 0, 96).
        insets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
                0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return super.dispatchApplyWindowInsets(insets);
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        // Ignore the top inset.
        insets.top = 0;
        return super.fitSystemWindows(insets);
    }

    /**
     * A null id switches to the photo prompt; otherwise the fan image is loaded and the text box
     * with the image is shown.
     */
    public void setFanImageId(Long fanImageId) {
        if (fanImageId == null) {
            this.setMode(MODE_PROMPT_FOR_IMAGE);
        } else {
            Image.loadFanImageInto(userImage, fanImageId);
            this.setMode(MODE_COMMENT_POSTING);
        }
    }

    public void setImagePickerRequestListener(ImagePickerRequestListener listener) {
        this.imagePickerRequestListener = listener;
    }

    /**
     * MODE_PHOTO_UPLOADING and MODE_PROMPT_FOR_IMAGE leave userImage's visibility as the previous
     * mode set it.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_COMMENT_POSTING: // Comment box and a photo are available.
                this.inputModeView.setVisibility(View.VISIBLE);
                this.noPhotoModeView.setVisibility(View.GONE);
                this.photoUploadProgressView.setVisibility(View.GONE);
                this.userImage.setVisibility(View.VISIBLE);
                break;
            case MODE_PHOTO_UPLOADING: // I.e. a spinner.
                this.inputModeView.setVisibility(View.GONE);
                this.noPhotoModeView.setVisibility(View.GONE);
                this.photoUploadProgressView.setVisibility(View.VISIBLE);
                break;
            case MODE_PROMPT_FOR_IMAGE: // No comment box, but a user prompt.
                this.inputModeView.setVisibility(View.GONE);
                this.noPhotoModeView.setVisibility(View.VISIBLE);
                this.photoUploadProgressView.setVisibility(View.GONE);
                break;
            case MODE_COMMENT_POSTING_NO_IMAGE:
                this.inputModeView.setVisibility(View.VISIBLE);
                this.noPhotoModeView.setVisibility(View.GONE);
                this.photoUploadProgressView.setVisibility(View.GONE);
                this.userImage.setVisibility(View.GONE);
                break;
            default:
                // Throws before mode is assigned, so both the stored mode and the visible views
                // stay unchanged.
                throw new IllegalArgumentException("Invalid MessageCommenter mode.");
        }

        this.mode = mode;
    }

    public void setOnFocusGrabbedListener(FocusGrabbedListener focusGrabbedListener) {
        this.focusGrabbedListener = focusGrabbedListener;
    }

    public void setOnPostCommentListener(PostCommentListener postCommentListener) {
        this.postCommentListener = postCommentListener;
    }

    /**
     * Must run after inflate; findViewById returns null for any id the inflated layout lacks.
     */
    public final void bindViews() {
        this.inputModeView = findViewById(R.id.input_mode);
        this.noPhotoModeView = findViewById(R.id.no_photo_mode);
        this.photoUploadProgressView = findViewById(R.id.photo_upload_progress_mode);

        this.commentField = (EditText) findViewById(R.id.comment_field);
        this.userImage = (ImageView) findViewById(R.id.user_image);

        // The set-profile-image control is bound as a TextView, and init sets its no-bio-image
        // message.
        this.setProfileImageLabel = (TextView) findViewById(R.id.set_profile_image_button);
        this.postCommentButton = (Button) findViewById(R.id.post_comment_button);
    }

    public final void setClickListeners() {
        // The listeners look the views up again by id instead of using the bound fields, so they
        // attach to the same children bindViews found.
        this.findViewById(R.id.set_profile_image_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileImageClicked();
            }
        });

        this.findViewById(R.id.comment_field).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentFieldClicked();
            }
        });

        this.findViewById(R.id.post_comment_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
    }

} // MessageCommenter
