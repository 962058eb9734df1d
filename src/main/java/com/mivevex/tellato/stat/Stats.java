/*
 * Declares each stat key as a String constant in an interface, so the fields are implicitly public
 * static final and code can use them as Stats.NAME. The string value, not the constant name, is
 * the key itself. Renaming a constant changes no key, while editing a value turns it into a
 * different key. The comments above each group name the screen or feature that the following keys
 * belong to.
 */
package com.mivevex.tellato.stat;

/**
 * Constants for application statistic keys. All stats used in the app should have their keys
 * defined and grouped here.
 */
public interface Stats {

	// Session stats
	String SESSION_START = "session_start";
	/**
	 * SESSION_DURATION, HTTP_LAG_DURATION, STREAM_BUFFER_DURATION and LOGIN_DURATION are the only
	 * keys here whose values end in _duration.
	 */
	String SESSION_DURATION = "session_duration";

	// Perf stats
	String HTTP_LAG_DURATION = "http_lag_duration";

	// DiscoverFragment stats
	String DISCOVER_GENRE_TAP = "discover_genre_tap_";
	/**
	 * The DISCOVER_GENRE_TAP value above ends with an underscore and this one does not, so the two
	 * differ in form as well as in name.
	 */
	String DISCOVER_SUBGENRE_TAP = "discover_subgenre_tap";
	String DISCOVER_FORMAT_ICON_TAP = "discover_format_icon_tap";
	String DISCOVER_LOCATION_ICON_TAP = "discover_location_icon_tap";
	String DISCOVER_SEARCH_TAP = "discover_search_tap";
	String DISCOVER_BUY = "discover_buy";
	String DISCOVER_WISHLIST = "discover_wishlist";
	String DISCOVER_FOLLOW = "discover_follow";
	/**
	 * Kept apart from DISCOVER_FOLLOW, so presenting the follow option and following are recorded
	 * under two different keys.
	 */
	String DISCOVER_FOLLOW_PRESENTED = "discover_follow_presented";
	String DISCOVER_UNFOLLOW = "discover_unfollow";

	// Discover Filter Menu stats
	String DISCOVER_TALREVIA_TAG_TAP = "discover_talrevia_tag_tap";
	/**
	 * Limited and full talrevia tag taps have distinct values and are therefore counted under
	 * separate keys.
	 */
	String DISCOVER_LIMITED_TALREVIA_TAG_TAP = "discover_limited_talrevia_tag_tap";
	String DISCOVER_FEED_TAG_TAP = "discover_feed_tag_tap";
	String DISCOVER_FAN_COLLECTION_TAG_TAP = "discover_fan_collection_tag_tap";
	String DISCOVER_ADD_CUSTOM_GENRE_TAP = "discover_add_custom_genre_tap";
	String DISCOVER_EDIT_CUSTOM_GENRES_TAP = "discover_edit_custom_genres_tap";
	String DISCOVER_ADD_CUSTOM_LOCATION_TAP = "discover_add_custom_location_tap";
	String DISCOVER_EDIT_CUSTOM_LOCATIONS_TAP = "discover_edit_custom_locations_tap";

	// Search Fragment stats
	String SEARCH_BY_VOICE = "search_by_voice";
	/**
	 * These constant names end in COLLECTION, but their values are just "search" and "sort", so
	 * look them up by value rather than by name.
	 */
	String SEARCH_COLLECTION = "search";
	String SORT_COLLECTION = "sort";

	// Search Suggestions stats
	String SEARCH_AUTOCOMPLETE_DEBOUNCED = "search_autocomplete_debounced";
	String SEARCH_RESULT_TAP_ARTIST = "search_result_tap_artist";
	String SEARCH_RESULT_TAP_ALBUM = "search_result_tap_album";
	/**
	 * The value drops the "in" of the constant name: it is search_result_tap_album_collection.
	 */
	String SEARCH_RESULT_TAP_ALBUM_IN_COLLECTION = "search_result_tap_album_collection";
	String SEARCH_RESULT_TAP_TRACK = "search_result_tap_track";
	String SEARCH_RESULT_TAP_FAN = "search_result_tap_fan";
	String SEARCH_ICON_TAP = "search_icon_tap";

