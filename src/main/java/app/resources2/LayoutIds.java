package app.resources2;

import com.mivevex.android.R;

/**
 * Layout ids that the shared dialogs and adapters inflate.
 */
public final class LayoutIds {

    public static final int editTextDialog = R.layout.edit_text_dialog_fragment;

    public static final int licenseItem = R.layout.license_item;

    public static final int activity_fullscreen_video = R.layout.activity_fullscreen_video;

    public static final int photo_page = R.layout.photo_page;

    public static final int imageGallery = R.layout.image_gallery_activity;

    public static final int activity_server_settings = R.layout.activity_server_settings;

    public static final int activity_secret_settings = R.layout.activity_secret_settings;

    public static final int item_secret_setting = R.layout.item_secret_setting;

}
