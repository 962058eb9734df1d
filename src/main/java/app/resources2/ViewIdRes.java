package app.resources2;

import com.mivevex.android.R;

/**
 * View ids that the shared dialogs and adapters look up.
 */
public final class ViewIdRes {

    public static final int editText = R.id.edit_text;

    public static final int prefixText = R.id.prefix_text;

    public static final int messageText = R.id.message_text;

    public static final int titleText = R.id.title_text;

    public static final int positiveButton = R.id.positive_button;

    public static final int cancelButton = R.id.cancel_button;

    public static final int spinner = R.id.spinner;

    public static final int toolbar = R.id.toolbar;

    public static final int licenseName = R.id.license_name;

    public static final int fullTextTag = R.id.full_text_tag;

    public static final int video_view = R.id.video_view;

    public static final int wrapper_container = R.id.wrapper_container;

    public static final int photo_view = R.id.photo_view;

    public static final int revealed_view = R.id.revealed_view;

    public static final int viewPager = R.id.image_gallery_pager;

    public static final int pageIndicator = R.id.image_gallery_indicator;

    public static final int titleView = R.id.image_gallery_title;

    public static final int deleteButton = R.id.image_gallery_delete;

    public static final int replaceButton = R.id.image_gallery_replace;

    public static final int server_radio_group = R.id.server_radio_group;

    public static final int dev_host = R.id.dev_host;

    public static final int staging_host = R.id.staging_host;

    public static final int staging_port = R.id.staging_port;

    public static final int staging_url = R.id.staging_url;

    public static final int prod_url = R.id.prod_url;

    public static final int radio_dev = R.id.radio_dev;

    public static final int radio_staging = R.id.radio_staging;

    public static final int radio_prod = R.id.radio_prod;

    public static final int save_button = R.id.save_button;

    public static final int secret_settings_button = R.id.secret_settings_button;

    public static final int settings_list = R.id.settings_list;

    public static final int setting_name = R.id.setting_name;

    public static final int setting_value = R.id.setting_value;

}
