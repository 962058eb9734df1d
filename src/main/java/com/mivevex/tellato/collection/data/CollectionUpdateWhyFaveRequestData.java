/*
 * Request body that records why one item is a favourite, along with the last sync time.
 */
package com.mivevex.tellato.collection.data;

import java.util.ArrayList;
import java.util.List;

public class CollectionUpdateWhyFaveRequestData {

    private long lastSyncDate;
    private List<ItemWhyFave> deets;

    public CollectionUpdateWhyFaveRequestData() {}

    /**
     * Wraps the single item in a one-element list, so each instance built this way carries exactly
     * one entry.
     */
    public CollectionUpdateWhyFaveRequestData(String talreviaType, long talreviaID, String why, Long favoriteTrackID, long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
        this.deets = new ArrayList<>(1);
        this.deets.add(new ItemWhyFave(talreviaType, talreviaID, why, favoriteTrackID));
    }

    /**
     * Non-static inner class, so every ItemWhyFave is tied to an enclosing request instance.
     */
    public class ItemWhyFave {
        private String talreviaType;
        private long talreviaID;
        private String why;
        private Long favoriteTrackID;

        public ItemWhyFave(String talreviaType, long talreviaID, String why, Long favoriteTrackID) {
            this.talreviaType = talreviaType;
            this.talreviaID = talreviaID;
            this.why = why;
            this.favoriteTrackID = favoriteTrackID;
        }
    }
}
