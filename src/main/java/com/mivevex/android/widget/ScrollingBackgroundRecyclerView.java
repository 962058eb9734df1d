/*
 * Paints a tiled bitmap behind the list that moves as the content scrolls. The constructor decodes
 * the bitmap named by a styleable attribute and caches it per resource id. dispatchDraw then tiles
 * it starting from the first child's top and draws the children over it.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StyleableIds;

import com.mivevex.shared.util.BCLog;

public class ScrollingBackgroundRecyclerView extends RecyclerView {

    public int tileWidth;
    public int tileHeight;
    public Bitmap tileBitmap;

    /**
     * Shared by every instance and keyed by resource id. Nothing here removes entries, so a
     * decoded bitmap stays for as long as the class is loaded.
     */
    public static SparseArray<Bitmap> bitmapCache = new SparseArray<>();

    public ScrollingBackgroundRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadBackground(context, attrs, 0);

        // setDefaultFocusHighlightEnabled exists only from API 26 on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    public final void loadBackground(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ScrollingBackgroundRecyclerView, defStyle, 0);

        final Resources resources = getResources();
        // 0 when the attribute is absent.
        int resourceId = a.getResourceId(0, 0);

        try {
            //Check the bitmap cache before doing the memory intensive work of decoding a new bitmap
            if (bitmapCache.get(resourceId) == null) {
                // A null decode result leaves no usable entry, so a later construction tries
                // decoding again.
                bitmapCache.put(resourceId, BitmapFactory.decodeResource(resources, resourceId));
            }

            Bitmap bitmap = bitmapCache.get(resourceId);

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

        int x, y;
        final int width, height, tileWidth, tileHeight;
        width = getWidth();
        height = getHeight();
        tileWidth = this.tileWidth;
        tileHeight = this.tileHeight;

        // Tiles are drawn before super.dispatchDraw so the children appear on top. For example, a
        // first child 30 pixels above the top padding starts the tile rows at y = -30.
        if (tileBitmap != null) {
            for (x = 0; x < width; x += tileWidth) {
                for (y = firstItemOffset; y < height; y += tileHeight) {
                    canvas.drawBitmap(tileBitmap, x, y, null);
                }
            }
        }

        super.dispatchDraw(canvas);
    }
}
