/*
 * Row view that, once inflation finishes, collects its direct SwitcherItem children into a map
 * keyed by view ID. It then lets callers attach one listener for taps and double taps, mark a
 * single ID as selected and look items up by ID. setListener, selectItem and getItem see only the
 * items found by init, so calls made before inflation reach no items.
 */
package com.mivevex.android.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of switcher items, at most one of which is selected.
 */
public class Switcher extends LinearLayout {

    public interface Listener extends View.OnClickListener, SwitcherItem.OnDoubleTapListener {
    }

    private Map<Integer, SwitcherItem> mButtons = new HashMap<>(5);

    public Switcher(Context context) {
        super(context);
    }

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        for (SwitcherItem btn : mButtons.values()) {
            btn.setOnClickListener(listener);
            btn.setOnDoubleTapListener(listener);
        }
    }

    public void selectItem(int id) {
        for (SwitcherItem btn : mButtons.values()) {
            // Every item is set, so selecting an ID that is not in the map deselects all of them.
            btn.setSelected(btn.getId() == id);
        }
    }

    public SwitcherItem getItem(int id) {
        return mButtons.get(id);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    // Scans for switcher items once this view inflates.
    protected void init() {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View v = this.getChildAt(i);
            if (v instanceof SwitcherItem) {
                SwitcherItem btn = (SwitcherItem) v;
                // Only direct children are scanned. Items that share an ID overwrite one another,
                // and the last one wins.
                mButtons.put(btn.getId(), btn);
            }
        }
    }
}
