/*
 * Request body that sets one collection item's type, ID, hidden flag and position; with no
 * accessors, the values are only set.
 */
package com.mivevex.tellato.collection.data;

public class CollectionUpdateRequestData {
    private String talreviaType;
    private long talreviaID;
    private boolean hidden;
    private long index;

    public CollectionUpdateRequestData() {
    }

    public CollectionUpdateRequestData(String talreviaType, long talreviaID, boolean hidden, long index) {
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaID;
        this.hidden = hidden;
        this.index = index;
    }
}
