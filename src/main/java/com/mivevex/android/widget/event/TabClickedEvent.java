/*
 * Immutable event that carries the TabInfo whose already-selected tab was touched, and is sent to
 * that tab's click observers.
 */
package com.mivevex.android.widget.event;

import com.mivevex.android.widget.viewpager.TabInfo;

public class TabClickedEvent {

    private final TabInfo mTabInfo;

    public TabClickedEvent(TabInfo tabInfo) {
        this.mTabInfo = tabInfo;
    }

    public TabInfo getTabInfo() {
        return mTabInfo;
    }

}
