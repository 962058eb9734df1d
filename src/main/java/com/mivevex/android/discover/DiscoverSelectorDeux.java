/*
 * Lays out discover selector items in two rows instead of one line and reuses DiscoverSelector's
 * static helpers to build them. onMeasure measures each child at its natural size and splits the
 * items into two groups: a custom group, holding custom items and any item at child index 0, and
 * the canned genre items. It records in mSplitPoint where the custom group crosses half its total
 * width. onLayout then fills the first row with the custom items up to mSplitPoint followed by the
 * first half of the genre items, and fills the second row with the rest. The view's width is that
 * of the wider row.
 */
package com.mivevex.android.discover;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.model.discover.DiscoverCustomItem;
import com.mivevex.android.util.BCLog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoverSelectorDeux extends ViewGroup {

    String key;
    private List<DiscoverCustomItem> mCustomItems;
    /**
     * Index within the custom group of the last item placed on the first row. onMeasure writes it
     * and onLayout reads it, so it holds only after a measure pass.
     */
    private int mSplitPoint;

    public DiscoverSelectorDeux(Context context) {
        super(context);
        init (null);
    }

    public DiscoverSelectorDeux(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (attrs);
    }

    public DiscoverSelectorDeux(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init (attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DiscoverSelectorDeux(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init (attrs);
    }

    private void init (AttributeSet attrs) {
        TypedArray res = getContext().obtainStyledAttributes(attrs,
                R.styleable.DiscoverSelectorDeux, 0, 0);

        // Index 1 of the DiscoverSelectorDeux styleable; with no attributes, as from the
        // one-argument constructor, key ends up null.
        key = res.getString (1);

        res.recycle();

    }

    public void addLabel (String label, LayoutInflater layoutInflater) {
        DiscoverSelector.addLabel(this, label, layoutInflater);
    }

    public DiscoverSelectorItem addItem (String key, String value, String label, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick) {
        return addItem (key, value, label, isCustom, layoutInflater, onClick, -1);
    }

    public DiscoverSelectorItem addItem (String key, String value, String label, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick, int position) {
        return DiscoverSelector.addItem(this, key, value, label, null, isCustom, layoutInflater, onClick, position);
    }

    public void selectValue (CharSequence value) {
        selectValue (value, false);
    }

    /**
     * Unlike DiscoverSelector, the scroll request runs at once with the item's current size
     * instead of being posted.
     */
    public void selectValue (CharSequence value, boolean autoScroll) {
        // total number of views
        int n = this.getChildCount();

        // go through all views
        for (int i = 0; i < n; i++) {
            // get the view at this index
            View v = this.getChildAt(i);

            // if it's a selector item
            if (v instanceof DiscoverSelectorItem) {
                final DiscoverSelectorItem dsItem = (DiscoverSelectorItem) v;
                final CharSequence dsItemValue = dsItem.getValue();

                // check it if the values are the same (or both null)
                boolean checked = TextUtils.equals(value, dsItemValue);
                dsItem.setChecked (checked);

                // if we aren't the checked one, we're done here
                if (!checked) continue;

                // if we're the checked one, and autoscroll is turned on,
                // scroll to this item
                if (autoScroll) {
                    Rect rect = new Rect(0, 0, dsItem.getWidth(), dsItem.getHeight());
                    rect.inset(-8, 0); // expand rect to make sure a little of the next
                    // item shows
                     dsItem.requestRectangleOnScreen(rect);
                }
            }
        }
    }

    public void importXml (int resourceId, String key, LayoutInflater layoutInflater, final OnClickListener onClick) {
        importXml(resourceId, key, layoutInflater, onClick, null, null);
    }

    public void importXml (int resourceId, String key, LayoutInflater layoutInflater, final OnClickListener onClick, String custKey, List<DiscoverCustomItem> customItems) {
        mCustomItems = customItems;
        DiscoverSelector.importXml(this, resourceId, key, layoutInflater, onClick, custKey, customItems);
    }

    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The dimension set by the superclass is overwritten by setMeasuredDimension at the end of
        // this method.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        List<DiscoverSelectorItem> customSelectors = new ArrayList<>();
        List<DiscoverSelectorItem> genreSelectors = new ArrayList<>();
        HashMap<DiscoverSelectorItem, Integer> cMap = new HashMap<>();
        HashMap<DiscoverSelectorItem, Integer> hMap = new HashMap<>();
        int cChildWidth = 0;
        int gnChildWidth = 0;
        int maxHeight = 0;

        for (int i=0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            // Each child is measured UNSPECIFIED, so it reports its natural size whatever the
            // parent allows.
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (v instanceof DiscoverSelectorItem) {
                DiscoverSelectorItem dsi = (DiscoverSelectorItem) v;
                int childWidth = v.getMeasuredWidth();
                // i is the child index, so an item that is the first child joins the custom group;
                // when a label sits at index 0 it is not an item, and no canned item is moved.
                if (dsi.isCustom || i == 0) {
                    customSelectors.add(dsi);
                    cChildWidth += childWidth;
                }
                else {
                    genreSelectors.add(dsi);
                    gnChildWidth += childWidth;
                }
                cMap.put(dsi, childWidth);
                hMap.put(dsi, v.getMeasuredHeight());
                // Height comes from the most recently measured item and is doubled for the two
                // rows.
                maxHeight = v.getMeasuredHeight() * 2;
            }
        }

        // split the custom items and the canned items into two rows of about equal width
        int width = 0;
        int maxWidth = 0;
        int count = 0;
        mSplitPoint = 0;
        boolean split = false;
        for (DiscoverSelectorItem dsi : customSelectors) {
            // The item that first pushes the running width past half the custom total ends the
            // first row and is counted in it. For example, widths 30, 40, 50 and 60 (half of 180
            // is 90) give running widths 30, 70 and then 120, with mSplitPoint 2, and the 60 goes
            // to the second row.
            if (cMap.get(dsi) + width > cChildWidth / 2 && !split) {
                split = true;
                mSplitPoint = count;
                width += cMap.get(dsi);
            }
            else if (cMap.get(dsi) + width > cChildWidth / 2) {
                maxWidth += cMap.get(dsi);
            }
            else {
                width += cMap.get(dsi);
            }
            count++;
        }
        count = 0;
        for (DiscoverSelectorItem dsi : genreSelectors) {
            // Integer division puts the smaller half first; with 5 genre items, 2 go on the first
            // row and 3 on the second.
            if (count < genreSelectors.size() / 2) {
                width += cMap.get(dsi);
            }
            else {
                maxWidth += cMap.get(dsi);
            }
            count++;
        }
        // width holds the first row and maxWidth the second; the wider of the two becomes the
        // content width.
        width = Math.max(width, maxWidth);

        setMeasuredDimension(width + this.getPaddingLeft() + this.getPaddingRight(),
                this.getPaddingTop() + maxHeight + this.getPaddingBottom());

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (DiscoverSelector.DEBUG_SELECTOR) BCLog2.d("l, t, r, b:", l, t, r, b);
        List<DiscoverSelectorItem> customSelectors = new ArrayList<>();
        List<DiscoverSelectorItem> genreSelectors = new ArrayList<>();
        int gnChildWidth = 0;
        for (int i=0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof DiscoverSelectorItem) {
                DiscoverSelectorItem dsi = (DiscoverSelectorItem) v;
                if (dsi.isCustom || i == 0) {
                    customSelectors.add(dsi);
                    gnChildWidth += dsi.getMeasuredWidth();
                }
                else {
                    genreSelectors.add(dsi);
                }
            }
        }
        // Nothing to place without children; the row offsets below read child 0.
        if (this.getChildCount() == 0) return;
        int x = this.getPaddingLeft();
        int y = this.getPaddingTop();
        int x1 = this.getPaddingLeft();
        // The second row starts one child-0 height below the top padding.
        int y1 = this.getChildAt(0).getMeasuredHeight() + this.getPaddingTop();
        // Custom items up to and including mSplitPoint go on the first row, matching the split
        // made in onMeasure.
        for (int i=0; i < customSelectors.size(); i++) {
            DiscoverSelectorItem dsi = customSelectors.get(i);
            if (i <= mSplitPoint) {
                dsi.layout(x, y, dsi.getMeasuredWidth() + x, dsi.getMeasuredHeight() + y);
                x += dsi.getMeasuredWidth();
            }
            else {
                dsi.layout(x1, y1, dsi.getMeasuredWidth() + x1, dsi.getMeasuredHeight() + y1);
                x1 += dsi.getMeasuredWidth();
            }
        }
        // Genre items continue each row from where the custom items stopped, since x and x1 are
        // not reset; the first size/2 go on the first row, as in onMeasure.
        for (int i=0; i < genreSelectors.size(); i++) {
            DiscoverSelectorItem dsi = genreSelectors.get(i);
            if (i < genreSelectors.size() / 2) {
                dsi.layout(x, y, dsi.getMeasuredWidth() + x, dsi.getMeasuredHeight() + y);
                x += dsi.getMeasuredWidth();
            }
            else {
                dsi.layout(x1, y1, dsi.getMeasuredWidth() + x1, dsi.getMeasuredHeight() + y1);
                x1 += dsi.getMeasuredWidth();
            }
        }
    }
}
