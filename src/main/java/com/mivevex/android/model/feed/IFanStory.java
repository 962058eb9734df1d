/*
 * Contract for fan-centred stories, with state for an expandable collection view, its snap
 * position, and an analytics from value.
 */
package com.mivevex.android.model.feed;

public interface IFanStory {

    FeedFan getFan();

    void setCollectionExpanded(boolean expand);
    boolean isCollectionExpanded();
    void setCollectionSnapIndex(int index);
    int getCollectionSnapIndex();
    String getCollectionExplorerPlayEvent();

    String getFromValue();

}