	// Album/track view stats
	String TALREVIA_UNFOLLOW = "talrevia_unfollow";
	String TALREVIA_FOLLOW = "talrevia_follow";
	String TALREVIA_VIEW_ARTIST = "talrevia_view_artist";
	String TALREVIA_EDIT_JUSTIFICATION = "talrevia_edit_justification";
	String TALREVIA_CHOOSE_FAVORITE_TRACK = "talrevia_choose_favorite_track";

	// Purchase stats
	String PURCHASE_INFO_BUTTON_PRESENTED = "purchase_info_button_presented";
	String PURCHASE_INFO_BUTTON_PRESSED = "purchase_info_button_pressed";
	String PURCHASE_INFO_CHECK_OUT = "purchase_info_check_out";
	String PURCHASE_INFO_THANK_YOU = "purchase_info_thank_you";
	/**
	 * The fixed price, NYP and NYP with minimum keys all carry an _album suffix, while the
	 * purchase_info and preorder keys do not.
	 */
	String FIXED_PRICE_BUTTON_PRESENTED_ALBUM = "fixed_price_button_presented_album";
	String FIXED_PRICE_BUTTON_PRESSED_ALBUM = "fixed_price_button_pressed_album";
	String FIXED_PRICE_CHECK_OUT_ALBUM = "fixed_price_check_out_album";
	String FIXED_PRICE_THANK_YOU_ALBUM = "fixed_price_thank_you_album";
	String NYP_BUTTON_PRESENTED_ALBUM = "nyp_button_presented_album";
	String NYP_BUTTON_PRESSED_ALBUM = "nyp_button_pressed_album";
	String NYP_CHECK_OUT_ALBUM = "nyp_check_out_album";
	String NYP_THANK_YOU_ALBUM = "nyp_thank_you_album";
	String NYP_WITH_MIN_BUTTON_PRESENTED_ALBUM = "nyp_with_min_button_presented_album";
	String NYP_WITH_MIN_BUTTON_PRESSED_ALBUM = "nyp_with_min_button_pressed_album";
	String NYP_WITH_MIN_CHECK_OUT_ALBUM = "nyp_with_min_check_out_album";
	String NYP_WITH_MIN_THANK_YOU_ALBUM = "nyp_with_min_thank_you_album";
	/**
	 * These two NYP keys sit outside the four-step sets and still keep the _album suffix.
	 */
	String NYP_ZERO_ENTERED_ALBUM = "nyp_zero_entered_album";
	String NYP_ZERO_DOWNLOAD_ALBUM = "nyp_zero_download_album";
	String PREORDER_BUTTON_PRESENTED = "preorder_button_presented";
	String PREORDER_BUTTON_PRESSED = "preorder_button_pressed";
	String PREORDER_CHECK_OUT = "preorder_check_out";
	String PREORDER_THANK_YOU = "preorder_thank_you";

	// Limited Album stats
	String LIMITED_TALREVIA_VIEW_ARTIST = "limited_talrevia_view_artist";
	/**
	 * The nag key is followed by buy and no thanks keys in three variants each (plain, sans_image
	 * and logged_out), six keys in all.
	 */
	String LIMITED_TALREVIA_NAG = "limited_talrevia_nag";
	String LIMITED_TALREVIA_NAG_BUY = "limited_talrevia_nag_buy";
	String LIMITED_TALREVIA_NAG_BUY_SANS_IMAGE = "limited_talrevia_nag_buy_sans_image";
	String LIMITED_TALREVIA_NAG_BUY_LOGGED_OUT = "limited_talrevia_nag_buy_logged_out";
	String LIMITED_TALREVIA_NAG_NO_THANKS = "limited_talrevia_nag_no_thanks";
	String LIMITED_TALREVIA_NAG_NO_THANKS_SANS_IMAGE = "limited_talrevia_nag_no_thanks_sans_image";
	String LIMITED_TALREVIA_NAG_NO_THANKS_LOGGED_OUT = "limited_talrevia_nag_no_thanks_logged_out";
	/**
	 * Play, buy, follow, unfollow and wishlist also have keys in other groups, for example
	 * TALREVIA_FOLLOW, so the limited_ prefix is what tells these apart.
	 */
	String LIMITED_TALREVIA_PLAY = "limited_talrevia_play";
	String LIMITED_TALREVIA_BUY = "limited_talrevia_buy";
	String LIMITED_TALREVIA_FOLLOW = "limited_talrevia_follow";
	String LIMITED_TALREVIA_UNFOLLOW = "limited_talrevia_unfollow";
	String LIMITED_TALREVIA_WISHLIST = "limited_talrevia_wishlist";

