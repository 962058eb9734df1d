/*
 * Draws one circle per adapter page in a horizontal row centered in the view. The selected page
 * uses the current diameter and color, and the other pages use the default ones; each circle can
 * also get a ring drawn in the stroke color. Sizes and colors are read once at construction and
 * turned into four Paints. A ViewPager drives onPageSelected, which stores the index and redraws.
 * A data-set observer on the adapter switches the view between VISIBLE and INVISIBLE as the page
 * count crosses two, and it stays registered only while the view is attached to a window.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.R;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import app.resources.StyleableIds;

public class CircleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Source of the page count. Outside edit mode, onDraw calls getCount on it without a null
     * check, so an adapter must be set before the first draw.
     */
    public PagerAdapter adapter;

    private DataSetObserver dataSetObserver;
    /**
     * Tracks whether dataSetObserver is registered right now, so adapter swaps and attach or
     * detach never register it twice or unregister it when it is not registered.
     */
    private boolean observerRegistered;

    /**
     * Set only by onPageSelected and never clamped, so an index at or past the page count leaves
     * every dot in the default style.
     */
    public int currentPage;

    public int currentDiameter, defaultDiameter;
    public int currentColor, defaultColor;
    public int currentStrokeWidth, defaultStrokeWidth;
    public int strokeColor;

    public Paint currentPaint, defaultPaint;
    public Paint currentStrokePaint, defaultStrokePaint;

    public interface PageChangeCallback {
    }

    public CircleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        Resources r = context.getResources();
        // Each getter uses a raw index into StyleableIds.CircleViewPagerIndicator (0 to 6), so
        // those indices must match that array's order. An attribute missing from XML falls back to
        // the dimen or color resource given beside it.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CircleViewPagerIndicator, defStyle, 0);
        currentDiameter = a.getDimensionPixelSize(1,
                                r.getDimensionPixelSize(R.dimen.CircleViewPagerIndicator_CurrentDiameter));
        defaultDiameter = a.getDimensionPixelSize(4,
                                r.getDimensionPixelSize(R.dimen.CircleViewPagerIndicator_DefaultDiameter));
        currentColor = a.getColor(0,
                                ContextCompat.getColor(context, R.color.CircleViewPagerIndicator_Current));
        defaultColor = a.getColor(3,
                                ContextCompat.getColor(context, R.color.CircleViewPagerIndicator_Default));
        currentStrokeWidth = a.getDimensionPixelSize(2,
                                r.getDimensionPixelSize(R.dimen.CircleViewPagerIndicator_CurrentStrokeWidth));
        defaultStrokeWidth = a.getDimensionPixelSize(5,
                                r.getDimensionPixelSize(R.dimen.CircleViewPagerIndicator_DefaultStrokeWidth));
        strokeColor = a.getColor(6,
                                ContextCompat.getColor(context, R.color.CircleViewPagerIndicator_StrokeColor));
        a.recycle();

        // The Paints copy the color and width fields only here, so changing those public fields
        // later does not change what is drawn.
        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setColor(currentColor);
        currentStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentStrokePaint.setStyle(Paint.Style.STROKE);
        currentStrokePaint.setStrokeWidth(currentStrokeWidth);
        currentStrokePaint.setColor(strokeColor);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint.setColor(defaultColor);
        defaultStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultStrokePaint.setStyle(Paint.Style.STROKE);
        defaultStrokePaint.setStrokeWidth(defaultStrokeWidth);
        defaultStrokePaint.setColor(strokeColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout preview there is no adapter, so it shows five dots with the second one
        // highlighted.
        final int pageCount = isInEditMode() ? 5 : adapter.getCount();
        int currentPageIndex = isInEditMode() ? 1 : currentPage;
        final int width = getWidth();
        final int height = getHeight();
        // Every slot is twice the larger diameter. For example, current 8 px and default 6 px give
        // a diameter of 8 and a slot of 16 px between centers.
        final int diameter = Math.max(currentDiameter, defaultDiameter);
        final int idleSize = diameter * 2;

        // With zero or one page nothing is drawn, which matches the observer hiding the view below
        // two pages.
        if (pageCount >= 2) {
            // The centers span (pageCount - 1) slots, so starting half that span left of the
            // middle centers the row. For example, width 200, five pages and slot 16 give (200 -
            // 64) / 2 = 68, and the centers fall at 68, 84, 100, 116 and 132.
            float currentCenterX = (width - (pageCount - 1) * idleSize) / 2f;
            float centerY = height / 2f;
            for (int i = 0; i < pageCount; ++i) {
                if (i == currentPageIndex) {
                    canvas.drawCircle(currentCenterX, centerY, currentDiameter / 2f, currentPaint);
                    if (currentStrokeWidth > 0) {
                        // A stroke is centered on its radius, so a radius of (diameter + width) /
                        // 2 puts the ring's inner edge exactly on the fill's edge.
                        canvas.drawCircle(currentCenterX, centerY, (currentDiameter + currentStrokeWidth) / 2f, currentStrokePaint);
                    }
                }
                else {
                    canvas.drawCircle(currentCenterX, centerY, defaultDiameter / 2f, defaultPaint);
                    if (defaultStrokeWidth > 0) {
                        canvas.drawCircle(currentCenterX, centerY, (defaultDiameter + defaultStrokeWidth) / 2f, defaultStrokePaint);
                    }
                }
                currentCenterX += idleSize;
            }
        }
    }

    public void setOnPageChangeListener(CircleViewPagerIndicator.PageChangeCallback callback) {
    }

    /**
     * The observer is registered on the new adapter at once, even before attach, so the adapter
     * passed in must be non-null. The old adapter is unregistered first.
     */
    public void setPagerAdapter(PagerAdapter adapter) {
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            observerRegistered = false;
        }
        this.adapter = adapter;
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Below two pages the view goes INVISIBLE only from VISIBLE, so it keeps its
                // layout space. At two or more pages it becomes VISIBLE unless it is GONE, so a
                // GONE set by a caller is never overridden.
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                }
                else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2 && getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }

            @Override
            public void onInvalidated() {
                // Same visibility rule as onChanged, applied when the adapter reports its data
                // invalid.
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                }
                else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2 && getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }
        };
        this.adapter.registerDataSetObserver(dataSetObserver);
        observerRegistered = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After re-attaching, onChanged is called right away so visibility and drawing catch up
        // with adapter changes made while the observer was unregistered.
        if (adapter != null && dataSetObserver != null && !observerRegistered) {
            adapter.registerDataSetObserver(dataSetObserver);
            observerRegistered = true;
            dataSetObserver.onChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so the adapter holds no reference to this view once it leaves the window.
        // The flag lets onAttachedToWindow register it again.
        if (adapter != null && observerRegistered) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            observerRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        // Height is the larger of the two circle-plus-stroke sizes plus vertical padding. For
        // example, 8 + 2 * 2 = 12 and 6 + 2 * 1 = 8 give 12 plus padding. Width comes from
        // getDefaultSize, which takes the spec size unless the spec is UNSPECIFIED.
        int height = Math.max(currentDiameter + currentStrokeWidth * 2, defaultDiameter + defaultStrokeWidth * 2) + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    /**
     * onPageScrolled and onPageScrollStateChanged are left empty; only onPageSelected changes what
     * is drawn.
     */
    @Override
    public void onPageScrolled(int page, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int page) {
        // Stores the selected index and schedules a redraw.
        currentPage = page;
        postInvalidate();
    }

}
