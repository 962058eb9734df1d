/*
 * Binds the views of a NowPlayingContainer by looking up four required views by id in the given
 * root view and storing them in the target's fields. It also routes clicks on the background view
 * to onShadowClicked. unbind reverses this once: it clears the fields and detaches the click
 * listener.
 */
package com.mivevex.android.nowplaying.widget;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;

public class NowPlayingContainer_ViewBinding implements Unbinder {
    private NowPlayingContainer target;
    /**
     * Kept separately from target.mShadow so unbind can still detach the listener after the
     * target's field has been cleared.
     */
    private View shadowView;

    public NowPlayingContainer_ViewBinding(final NowPlayingContainer target, View view) {
        this.target = target;
        View shadow = Utils.findRequiredView(view, R.id.now_playing_bg, "field 'mShadow' and method 'onShadowClicked'");
        target.mShadow = shadow;
        shadowView = shadow;
        // ButterKnife's debouncing listener collapses rapid repeated clicks, so one tap does not
        // call onShadowClicked twice.
        shadow.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShadowClicked();
            }
        });
        target.mPagerContainer = Utils.findRequiredViewAsType(view, R.id.now_playing_pager_container, "field 'mPagerContainer'", ViewGroup.class);
        target.mViewPager = Utils.findRequiredViewAsType(view, R.id.now_playing_pager, "field 'mViewPager'", NowPlayingViewPager.class);
        target.mTabs = Utils.findRequiredViewAsType(view, R.id.now_playing_tabs, "field 'mTabs'", TabLayout.class);
    }

    @Override
    public void unbind() {
        NowPlayingContainer target = this.target;
        // A second unbind throws, because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mShadow = null;
        target.mPagerContainer = null;
        target.mViewPager = null;
        target.mTabs = null;
        shadowView.setOnClickListener(null);
        shadowView = null;
    }
}
