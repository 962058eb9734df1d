package com.mivevex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivevex.android.R;

import app.resources.StyleableIds;

/**
 * A tooltip view.
 * Includes an inner 'container' view, used for the content, and an inner view for the triangular tail.
 * Any views added programmatically are added to the inner 'container'.
 */
public class BCTooltip extends RelativeLayout {

    /**
     * Selects the tail side: 0 above, 1 below, 2 left, 3 right. -1 from XML means unset, and then
     * no layout runs. Any other value leaves both children with rule-free params.
     */
    public int position;
    public int offset;

    public final View tooltipView;

    public BCTooltip(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public BCTooltip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // With this as the root, inflate attaches the layout's children to this view and returns
        // this view. tooltipView is null until this call returns, which addView relies on.
        this.tooltipView = LayoutInflater.from(context).inflate(R.layout.bc_tooltip, this);

        if(attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.tooltipAttrs, defStyleAttr, 0);

            // Attribute index 0 is the tail position and index 1 is the tail offset in pixels.
            position = ta.getInt(0, -1);
            offset = ta.getDimensionPixelSize(1, 0);

            ta.recycle();

            if(position != -1) {
                layoutTooltip();
            }
        }
    }

    public final void layoutTooltip() {

        FrameLayout container = tooltipView.findViewById(R.id.container);
        ImageView tooltipTriangle = tooltipView.findViewById(R.id.tooltip_triangle);

        // A layout without either id is left as inflated.
        if(container == null || tooltipTriangle == null){
            return;
        }

        // New params on each call drop the rules of any earlier position, so repeated calls never
        // stack rules.
        RelativeLayout.LayoutParams triangleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        tooltipTriangle.setRotation(0);
        switch (position) {
            case 0: {
                // tail above the content
                triangleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                triangleLayoutParams.leftMargin = offset;
                containerLayoutParams.addRule(RelativeLayout.BELOW, R.id.tooltip_triangle);
                tooltipTriangle.setImageResource(R.drawable.tooltip_triangle_vertical);
                break;
            }
            case 1: {
                // tail below the content
                tooltipTriangle.setImageResource(R.drawable.tooltip_triangle_vertical);
                tooltipTriangle.setRotation(180);
                containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                triangleLayoutParams.addRule(RelativeLayout.BELOW, R.id.container);
                triangleLayoutParams.leftMargin = offset;
                break;
            }
            case 2: {
                // tail left of the content
                tooltipTriangle.setImageResource(R.drawable.tooltip_triangle_horizontal);
                tooltipTriangle.setRotation(180);
                // setMargins must come before topMargin, because it sets the top to 0 and would
                // erase the offset. The -5 right margin lets the container start 5 pixels over the
                // tail.
                triangleLayoutParams.setMargins(0, 0, -5, 0);
                triangleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                triangleLayoutParams.topMargin = offset;
                containerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tooltip_triangle);
                break;
            }
            case 3: {
                // tail right of the content
                tooltipTriangle.setImageResource(R.drawable.tooltip_triangle_horizontal);
                containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Same ordering as above, mirrored: the -5 left margin pulls the tail 5 pixels
                // back over the container.
                triangleLayoutParams.setMargins(-5, 0, 0, 0);
                triangleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.container);
                triangleLayoutParams.topMargin = offset;
                break;
            }
        }

        tooltipTriangle.setLayoutParams(triangleLayoutParams);
        container.setLayoutParams(containerLayoutParams);
    }

    /**
     * While the inner layout inflates, tooltipView is still null, so its children go onto this
     * view. After that, every other child goes into the container. The two inner views always stay
     * direct children.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // don't add to container until we've inflated our inner layout
        if(tooltipView != null
                && child.getId() != R.id.tooltip_triangle
                && child.getId() != R.id.container) {
            // add to container instead
            FrameLayout container = tooltipView.findViewById(R.id.container);
            container.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * Set the position of the tooltip (i.e. where the tail goes) and the offset in pixels for
     * the tail's position.
     * @param position position to set, 0 to 3
     * @param offset offset to position the tail, in pixels.
     */
    public void setPositionAndOffset(int position, int offset) {
        this.position = position;
        this.offset = offset;
        // Layout is redone at once, so the tail moves without waiting for re-inflation.
        layoutTooltip();
    }
}
