/*
 * Read-only values that CollectionOrderableComparers sorts on, shared by CollectionEntry and
 * CollectionItem.
 */
package com.mivevex.tellato.collection.data;

public interface CollectionOrderable {
    /**
     * Values used by CollectionOrderableComparers
     */
    Long getAddedDateForSorting();
    String getArtist();
    long getID();
    Long getLastPlayDate();
    Long getModDate();
    int getPlayCount();
    String getTitle();
    String getTalreviaType();
}
