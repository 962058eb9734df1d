/*
 * Keeps two lookup tables keyed by the DataType strings: one gives how a screen of that type is
 * displayed, as an ActionType string, and the other gives the BCFragment subclass that shows it.
 * Both are filled once in the constructor and are public mutable maps, so readers look a type up
 * in each. The two maps end up with the same fifteen keys, so any type with a display method also
 * has a fragment class. A type that is never put here yields null from both.
 */
package com.mivevex.android.controller;

import com.mivevex.android.band.BandContainer;
import com.mivevex.android.bcweekly.BCWeeklyFragment;
import com.mivevex.android.collection.CollectionContainer;
import com.mivevex.android.discover.DiscoverContainer;
import com.mivevex.android.discover.DiscoverFragment;
import com.mivevex.android.fan.FanContainer;
import com.mivevex.android.home.HomeContainer;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.android.messaging.BulkMessageFeedFragment;
import com.mivevex.android.messaging.DirectMessageDetailFragment;
import com.mivevex.android.settings.BioEditFragment;
import com.mivevex.android.shared.BCFragment;
import com.mivevex.android.sitesearch.SearchContainer;
import com.mivevex.android.talrevia.LimitedTalreviaFragment;
import com.mivevex.android.talrevia.MerchFragment;
import com.mivevex.android.talrevia.TalreviaFragment;

import java.util.HashMap;
import java.util.Map;

public class NavController {
    public static String DATATYPE_KEY = "dataType";

    /**
     * constants indicating the method of display for different fragment types
     */
    public interface ActionType {
        /**
         * These are the values stored in mActionMap; this constructor assigns only BASE and PUSH.
         */
        final static String BASE = "base";

        final static String PUSH = "push";

        final static String STANDALONE = "standalone";

        final static String SPECIAL = "special";
        final static String POPOVER = "popover";
    }

    /**
     * constants relating to fragment types in the application
     */
    public interface DataType {
        /**
         * These strings are the keys of both maps; HashMap compares keys by equals, so a caller
         * may pass an equal literal instead of the constant.
         */
        final static String FEED = "feed";
        final static String BROWSE = "browse";
        final static String DISCOVER = "discover";
        final static String SEARCH = "search";
        final static String COLLECTION = "collection";
        final static String NOW_PLAYING = "now_playing";
        final static String RADIO = "radio";
        final static String TALREVIA = "talrevia";
        final static String TALREVIA_PREVIEW = "talrevia_preview";
        final static String PLAYLIST = "playlist";
        final static String MERCH = "merch";
        final static String BAND = "band";
        final static String FAN = "fan";
        final static String STORY = "story";
        final static String SUGGESTED_FANS = "suggested_fans";
        final static String SETTINGS = "settings";
        final static String SETTINGS2 = "settings2";
        final static String PROFILE_EDIT = "profile_edit";
        final static String EDIT_LOCATION = "edit_location";
        final static String EDIT_GENRE = "edit_genre";
        final static String SEARCH_TAGS = "search_tags";
        final static String ARTIST_COMPOSE = "artist_compose";
        final static String BULK_MESSAGE_FEED = "bulk_message_feed";
        final static String BULK_MESSAGE_DETAIL = "bulk_message_detail";
        final static String DIRECT_MESSAGE_DETAIL = "direct_message_detail";
    }

    /**
     * basic config for navigation controller: the action mapping tells how each type of fragment is displayed,
     * the container map tells which fragment class is used for each type:
     * the <code>String</code> key is a constant from the <code>DataType</code> interface and the
     * <code>Class</code> value is the fragment class for that type
     */
    public Map<String, String> mActionMap;
    /**
     * Values are classes, not instances; for example, TALREVIA maps to TalreviaFragment.class.
     */
    public Map<String, Class<? extends BCFragment>> mContainerMap;

    /**
     * Each key is put at most once per map, so the order of the puts below doesn't change the
     * result; the capacity of 20 covers the fifteen entries each map receives.
     */
    public NavController() {
        // instantiate the action type mapping
        mActionMap = new HashMap<>(20);

        // Four types are BASE: FEED, BROWSE, COLLECTION and RADIO. Every other mapped type is
        // PUSH.
        mActionMap.put(DataType.FEED, ActionType.BASE);
        mActionMap.put(DataType.BROWSE, ActionType.BASE);
        mActionMap.put(DataType.COLLECTION, ActionType.BASE);
        mActionMap.put(DataType.RADIO, ActionType.BASE);

        // instantiate the container map
        mContainerMap = new HashMap<>(20);

        mContainerMap.put(DataType.FEED, HomeContainer.class);

        // BROWSE and DISCOVER use different classes, and BROWSE is BASE while DISCOVER, like
        // SEARCH, is PUSH.
        mContainerMap.put(DataType.BROWSE, DiscoverContainer.class);
        mContainerMap.put(DataType.DISCOVER, DiscoverFragment.class);
        mContainerMap.put(DataType.SEARCH, SearchContainer.class);

        mContainerMap.put(DataType.COLLECTION, CollectionContainer.class);
        mContainerMap.put(DataType.RADIO, BCWeeklyFragment.class);

        // From here on, each type gets its action and its class in adjacent puts, and all of them
        // are PUSH.
        mActionMap.put(DataType.BAND, ActionType.PUSH);
        mContainerMap.put(DataType.BAND, BandContainer.class);
        mActionMap.put(DataType.TALREVIA, ActionType.PUSH);
        mContainerMap.put(DataType.TALREVIA, TalreviaFragment.class);
        mActionMap.put(DataType.TALREVIA_PREVIEW, ActionType.PUSH);
        mContainerMap.put(DataType.TALREVIA_PREVIEW, LimitedTalreviaFragment.class);
        mActionMap.put(DataType.MERCH, ActionType.PUSH);
        mContainerMap.put(DataType.MERCH, MerchFragment.class);
        mActionMap.put(DataType.FAN, ActionType.PUSH);
        mContainerMap.put(DataType.FAN, FanContainer.class);

        // DISCOVER and SEARCH got their classes above; these puts give them an action as well, so
        // both of their entries are complete.
        mActionMap.put(DataType.DISCOVER, ActionType.PUSH);
        mActionMap.put(DataType.SEARCH, ActionType.PUSH);

        mActionMap.put(DataType.PROFILE_EDIT, ActionType.PUSH);
        mContainerMap.put(DataType.PROFILE_EDIT, BioEditFragment.class);

        mActionMap.put(DataType.BULK_MESSAGE_FEED, ActionType.PUSH);
        mContainerMap.put(DataType.BULK_MESSAGE_FEED, BulkMessageFeedFragment.class);
        mActionMap.put(DataType.BULK_MESSAGE_DETAIL, ActionType.PUSH);
        mContainerMap.put(DataType.BULK_MESSAGE_DETAIL, BulkMessageDetailFragment.class);

        mActionMap.put(DataType.DIRECT_MESSAGE_DETAIL, ActionType.PUSH);
        mContainerMap.put(DataType.DIRECT_MESSAGE_DETAIL, DirectMessageDetailFragment.class);
    }
}
