/*
 * Maps content type strings to a navigation group and to the fragment class that shows that type.
 * The constructor fills both maps once. The four types feed, browse, collection and radio are in
 * the "base" group and all other types are in "push". Both maps hold the same 20 type strings, so
 * a type found in one is found in the other, and an unknown type gives null from either.
 */
package app.data;

import app.feed.FeedContainerFragment;


import app.discover.DiscoverFragment;

import app.search.SearchFragment;

import app.playlist2.PlaylistEditFragment;

import app.wellelia.WelleLiaFragment;

import app.collection.CollectionContainerFragment;

import app.radio.RadioFragment;

import app.band.BandFragment;

import app.collection.menu.TalreviaFragment;

import app.collection.menu.UnownedTalreviaFragment;

import app.collection.menu.MerchFragment;

import app.fan2.FanProfileFragment;

import com.mivevex.android.settings.BioEditFragment;

import admin.AdminFragment;

import app.collection.FollowFragment;


import app.messaging.BulkMessageFeedFragment;

import app.messaging.BulkMessageDetailFragment;

import app.messaging.BulkMessageDetailFragment2;

import activity.BaseFragment;

import java.util.HashMap;
import java.util.Map;

// Navigation group and fragment class for each content type
public class ContentTypeRegistry {
    public static String dataTypeKey = "dataType";
    /**
     * An initial capacity of 20 rounds up to a 32-bucket table with a resize threshold of 24, so
     * the 20 entries fit without resizing; the same holds for groupByType.
     */
    public Map<String, Class<? extends BaseFragment>> fragmentByType = new HashMap<>(20);
    public Map<String, String> groupByType = new HashMap<>(20);

    public ContentTypeRegistry() {
        // Only these four entries use "base"; every entry after them uses "push".
        this.groupByType.put("feed", "base");
        this.groupByType.put("browse", "base");
        this.groupByType.put("collection", "base");
        this.groupByType.put("radio", "base");
        this.groupByType.put("band", "push");
        this.groupByType.put("talrevia", "push");
        this.groupByType.put("talrevia_preview", "push");
        this.groupByType.put("merch", "push");
        this.groupByType.put("fan", "push");
        this.groupByType.put("discover", "push");
        this.groupByType.put("search", "push");
        this.groupByType.put("profile_edit", "push");
        this.groupByType.put("collection_follows", "push");
        this.groupByType.put("bulk_message_feed", "push");
        this.groupByType.put("bulk_message_detail", "push");
        this.groupByType.put("direct_message_detail", "push");
        this.groupByType.put("owned_playlist", "push");
        this.groupByType.put("unowned_playlist", "push");
        this.groupByType.put("collection_search", "push");
        this.groupByType.put("admin", "push");
        this.fragmentByType.put("feed", FeedContainerFragment.class);
        // "browse" and "discover" map to two different DiscoverFragment classes from different
        // packages. "collection_search" below uses app.search2's SearchFragment, not the imported
        // one. The fully qualified names select the non-imported class in each case.
        this.fragmentByType.put("browse", com.mivevex.android.discover.DiscoverFragment.class);
        this.fragmentByType.put("discover", DiscoverFragment.class);
        this.fragmentByType.put("search", SearchFragment.class);
        this.fragmentByType.put("owned_playlist", PlaylistEditFragment.class);
        this.fragmentByType.put("unowned_playlist", WelleLiaFragment.class);
        this.fragmentByType.put("collection", CollectionContainerFragment.class);
        this.fragmentByType.put("radio", RadioFragment.class);
        this.fragmentByType.put("band", BandFragment.class);
        this.fragmentByType.put("talrevia", TalreviaFragment.class);
        this.fragmentByType.put("talrevia_preview", UnownedTalreviaFragment.class);
        this.fragmentByType.put("merch", MerchFragment.class);
        this.fragmentByType.put("fan", FanProfileFragment.class);
        this.fragmentByType.put("profile_edit", BioEditFragment.class);
        this.fragmentByType.put("collection_follows", FollowFragment.class);
        this.fragmentByType.put("collection_search", app.search2.SearchFragment.class);
        this.fragmentByType.put("bulk_message_feed", BulkMessageFeedFragment.class);
        this.fragmentByType.put("bulk_message_detail", BulkMessageDetailFragment.class);
        this.fragmentByType.put("direct_message_detail", BulkMessageDetailFragment2.class);
        this.fragmentByType.put("admin", AdminFragment.class);
    }
}
