/*
 * Flat snapshot of one collection or wishlist entry for the collection grid. The static factories
 * copy the fields out of a CollectionEntry and turn null dates into -1. The list factories look
 * each entry up by id through the shared ModelController and keep the order of the ids. After
 * construction the object is read-only, except for a tag that is built on first use.
 */
package com.mivevex.android.collection.model;

import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.wishlist.data.WishlistEntry;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
    Shim class for moving between DB entity and collection grid model.
 */
public class CollectionGridItem {

    // DB entries
    private String tokenString;
    /**
     * Type code, where "a" marks an album (see isAlbum). It is joined with talreviaID in
     * getTalreviaKey and tag.
     */
    private String talreviaType;
    private long talreviaID;
    private long bandID;
    /**
     * purchaseDate, lastPlayDate and trackCacheDate hold -1 when the entry had no value, and
     * isCached treats any value not above 0 as not downloaded.
     */
    private long purchaseDate;
    private long modDate;
    private String title;
    private String artist;
    private boolean isPreorder;
    private int playCount;
    private long lastPlayDate;
    private long trackCacheDate;
    private int uncachedAlbumTracksCount;
    private long artID;
    private boolean isGift;

    // Local
    private String tag;

    /**
     * The constructor is private, so instances come only from the static factories.
     */
    private CollectionGridItem() {}

    public static CollectionGridItem fromCollectionEntry(CollectionEntry e) {
        CollectionGridItem collectionGridItem = new CollectionGridItem();
        collectionGridItem.tokenString = e.getToken();
        collectionGridItem.talreviaType = e.getTalreviaType();
        collectionGridItem.talreviaID = e.getTalreviaID();
        Long pd = e.getPurchaseDate();
        // A null purchase date is stored as -1, and the two nullable dates below follow the same
        // rule.
        collectionGridItem.purchaseDate = (pd == null) ? -1 : pd;
        collectionGridItem.modDate = e.getModDate();
        collectionGridItem.title = e.getTitle();
        collectionGridItem.artist = e.getArtist();
        collectionGridItem.bandID = e.getBandID();
        collectionGridItem.isPreorder = e.isPreorder();
        collectionGridItem.playCount = e.getPlayCount();
        Long lpd = e.getLastPlayDate();
        collectionGridItem.lastPlayDate = (lpd == null) ? -1 : lpd;
        Long tcd = e.getTrackCacheDate();
        collectionGridItem.trackCacheDate = (tcd == null) ? -1 : tcd;
        collectionGridItem.uncachedAlbumTracksCount = e.getUncachedAlbumTracks();
        collectionGridItem.artID = e.getArtID();
        collectionGridItem.isGift = e.isGift();
        return collectionGridItem;
    }

    public static List<CollectionGridItem> fromCollectionEntryIDs(List<String> ids) {
        ModelController mc = ModelController.getInstance();
        // This will maintain the sort based on the original list
        List<CollectionGridItem> collectionGridItems = new ArrayList<>();
        for (String id : ids) {
            // Ids are looked up one at a time, so the result has one item per id, in the same
            // order as ids.
            CollectionGridItem cg = fromCollectionEntry(mc.getCollectionEntry(id));
            collectionGridItems.add(cg);
        }
        return collectionGridItems;
    }

    public static List<CollectionGridItem> fromWishlistEntryIDs(List<String> ids) {
        ModelController mc = ModelController.getInstance();
        // This will maintain the sort based on the original list
        List<CollectionGridItem> collectionGridItems = new ArrayList<>();
        for (String id : ids) {
            WishlistEntry we = mc.getWishlistEntry(id);
            if (we != null) {
                // A WishlistEntry goes through the same CollectionEntry copy, so wishlist items
                // carry the same fields as collection items.
                CollectionGridItem cg = fromCollectionEntry(we);
                collectionGridItems.add(cg);
            } else {
                // Missing ids are logged and dropped, so the result can be shorter than ids. An
                // empty ids list gives an empty list.
                BCLog.DATA_LOG.warn("Could not find wishlist entry with id: " + id);
            }
        }
        return collectionGridItems;
    }

    public long getArtID() {
        return artID;
    }

    public String getArtist() {
        return artist;
    }

    public long getBandID() {
        return bandID;
    }

    public long getLastPlayDate() {
        return lastPlayDate;
    }

    public long getModDate() {
        return modDate;
    }

    public int getPlayCount() {
        return playCount;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getTitle() {
        return title;
    }

    public String getTokenString() {
        return tokenString;
    }

    public long getTrackCacheDate() {
        return trackCacheDate;
    }

    public long getTalreviaID() {
        return talreviaID;
    }

    public String getTalreviaKey() {
        // This is plain concatenation: type "a" with ID 42 gives "a42", and a null type gives
        // "null42".
        return talreviaType + talreviaID;
    }

    public String getTalreviaType() {
        return talreviaType;
    }

    public int getUncachedAlbumTracksCount() {
        return uncachedAlbumTracksCount;
    }

    /**
     * talreviaType must be non-null here.
     */
    public boolean isAlbum() {
        return talreviaType.equals("a");
    }

    /**
     * Returns true if a track has been downloaded or if the uncached track count is 0
     * for an album.
     */
    public boolean isCached() {
        // && binds tighter than ||, so this reads trackCacheDate > 0 || (uncachedAlbumTracksCount
        // == 0 && isAlbum()). A non-album with date -1 is not cached, while an album with date -1
        // and 0 uncached tracks is cached. isAlbum is reached only when the date is not positive.
        return trackCacheDate > 0 || uncachedAlbumTracksCount == 0 && isAlbum();
    }

    public boolean isGift() {
        return isGift;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public String tag() {
        if (tag == null) {
            // The tag is built on the first call and reused afterwards. It has the same text as
            // getTalreviaKey for the same type and ID.
            tag = String.format(Locale.US, "%s%s", talreviaType, talreviaID);
        }
        return tag;
    }
}
