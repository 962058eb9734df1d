/*
 * Adapts a fan's collection items to list rows, one FanCollectionTalreviaPlayerView per item, and
 * setFan swaps the data and refreshes the list. Each monkey method picks a random index, scrolls
 * it to the top with setSelection, and acts on the list's first child if that child is a player
 * view.
 */
package com.mivevex.android.fan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.fan.Fan;
import com.mivevex.android.model.fan.FanCollectionItem;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.FanCollectionTalreviaPlayerView;

public class FanCollectionAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final PlayerApplication mApp;
    private final ListView mListView;
    private LayoutInflater mInflater;

    private Fan mFan;
    /**
     * Read once at construction from BCActivity.shouldLimitForwardNavigation and passed to every
     * row.
     */
    private boolean mLimitedNavigation;

    public FanCollectionAdapter(PlayerApplication app, Activity activity, ListView listView) {
        mApp = app;
        mActivity = activity;
        mListView = listView;
        mInflater = LayoutInflater.from(activity);
        mLimitedNavigation = BCActivity.shouldLimitForwardNavigation();

    }

    @Override
    public int getCount() {
        // With no fan set, the list is empty.
        return mFan == null ? 0 : mFan.getCollectionItems().length;
    }

    @Override
    public Object getItem(int position) {
        return mFan == null ? null : mFan.getCollectionItems()[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the items' talrevia ids.
        return mFan == null ? 0 : mFan.getCollectionItems()[position].getTalreviaId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused: a view is inflated only when the list has none to recycle, and a reused
        // one is refilled below.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.fan_collection_talrevia_player_view_item, parent, false);
        }
        // A view that is not a player view is returned without any item data.
        if(convertView instanceof  FanCollectionTalreviaPlayerView) {
            FanCollectionTalreviaPlayerView playerView = (FanCollectionTalreviaPlayerView) convertView;
            playerView.setTalreviaInfo((FanCollectionItem) getItem(position), mLimitedNavigation);
            playerView.setClickEvents("fan_collection_wishlist", "fan_collection_buy", "fan_collection_play", "supported_by_tap_fan_collection", "discover_fan_collection_tag_tap");
            // The cast requires the ListView given to the constructor to be a DisableableScroller;
            // otherwise it throws ClassCastException.
            playerView.setDisableableScroller((DisableableScroller) mListView);
        }

        return convertView;
    }

    public void setFan(Fan fan) {
        mFan = fan;
        // notifyDataSetChanged makes the list call getCount and getView again for the new items.
        notifyDataSetChanged();
    }

    public void monkeyRandomPlayPauseClick() {
        // Example: with 12 items the index runs from 0 to 11; with no items it is 0.
        int selectIndex  = (int) (Math.random() * getCount());
        mListView.setSelection(selectIndex);
        // Child 0 is the first row currently laid out, and the click is made on it only if it is a
        // player view.
        View child = mListView.getChildAt(0);
        if(child instanceof FanCollectionTalreviaPlayerView) {
            FanCollectionTalreviaPlayerView fctpv = (FanCollectionTalreviaPlayerView) child;
            fctpv.monkeyClickPlayPause();
        }
    }

    public void monkeyRandomSupporterClick(MonkeyController monkey) {
        int selectIndex  = (int) (Math.random() * getCount());
        mListView.setSelection(selectIndex);
        View child = mListView.getChildAt(0);
        if(child instanceof FanCollectionTalreviaPlayerView) {
            FanCollectionTalreviaPlayerView fctpv = (FanCollectionTalreviaPlayerView) child;
            fctpv.monkeyClickRandomSupporter(monkey);
        }
    }

    /**
     * Same pattern as above, but it opens the talrevia of the row.
     */
    public void monkeyRandomViewAlbumClick(MonkeyController monkey) {
        int selectIndex  = (int) (Math.random() * getCount());
        mListView.setSelection(selectIndex);
        View child = mListView.getChildAt(0);
        if(child instanceof FanCollectionTalreviaPlayerView) {
            FanCollectionTalreviaPlayerView fctpv = (FanCollectionTalreviaPlayerView) child;
            fctpv.monkeyClickViewTalrevia(monkey);
        }
    }
}