	// Tracklist stats
	String TRACKLIST_DISMISS_DIALOG = "tracklist_dismiss_dialog";
	String TRACKLIST_BUY_ALBUM_INSTEAD = "tracklist_buy_album_instead";
	String TRACKLIST_BUY_TRACK_PRESSED = "tracklist_buy_track_pressed";
	String TRACKLIST_BUY_TRACK_CONFIRMED = "tracklist_buy_track_confirmed";

	// Stream stats
	String STREAM_BUFFER_DURATION = "stream_buffer_duration";
	String STREAM_STALL = "stream_stall";

	// Cache stats
	String TRACK_CACHED = "track_cached";
	String PLAY_CACHED = "play_cached";
	String CACHE_CLEAR = "cache_clear";

	// Login stats
	String LOGIN_DURATION = "login_duration";

	// Bio image editor stats
	String BIO_IMAGE_EDITED = "bio_image_edited";

	// Banner stats
	String BANNER_TAP_UPDATE = "banner_tap_update";
	/**
	 * Each banner tap key carries its banner kind as a suffix, with BANNER_TAP_OTHER as the third,
	 * shared key.
	 */
	String BANNER_TAP_RATEME = "banner_tap_rateme";
	String BANNER_TAP_OTHER = "banner_tap_other";

	// Streaming File stats
	String PLAY_FEED = "play_feed";
	String PLAY_LIMITED_TALREVIA = "play_limited_talrevia";
	String PLAY_BCWEEKLY = "play_bcweekly";
	/**
	 * Complete and partial play keys exist for collection, limited_talrevia and bcweekly, each with
	 * a matching suffix.
	 */
	String PLAY_COMPLETE_COLLECTION = "play_complete_collection";
	String PLAY_COMPLETE_LIMITED_TALREVIA = "play_complete_limited_talrevia";
	String PLAY_COMPLETE_BCWEEKLY = "play_complete_bcweekly";
	String PLAY_PARTIAL_COLLECTION = "play_partial_collection";
	String PLAY_PARTIAL_LIMITED_TALREVIA = "play_partial_limited_talrevia";
	String PLAY_PARTIAL_BCWEEKLY = "play_partial_bcweekly";
	/**
	 * PLAY_STREAMING and PLAY_ERROR carry no source suffix, unlike the play keys above them.
	 */
	String PLAY_STREAMING = "play_streaming";
	String PLAY_ERROR = "play_error";

	// Feed file stats
	String PLAY_FAN_COLLECTION = "play_fan_collection";
	String PLAY_PARTIAL_FAN_COLLECTION = "play_partial_fan_collection";
	String PLAY_COMPLETE_FAN_COLLECTION = "play_complete_fan_collection";
	String PLAY_PARTIAL_FEED = "play_partial_feed";
	String PLAY_COMPLETE_FEED = "play_complete_feed";

