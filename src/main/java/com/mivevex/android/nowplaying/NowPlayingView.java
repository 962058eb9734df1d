package com.mivevex.android.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.nowplaying.widget.NowPlayingViewPager;

import api.Controllers;

/**
 * The root screen's now-playing panel: the now-playing page and the queue in a pager, above the
 * player controls. While attached it is the view that NowPlayingController toggles from the
 * "Playing" switcher button; it starts hidden, covers the tab stacks when expanded, and a drag
 * moves it down until it is dismissed.
 */
public class NowPlayingView extends FrameLayout implements com.mivevex.android.nowplaying.widget.NowPlayingView {

    public NowPlayingViewPager pager;
    public TabLayout tabs;
    public NowPlayingNavigationStrategy navigationStrategy;

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.nowplaying_container, this, true);
        pager = findViewById(R.id.now_playing_pager);
        tabs = findViewById(R.id.now_playing_tabs);
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pager.getAdapter() == null && getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) getContext();
            pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? new NowPlayingFragment() : new QueueFragment();
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return getContext().getString(position == 0 ? R.string.now_playing_tab : R.string.queue_tab);
                }
            });
            tabs.setupWithViewPager(pager);
        }
        Controllers.getNowPlayingController().registerNowPlayingView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (Controllers.getNowPlayingController().getNowPlayingView() == this) {
            Controllers.getNowPlayingController().unregisterNowPlayingView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void activateNavigationStrategy() {
        setNavigationStrategy(navigationStrategy);
    }

    @Override
    public void setNavigationStrategy(NowPlayingNavigationStrategy strategy) {
        navigationStrategy = strategy;
    }

    @Override
    public void hide() {
        close(false);
    }

    @Override
    public void toggleShow() {
        setExpanded(!isShown());
    }

    @Override
    public void close(boolean animate) {
        setExpanded(false);
    }

    public void collapse(boolean animate) {
        setExpanded(false);
    }

    public void expand(boolean animate) {
        setExpanded(true);
    }

    public void dismiss() {
        setExpanded(false);
    }

    public void setExpanded(boolean expanded) {
        setTranslationY(0);
        setVisibility(expanded ? VISIBLE : GONE);
    }

    /**
     * Follows a downward drag: the panel sits pullY pixels below its open place.
     */
    public void dragTo(float pullY) {
        setTranslationY(pullY);
    }

    public boolean canScrollQueue() {
        return pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
    }

    public void setScrollEnabled(boolean enabled) {
        pager.scrollEnabled = enabled;
    }
}
