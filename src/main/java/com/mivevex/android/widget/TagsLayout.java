/*
 * Lays out tag chips left to right and wraps to a new row when the next chip would pass the right
 * padding. setTags inflates one TextView per tag and stores the Tag as the view's tag for the
 * shared click listener, which opens a place screen or a tag screen. onMeasure measures the
 * children and records each row's width in rowWidths. onLayout repeats the same wrapping rule and,
 * for CENTER_HORIZONTAL, uses those widths to center each row, so it relies on onMeasure having
 * run for the same children.
 */
package com.mivevex.android.widget;

import api.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.StyleableIds;

import app.stats.StatsController;

import com.mivevex.android.R;
import com.mivevex.android.model.Tag;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TagsLayout extends ViewGroup {

    /**
     * Shared by all tag views. An offline tap shows an alert and stops. Otherwise the Tag stored
     * by setTags picks the destination, and tapEvent, if set, is recorded first.
     */
    public OnClickListener tagClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Platform.getNetwork().isConnected()) {
                Controllers.getViewUtils().showOfflineAlert(v.getContext());
                return;
            }

            Tag tag = (Tag)v.getTag();
            if (tag == null) {
                return;
            }

            if (tapEvent != null) {
                StatsController.getInstance().recordEvent(tapEvent);
            }

            if (tag.isLocation && tag.getGeonameId() != null) {
                // Names are lowercased with Locale.US so the result does not depend on the device
                // locale.
                Controllers.getDiscoverController().openGeoname(v.getContext(),
                        tag.getGeonameId(), tag.normName, tag.name.toLowerCase(Locale.US));
            } else {
                Controllers.getDiscoverController().openTag(v.getContext(),
                        tag.normName, tag.name.toLowerCase(Locale.US));
            }
        }
    };

    public int horizontalSpacing;
    public int verticalSpacing;
    public int rowCount;
    /**
     * Maps each row index, counted from 0, to that row's content width including spacing. Each
     * onMeasure rebuilds it.
     */
    public HashMap<Integer, Integer> rowWidths;
    public TextPaint textPaint;
    public int gravity = Gravity.START;
    public int tagLayoutId;
    public String tapEvent;

    public TagsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowWidths = new HashMap<>();
        readAttributes(attrs);
    }

    public final void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, StyleableIds.TagsLayout, 0, 0);
            // Attribute indexes 0 to 3 are gravity, horizontal spacing, vertical spacing and the
            // tag layout resource. Gravity falls back to 0 here, but stays Gravity.START when
            // attrs is null.
            gravity = styledAttrs.getInteger(0, 0);
            horizontalSpacing = styledAttrs.getDimensionPixelSize(1, 0);
            verticalSpacing = styledAttrs.getDimensionPixelSize(2, 0);
            tagLayoutId = styledAttrs.getResourceId(3, R.layout.tag_view);
            styledAttrs.recycle();
        }

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int myWidth = right - left;
        final int availableWidth = myWidth - getPaddingLeft() - getPaddingRight();
        final int startX = getPaddingLeft();
        final int startY = getPaddingTop();
        final int childCount = getChildCount();
        int xPos = startX, yPos = startY;
        int rowNumItems = 0;

        if (childCount == 0) return;

        // center gravity
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            int rowNum = 0;
            // Centers the first row in the leftover width. For example, an available width of 300
            // and a row of 200 gives xPos 50 past the left padding.
            xPos = startX + (availableWidth - rowWidths.get(0)) / 2;

            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // The first item in a row gets no leading spacing.
                final int newXPos = xPos + (rowNumItems == 0 ? 0 : horizontalSpacing);

                // if the right edge would be hidden, then
                // move to a new centered line
                if (rowNumItems > 0 && newXPos + childWidth > startX + availableWidth) {
                    rowNum++;
                    xPos = startX + (availableWidth - rowWidths.get(rowNum)) / 2;
                    // Moves down by the vertical spacing plus the height of the child that starts
                    // the new row.
                    yPos += verticalSpacing + childHeight;
                    rowNumItems = 0;
                } else {
                    xPos = newXPos;
                }

                // layout the child
                child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
                xPos += childWidth;

                rowNumItems++;
            }
        }
        // left gravity
        else {
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                final int newXPos = xPos + (rowNumItems == 0 ? 0 : horizontalSpacing);

                // if the right edge would be hidden, then move to new line
                if (rowNumItems > 0 && newXPos + childWidth > startX + availableWidth) {
                    xPos = startX;
                    yPos += verticalSpacing + childHeight;
                    rowNumItems = 0;
                } else {
                    xPos = newXPos;
                }

                // layout the child
                child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
                xPos += childWidth;

                rowNumItems++;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Wrapping needs a known width, and the height is computed here, so any other modes throw.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Width must be match_parent or explicitly specified.");
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.AT_MOST) {
            throw new IllegalStateException("Height must be wrap_content or unspecified.");
        }

        final int myWidth = widthSize;
        final int availableWidth = myWidth - getPaddingLeft() - getPaddingRight();
        final int startX = getPaddingLeft();
        final int startY = getPaddingTop();
        final int childCount = getChildCount();
        // Children may be as wide as the whole view, padding included, and as tall as they need.
        final int childWidthMeasure = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
        final int childHeightMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = 0;
        int xPos = startX;
        int yPos = startY;
        int rowNum = 1;
        int rowNumItems = 0;
        rowWidths.clear();

        // measure each child and construct row width mapping
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.measure(childWidthMeasure, childHeightMeasure);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            final int newXPos = xPos + (rowNumItems == 0 ? 0 : horizontalSpacing);

            // if the right edge would be hidden, then move to new line
            if (rowNumItems > 0 && newXPos + childWidth > startX + availableWidth) {
                // Example without padding: available width 300, spacing 10, children 120, 120, 80.
                // The second child ends at 130 + 120 = 250 and fits. The third would end at 260 +
                // 80 = 340, so row 0 is stored as 250 and a new row starts with width 80.
                rowWidths.put(rowNum - 1, width);

                rowNum++;
                width = childWidth;
                xPos = startX;
                rowNumItems = 0;
                yPos += verticalSpacing + childHeight;
            } else {
                width += (rowNumItems > 0 ? horizontalSpacing : 0) + childWidth;
                xPos = newXPos;
            }

            // The height ends at the bottom of the last child placed.
            height = yPos + childHeight;
            xPos += childWidth;

            rowNumItems++;
        }

        // Stores the last row. rowNum counts from 1, so with no children rowWidths holds 0 for row
        // 0, rowCount is 1, and the measured height is just the bottom padding.
        rowWidths.put(rowNum - 1, width);
        rowCount = rowNum;

        setMeasuredDimension(widthSize, height + getPaddingBottom());
    }

    /**
     * Takes effect on the next layout; this setter does not request one.
     */
    public void setGravity(int newGravity) {
        gravity = newGravity;
    }

    /**
     * Replaces all children and skips tags that are null or have no name. The inflated layout's
     * root must be a TextView, or the cast throws.
     */
    public void setTags(Tag[] tagList) {

        removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (Tag tag : tagList) {
            if (tag == null || tag.name == null) continue;

            TextView tagView = (TextView) inflater.inflate(tagLayoutId, this, false);
            tagView.setText(tag.name.toLowerCase(Locale.US));
            tagView.setTag(tag);

            tagView.setOnClickListener(tagClickListener);

            addView(tagView);
        }
    }

    public void setTags(List<com.mivevex.tellato.discover.data.Tag> tags) {
        removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (com.mivevex.tellato.discover.data.Tag tag : tags) {
            if (tag == null || tag.getName() == null) continue;

            TextView tagView = (TextView) inflater.inflate(tagLayoutId, this, false);
            tagView.setText(tag.getName().toLowerCase(Locale.US));
            // Wraps the data tag in the model Tag, because the click listener casts the view's tag
            // to that type.
            tagView.setTag(new Tag(tag));

            tagView.setOnClickListener(tagClickListener);

            addView(tagView);
        }
    }

    public void setTapEvent(String tapEvent) {
        this.tapEvent = tapEvent;
    }
}