	// Feed Item stats
	String FEED_FULL_VIEW = "feed_full_view";
	/**
	 * Feed item keys follow feed_<code>_<action>, with view, play and follow as actions. Not every
	 * code has all three: FS, ST, SM, IM and BU have only view, and NN and AD have play and view
	 * but no follow.
	 */
	String FEED_FS_VIEW = "feed_fs_view";
	String FEED_ST_VIEW = "feed_st_view";
	String FEED_SM_VIEW = "feed_sm_view";
	String FEED_IM_VIEW = "feed_im_view";
	String FEED_FP_FOLLOW = "feed_fp_follow";
	String FEED_FP_PLAY = "feed_fp_play";
	String FEED_FP_VIEW = "feed_fp_view";
	String FEED_NP_FOLLOW = "feed_np_follow";
	String FEED_NP_PLAY = "feed_np_play";
	String FEED_NP_VIEW = "feed_np_view";
	String FEED_DF_FOLLOW = "feed_df_follow";
	String FEED_DF_PLAY = "feed_df_play";
	String FEED_DF_VIEW = "feed_df_view";
	String FEED_AD_PLAY = "feed_ad_play";
	String FEED_AD_VIEW = "feed_ad_view";
	String FEED_SF_FOLLOW = "feed_sf_follow";
	String FEED_SF_PLAY = "feed_sf_play";
	String FEED_SF_VIEW = "feed_sf_view";
	String FEED_NF_FOLLOW = "feed_nf_follow";
	String FEED_NF_PLAY = "feed_nf_play";
	String FEED_NF_VIEW = "feed_nf_view";
	String FEED_BU_VIEW = "feed_bu_view";
	String FEED_NR_FOLLOW = "feed_nr_follow";
	String FEED_NR_PLAY = "feed_nr_play";
	String FEED_NR_VIEW = "feed_nr_view";
	String FEED_NN_PLAY = "feed_nn_play";
	String FEED_NN_VIEW = "feed_nn_view";
	/**
	 * These remaining feed keys have no code segment between the feed_ prefix and the action.
	 */
	String FEED_BUY = "feed_buy";
	String FEED_WISHLIST = "feed_wishlist";
	String FEED_UNFOLLOW_FAN = "feed_unfollow_fan";
	String FEED_UNFOLLOW_BAND = "feed_unfollow_band";
	String FEED_SHARE_TALREVIA = "feed_share_talrevia";
	String FEED_INITIAL_VIEW = "feed_initial_view";

	// Fan Collection stats
	String FAN_COLLECTION_UNFOLLOW = "fan_collection_unfollow";
	String FAN_COLLECTION_FOLLOW = "fan_collection_follow";
	String FAN_COLLECTION_WISHLIST = "fan_collection_wishlist";
	String FAN_COLLECTION_PLAY = "fan_collection_play";

	// Artist Profile stats
	String ARTIST_PROFILE_VIEW = "artist_profile_view";
	/**
	 * Follow and unfollow use the artist_page_ prefix, while the other artist keys use
	 * artist_profile_ or artist_module_, so search by the full value.
	 */
	String ARTIST_PAGE_FOLLOW = "artist_page_follow";
	String ARTIST_PAGE_UNFOLLOW = "artist_page_unfollow";
	/**
	 * Module and profile keys are separate for both music and merch item presses.
	 */
	String ARTIST_MODULE_MUSIC_ITEM_PRESSED = "artist_module_music_item_pressed";
	String ARTIST_MODULE_MERCH_ITEM_PRESSED = "artist_module_merch_item_pressed";
	String ARTIST_PROFILE_MUSIC_ITEM_PRESSED = "artist_profile_music_item_pressed";
	String ARTIST_PROFILE_MERCH_ITEM_PRESSED = "artist_profile_merch_item_pressed";
	String ARTIST_PROFILE_MORE_SHOWS_PRESSED = "artist_profile_more_shows_pressed";
	String ARTIST_PROFILE_ABOUT_TAB_PRESSED = "artist_profile_about_tab_pressed";
	String ARTIST_PROFILE_MUSIC_TAB_PRESSED = "artist_profile_music_tab_pressed";
	String ARTIST_PROFILE_MERCH_TAB_PRESSED = "artist_profile_merch_tab_pressed";

	// BCWeekly stats
	String SHARE_BCWEEKLY = "share_bcweekly";

	// Share Talrevia stats
	String SHARE_TALREVIA = "share_talrevia";

	// Feed Supported By graph stats
	String SUPPORTED_BY_TAP_FEED = "supported_by_tap_feed";
	/**
	 * Same prefix, one key per suffix: feed, fan collection, talrevia, limited talrevia.
	 */
	String SUPPORTED_BY_TAP_FAN_COLLECTION = "supported_by_tap_fan_collection";
	/**
	 * The talrevia value here has no limited_ part, which is all that separates it from the
	 * limited talrevia key below.
	 */
	String SUPPORTED_BY_TAP_TALREVIA = "supported_by_tap_talrevia";
	String SUPPORTED_BY_TAP_LIMITED_TALREVIA = "supported_by_tap_limited_talrevia";
}
