package app.resources2;

import com.mivevex.android.R;

/**
 * String ids that the shared dialogs and the image picker show.
 */
public final class ResourceIds {

    public static final int positiveTitle = R.string.button_positive;

    public static final int button_positive = R.string.button_positive;

    public static final int button_negative = R.string.button_negative;

    public static final int label_select_image_from_gallery = R.string.label_select_image_from_gallery;

    public static final int label_confirm = R.string.label_confirm;

    public static final int delete_image = R.string.delete_image;

    public static final int label_take_photo = R.string.label_take_photo;

    public static final int error_image_no_camera = R.string.error_image_no_camera;

    public static final int error_image_no_gallery = R.string.error_image_no_gallery;

    public static final int fileTooBig = R.string.upload_error_file_too_big;

    public static final int imageTooSmall = R.string.upload_error_image_too_small;

    public static final int deleteMessage = R.string.image_gallery_delete_message;

    public static final int deleteConfirm = R.string.delete;

    public static final int cancel = R.string.cancel;

}
