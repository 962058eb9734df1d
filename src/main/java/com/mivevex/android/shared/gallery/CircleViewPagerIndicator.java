/*
 * Draws one dot per page of a pager adapter in a centred horizontal row, painting the current
 * page's dot with its own size, fill and stroke. The pager calls onPageSelected, which records the
 * index and requests a redraw. setPagerAdapter supplies the page count and registers an observer
 * that switches visibility and redraws when the adapter's data changes. onDraw draws nothing until
 * setPagerAdapter has been called, and nothing when there are fewer than two pages. Sizes and
 * paints are set once, in the constructor.
 */
package com.mivevex.android.shared.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.resources2.ColorRes;
import app.resources2.DimenIds;

import androidx.viewpager.widget.PagerAdapter;

public class CircleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Paints for every dot except the current one; the stroke paint outlines the fill in the
     * shared stroke colour.
     */
    public Paint unselectedFillPaint;
    public Paint unselectedStrokePaint;
    public int unselectedSize;
    public int unselectedStrokeWidth;

    public Paint selectedFillPaint;
    public Paint selectedStrokePaint;
    public int selectedSize;
    public int selectedStrokeWidth;

    /**
     * Index of the dot drawn with the selected paints; it starts at 0 and only onPageSelected
     * changes it.
     */
    public int currentPage;


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }


    public interface PageChangeListener  {

    }


    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }


    @Override
    public void onPageScrollStateChanged(int value) { }


    public CircleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }


    public final void initPaints(Context context) {
        Resources res = context.getResources();

        // Dot sizes are diameters in pixels; onDraw halves them to get the fill radius.
        selectedSize = res.getDimensionPixelSize(DimenIds.spacingSmall);
        unselectedSize = res.getDimensionPixelSize(DimenIds.spacingLarge);

        int selectedColor = context.getResources().getColor(ColorRes.selectedFill);
        int unselectedColor = context.getResources().getColor(ColorRes.unselectedFill);

        selectedStrokeWidth = res.getDimensionPixelSize(DimenIds.spacingMedium);
        unselectedStrokeWidth = res.getDimensionPixelSize(DimenIds.spacingXLarge);

        int strokeColor = res.getColor(ColorRes.stroke);

        selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedFillPaint.setColor(selectedColor);

        selectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setStrokeWidth(selectedStrokeWidth);
        selectedStrokePaint.setColor(strokeColor);

        unselectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedFillPaint.setColor(unselectedColor);

        unselectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedStrokePaint.setStyle(Paint.Style.STROKE);
        unselectedStrokePaint.setStrokeWidth(unselectedStrokeWidth);
        unselectedStrokePaint.setColor(strokeColor);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no adapter set, the view stays blank.
        if (adapter != null) {
            int count;
            int check;
            // In the layout editor a fixed five dots with index 1 selected are drawn instead of
            // reading adapter.getCount().
            if (isInEditMode()) {
                count = 5;
                check = 1;
            } else {
                count = adapter.getCount();
                check = currentPage;
            }

            int width = getWidth();
            int height = getHeight();

            // Dot centres are spaced by twice the larger of the two sizes, so the pitch stays the
            // same whichever dot is selected.
            int diam = Math.max(selectedSize, unselectedSize) * 2;

            // With fewer than two pages the row stays empty, even while the view is visible.
            if (count < 2) { return; }

            // Centres the row by placing the first centre half the leftover width in: width 200,
            // count 5 and pitch 24 give (200 - 4*24) / 2 = 52, so centres fall at 52, 76, 100, 124
            // and 148, symmetric about 100.
            float linePos = width;
            linePos -= (count - 1) * diam;
            linePos /= 2;
            float cx = linePos;
            float cy = (float) height / 2;
            for (int i = 0; i < count; i++) {
                if (i == check) {
                    canvas.drawCircle(cx, cy, (float) selectedSize / 2, selectedFillPaint);
                    if (selectedStrokeWidth > 0) {
                        // The ring's radius adds half the stroke width to the fill radius; because
                        // a stroke is centred on its path, the ring's inner edge meets the fill's
                        // rim.
                        canvas.drawCircle(cx, cy, (float) (selectedSize + selectedStrokeWidth) / 2, selectedStrokePaint);
                    }
                } else {
                    canvas.drawCircle(cx, cy, (float) unselectedSize / 2, unselectedFillPaint);
                    if (unselectedStrokeWidth > 0) {
                        canvas.drawCircle(cx, cy, (float) (unselectedSize + unselectedStrokeWidth) / 2, unselectedStrokePaint);
                    }
                }

                cx += diam;
            }
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getSuggestedMinimumWidth();
        int dW = getDefaultSize(minWidth, widthMeasureSpec);

        // Height fits the larger dot plus stroke on both sides (size 8 with stroke 2 needs 12),
        // then adds vertical padding; width is whatever the parent's spec allows, with the
        // suggested minimum as fallback.
        int dH = Math.max(selectedSize + (2 * selectedStrokeWidth), unselectedSize + (2 * unselectedStrokeWidth));
        dH += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(dW, dH);
    }


    public void setOnPageChangeListener(PageChangeListener listener) {

    }


    public PagerAdapter adapter;
    private PagerAdapter observedAdapter;
    private DataSetObserver adapterObserver;

    /**
     * Stops observing the previous adapter first, so its later changes can no longer switch this
     * view's visibility. The new adapter must be non-null, because registering the observer
     * dereferences it.
     */
    public void setPagerAdapter(PagerAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }
        this.adapter = adapter;
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Hides with INVISIBLE, which keeps the row's space in the layout, only when fewer
                // than two pages remain and the view is currently visible; a view set to GONE is
                // never brought back by this observer.
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                } else if (getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }


            @Override
            public void onInvalidated() {
                // Applies the same visibility rule as onChanged when the adapter's data is
                // invalidated.
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                } else if (getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }
        };
        adapter.registerDataSetObserver(adapterObserver);
        observedAdapter = adapter;
        // invalidate must run on the UI thread, unlike the postInvalidate used in the observer.
        invalidate();
    }
}
