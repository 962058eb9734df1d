/*
 * A vertical layout for writing a comment on a feed story, which shows exactly one of three
 * containers depending on its mode: input, no-photo prompt, or photo-upload progress. `init`
 * inflates the layout and caches widgets. It keeps the post button enabled only while the trimmed
 * text is non-empty, and posts through the application's comment service. A successful post clears
 * the field and hides the keyboard; a failed one re-enables the button and shows a toast. The
 * starting mode depends on the stored identity image id. `setStory` supplies the story that posts
 * target and may switch in the band's image. Taps on the set-image button are forwarded to an
 * optional listener.
 */
package com.mivevex.android.nufeed.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStoryComment;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;

public class MessageCommenter extends LinearLayout {

    /**
     * These three mode values are the only ones `setMode` accepts; any other value throws.
     */
    public static final int INPUT_MODE = 1;
    public static final int NO_PHOTO_MODE = 2;
    public static final int PHOTO_UPLOAD_PROGRESS_MODE = 3;

    private PlayerApplication mApp;
    /**
     * May stay null, in which case set-image taps do nothing.
     */
    private ImagePickerRequestListener mImagePickerRequestListener;

    private CachedImageView mUserImage;
    private View mInputModeContainer;
    private View mNoPhotoModeContainer;
    private View mPhotoUploadProgressContainer;
    private TextView mSetImageButton;
    private EditText mCommentField;
    private Button mPostButton;

    private ICommentWorthyFeedStory mStory;

    /**
     * Holds the last mode accepted by `setMode`; `grabFocus` reads it.
     */
    private int mMode;

    public MessageCommenter(Context context) {
        super(context);
        init();
    }

    public MessageCommenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageCommenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mApp = (PlayerApplication) getContext().getApplicationContext();

        setOrientation(LinearLayout.VERTICAL);
        // The layout is inflated with `attachToRoot` true, so its widgets become children of this
        // view and the `findViewById` calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.message_commenter, this, true);

        // Cached widget references:
        mInputModeContainer = findViewById(R.id.input_mode);
        mNoPhotoModeContainer = findViewById(R.id.no_photo_mode);
        mPhotoUploadProgressContainer = findViewById(R.id.photo_upload_progress_mode);
        mUserImage = (CachedImageView) findViewById(R.id.user_image);
        mUserImage.setImageCache("fan_photos");
        mUserImage.setThumbSize(mUserImage.getLayoutParams().height);
        mSetImageButton = (TextView) findViewById(R.id.set_profile_image_button);

        mSetImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerImagePickerRequested();
            }
        });

        mCommentField = (EditText) findViewById(R.id.comment_field);
        mPostButton = (Button) findViewById(R.id.post_comment_button);

        mCommentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps whitespace-only text from enabling posting: "  " trims to length
                // 0 and disables the button, while " hi " trims to "hi" and enables it.
                String comment = s.toString().trim();
                mPostButton.setEnabled(comment.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button starts disabled because the watcher fires only on changes, not for the
        // initially empty field.
        mPostButton.setEnabled(false);
        mPostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is disabled while the request runs, so a second tap cannot post
                // twice. Only the error path re-enables it; on success, clearing the text fires
                // the watcher, which keeps it disabled.
                mPostButton.setEnabled(false);

                // The trimmed text is posted for `mStory`, which is set only by `setStory`.
                mApp.comments().postComment(mStory, mCommentField.getText().toString().trim()).
                        done(new Promise.MainThreadDoneListener<FeedStoryComment>() {
                            @Override
                            public void onPromiseDoneMain(FeedStoryComment data) {
                                mCommentField.setText("");

                                // Hide the keyboard:
                                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(mCommentField.getWindowToken(), 0);
                            }
                        }).error(new Promise.MainThreadErrorListener() {
                    @Override
                    public void onPromiseErrorMain(String message, Throwable err) {
                        mPostButton.setEnabled(true);
                        Toast.makeText(getContext(), R.string.comment_post_error_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        mApp = (PlayerApplication) getContext().getApplicationContext();
        // An identity image id greater than 1 counts as having a photo; an id of 1 or lower starts
        // in no-photo mode.
        if (mApp.settings().getIdentityImageID() > 1) {
            mUserImage.setImageId(mApp.settings().getIdentityImageID());
            setMode(INPUT_MODE);
        } else {
            setMode(NO_PHOTO_MODE);
        }

        if (BCLog.on()) {
            BCLog.i("MessageCommenter initialized.");
        }
    }

    public void setStory(ICommentWorthyFeedStory story) {
        mStory = story;
        // When the story's service is the subscribed band's, the band image replaces the fan
        // image; a null id from it switches to no-photo mode.
        if (mApp.subscriptions().isBandWithService(story.getServiceId())) {
            setFanImageId(mApp.subscriptions().getBandData().getImageId());
        }
    }

    /**
     * Each case sets all three containers, so exactly one is visible. `mMode` changes only after a
     * valid case, so a bad value throws and leaves the previous mode in place.
     */
    public void setMode(int mode) {
        switch (mode) {
            case INPUT_MODE:
                mInputModeContainer.setVisibility(View.VISIBLE);
                mNoPhotoModeContainer.setVisibility(View.GONE);
                mPhotoUploadProgressContainer.setVisibility(View.GONE);
                break;

            case NO_PHOTO_MODE:
                mInputModeContainer.setVisibility(View.GONE);
                mNoPhotoModeContainer.setVisibility(View.VISIBLE);
                mPhotoUploadProgressContainer.setVisibility(View.GONE);
                break;

            case PHOTO_UPLOAD_PROGRESS_MODE:
                mInputModeContainer.setVisibility(View.GONE);
                mNoPhotoModeContainer.setVisibility(View.GONE);
                mPhotoUploadProgressContainer.setVisibility(View.VISIBLE);
                break;

            default:
                throw new RuntimeException("Invalid MessageCommenter mode.");
        }

        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    private void triggerImagePickerRequested() {
        if (mImagePickerRequestListener != null) {
            mImagePickerRequestListener.onImagePickerRequested();
        }
    }

    public void setImagePickerRequestListener(ImagePickerRequestListener listener) {
        mImagePickerRequestListener = listener;
    }

    /**
     * @param imageId nullable. if null, then no image mode.
     */
    public void setFanImageId(Long imageId) {
        if (imageId == null) {
            setMode(NO_PHOTO_MODE);
        } else {
            mUserImage.setImageId(imageId);
            setMode(INPUT_MODE);
        }
    }


    public void grabFocus() {
        // Focus is requested only in input mode, because the comment field's container is hidden
        // in the other two modes.
        if (getMode() == INPUT_MODE) {
            if (BCLog.on()) {
                BCLog.i("MessageCommenter grabbing focus.");
            }

            mCommentField.requestFocus();
            // the soft keyboard is shown in a separately posted step, after the focus request
            post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mCommentField, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Implemented by the host to open an image picker when the set-image button is tapped.
     */
    public interface ImagePickerRequestListener {
        void onImagePickerRequested();
    }
}
