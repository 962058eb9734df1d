package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.resources.StyleableIds;

import com.mivevex.shared.util.BCLog;

/**
 * The ListView form of ScrollingBackgroundRecyclerView: tiles a bitmap behind the list, offset by
 * the first child's top so the pattern moves with scrolling. It reads the same
 * scrollingBackgroundTile attribute and shares that class's bitmap cache. A view inside the list
 * can turn the list's own scrolling off while it handles a drag.
 */
public class ScrollingBackgroundListView extends ListView implements DisableableScroller {

    public int tileWidth;
    public int tileHeight;
    public Bitmap tileBitmap;
    public boolean scrollingDisabled;

    public ScrollingBackgroundListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadBackground(context, attrs, 0);
    }

    public final void loadBackground(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ScrollingBackgroundRecyclerView, defStyle, 0);

        final Resources resources = getResources();
        // Resource id 0 when the attribute is missing.
        int resourceId = a.getResourceId(0, 0);

        try {
            if (ScrollingBackgroundRecyclerView.bitmapCache.get(resourceId) == null) {
                ScrollingBackgroundRecyclerView.bitmapCache.put(resourceId, BitmapFactory.decodeResource(resources, resourceId));
            }

            Bitmap bitmap = ScrollingBackgroundRecyclerView.bitmapCache.get(resourceId);

            if (bitmap != null) {
                tileWidth = bitmap.getWidth();
                tileHeight = bitmap.getHeight();
                tileBitmap = bitmap;
            }
        }
        catch (Resources.NotFoundException e) {
            BCLog.UI_LOG.error("Could not find background for scrolling background list view: ", e);
        }

        a.recycle();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // top of *current* first viewable item will be a negative offset after scrolling
        int firstItemOffset = getChildCount() > 0 ? getChildAt(0).getTop() - getPaddingTop() : 0;

        final int width = getWidth();
        final int height = getHeight();

        if (tileBitmap != null) {
            for (int x = 0; x < width; x += tileWidth) {
                for (int y = firstItemOffset; y < height; y += tileHeight) {
                    canvas.drawBitmap(tileBitmap, x, y, null);
                }
            }
        }

        // The background is drawn first so children render on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    public void requestDisableScrolling(boolean disabled) {
        scrollingDisabled = disabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, touches go to the children and the list does not start a scroll.
        return !scrollingDisabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollingDisabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
