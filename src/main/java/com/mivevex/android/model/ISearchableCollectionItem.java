/*
 * Contract for items that expose an item name and a band name for searching.
 */
package com.mivevex.android.model;

public interface ISearchableCollectionItem {

    public String getSearchableName();
    public void setSearchableName(String name);

    public String getSearchableBandName();
    public void setSearchableBandName(String bandname);

}
