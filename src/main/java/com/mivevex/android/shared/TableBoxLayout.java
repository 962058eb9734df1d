/*
 * Renders a RelativeLayout as one row of a boxed table group. A private Drawable paints the
 * background, an inset filled box with a border, and either a bottom edge with a shadow or a
 * separator line, depending on whether the row is the top, middle, bottom or only part of its
 * group. The constructor reads colors, part and separator style from styled attributes and
 * installs the drawable as the background. The view's padding is the drawable's margins plus
 * explicit or default content padding. Changing the part through setPart or setPartByIndex redraws
 * the box and recomputes the padding, and pressing the view darkens the fill.
 */
package com.mivevex.android.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mivevex.bcandroidshared.R;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class TableBoxLayout extends RelativeLayout {

    /**
     * Sizes in dp. getPadding uses PADDING_DP for the sides and the margins for the top and bottom
     * of edge parts, while updateLayout writes the same 10 and 5 values directly.
     */
    public static final int PADDING_DP = 10;
    public static final int MARGIN_SIDE_DP = 10;
    public static final int MARGIN_TOP_DP = 10;
    public static final int MARGIN_BOTTOM_DP = 5;

    /**
     * Marks which edges of a group the row sits at. insetTop adds the top margin and top border,
     * and insetBottom adds the bottom margin, bottom border and shadow. The styled attribute
     * selects a part by ordinal, so the declaration order matters.
     */
    public enum Part {
        TOP(true, false),
        MIDDLE(false, false),
        BOTTOM(false, true),
        SINGLE(true, true);

        private final boolean insetTop;
        private final boolean insetBottom;

        Part(boolean insetTop, boolean insetBottom) {
            this.insetTop = insetTop;
            this.insetBottom = insetBottom;
        }
    }

    // If a separator line is used, it can either span the entire width of the view or be inset to line up with the
    // content. This controls that behavior; if it's NONE there will be no separator lines at all.
    public enum SeparatorStyle {
        NONE,
        FULL_WIDTH,
        INSET
    }

    /**
     * Draws the row background. Geometry is cached in mBoxRect, mBorderLines and mShadowLine and
     * is recomputed in draw only when mDirty has been set by a bounds or part change.
     */
    private static class TableBoxBackgroundDrawable extends Drawable {
        private boolean mSelected;
        private boolean mDirty = true;
        private final Paint mBorderPaint = new Paint();
        private final Paint mSeparatorPaint = new Paint();
        private final Paint mShadowPaint = new Paint();
        private final Paint mBackgroundPaint = new Paint();
        private final Paint mFillPaint = new Paint();

        /**
         * Holds four segments of four floats each (x0, y0, x1, y1): top at 0, left at 4, right at
         * 8, and bottom or separator at 12. These match the offsets that draw passes to drawLines.
         */
        private final float[] mBorderLines = new float[16];
        private final float[] mShadowLine = new float[4];
        private final float mDensity;
        private Part mPart;
        private final SeparatorStyle mSeparatorStyle;
        private final int mFillColor;
        private final int mSelectedFillColor;

        private RectF mBoxRect = new RectF();

        public TableBoxBackgroundDrawable(float density, Part part,
                                          @ColorInt int borderColor, @ColorInt int backgroundColor, @ColorInt int fillColor,
                                          SeparatorStyle separatorStyle) {
            mDensity = density;

            mPart = part;
            mSeparatorStyle = separatorStyle;

            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(borderColor);
            mBorderPaint.setStrokeWidth(1);

            mSeparatorPaint.setStyle(Paint.Style.STROKE);
            mSeparatorPaint.setColor(borderColor);
            mSeparatorPaint.setStrokeWidth(1);

            mShadowPaint.setStyle(Paint.Style.STROKE);
            mShadowPaint.setColor(borderColor);

            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(backgroundColor);

            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(fillColor);

            // Worked example for the darkening below: white 0xffffffff keeps alpha ff, and each
            // 0xff channel becomes 0xf2, giving 0xfff2f2f2. Each channel is scaled in place and
            // then masked again, so fractional spill into lower bits is dropped.
            mFillColor = fillColor;
            // Same alpha, each color channel darkened to 95%
            mSelectedFillColor = (fillColor & 0xff000000) |
                    ((int) ((fillColor & 0xff0000) * 0.95) & 0xff0000) |
                    ((int) ((fillColor & 0xff00) * 0.95) & 0xff00) |
                    ((int) ((fillColor & 0xff) * 0.95) & 0xff);
        }

        /**
         * Returns true only when the part actually changes, so callers recompute padding only
         * then. The change also marks the geometry dirty for the next draw.
         */
        public boolean setPart(Part part) {
            if (part != mPart) {
                mDirty = true;
                mPart = part;
                invalidateSelf();
                return true;
            }
            return false;
        }

        public void setBackgroundColor(@ColorInt int color) {
            mBackgroundPaint.setColor(color);
            invalidateSelf();
        }

        @SuppressWarnings("unused")
        public boolean isSelected() {
            return mSelected;
        }
        public void setSelected(boolean selected) {
            mSelected = selected;
            invalidateSelf();
        }

        /**
         * New bounds invalidate the cached box and line coordinates.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mDirty = true;
        }

        /**
         * Reports the space taken by the box margins, not the content padding. At density 2, a TOP
         * part gives left 20, top 20, right 20 and bottom 0, and updatePadding adds content
         * padding on top of this.
         */
        @Override
        public boolean getPadding(@NonNull Rect padding) {
            int l = Math.round(mDensity * PADDING_DP);
            int t = Math.round(mDensity * (mPart.insetTop ? MARGIN_TOP_DP : 0));
            int r = Math.round(mDensity * PADDING_DP);
            int b = Math.round(mDensity * (mPart.insetBottom ? MARGIN_BOTTOM_DP : 0));
            padding.set(l, t, r, b);
            return true;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (mDirty) {
                updateLayout(bounds);
                mDirty = false;
            }

            canvas.drawRect(bounds, mBackgroundPaint);

            // setColor also replaces the alpha, so the alpha last set through setAlpha is saved
            // and restored around the color swap.
            int fillAlpha = mFillPaint.getAlpha();
            mFillPaint.setColor(mSelected ? mSelectedFillColor : mFillColor);
            mFillPaint.setAlpha(fillAlpha);
            canvas.drawRect(mBoxRect, mFillPaint);

            // Sides are always drawn, top and bottom only if they're the actual edges
            int lineStart = mPart.insetTop ? 0 : 4;
            // Example: MIDDLE starts at 4 and ends at 12, drawing only the left and right segments
            // (8 floats), while SINGLE draws all 16.
            int lineEnd = mPart.insetBottom ? 16 : 12;
            canvas.drawLines(mBorderLines, lineStart, lineEnd - lineStart, mBorderPaint);

            // A bottom edge gets its border from the range above plus a shadow. Other parts reuse
            // the segment at 12 as a separator drawn with mSeparatorPaint.
            if (mPart.insetBottom) {
                // If there is a bottom, also draw a shadow under it
                canvas.drawLines(mShadowLine, mShadowPaint);
            } else if (mSeparatorStyle != SeparatorStyle.NONE) {
                // Otherwise draw the separator line
                canvas.drawLines(mBorderLines, 12, 4, mSeparatorPaint);
            }
        }

        /**
         * Called only from draw when the geometry is dirty. Coordinates sit half a pixel inside
         * the box so that 1-pixel strokes land on whole pixels. Horizontal lines stop 1 pixel
         * short of each side so that corners are not painted twice.
         */
        private void updateLayout(Rect bounds) {
            mBoxRect.set(
                    // Inset 10dp from left and right
                    bounds.left + (mDensity * 10),
                    // Inset top by 10dp, bottom by 5dp if they're the edges
                    bounds.top + (mPart.insetTop ? (mDensity * 10) : 0),
                    bounds.right - (mDensity * 10),
                    bounds.bottom - (mPart.insetBottom ? (mDensity * 5) : 0));

            // When the part has no top edge, slots 0 to 3 are left untouched, since draw then
            // starts at 4.
            if (mPart.insetTop) {
                // Top line
                mBorderLines[0] = mBoxRect.left + 1;
                mBorderLines[1] = mBoxRect.top + 0.5f;
                mBorderLines[2] = mBoxRect.right - 1;
                mBorderLines[3] = mBoxRect.top + 0.5f;
            }

            // Left line
            mBorderLines[4] = mBoxRect.left + 0.5f;
            mBorderLines[5] = mBoxRect.bottom - 0.5f;
            mBorderLines[6] = mBoxRect.left + 0.5f;
            mBorderLines[7] = mBoxRect.top + 0.5f;

            // Right line
            mBorderLines[8] = mBoxRect.right - 0.5f;
            mBorderLines[9] = mBoxRect.bottom - 0.5f;
            mBorderLines[10] = mBoxRect.right - 0.5f;
            mBorderLines[11] = mBoxRect.top + 0.5f;

            // Bottom line or separator
            if (mPart.insetBottom || mSeparatorStyle != SeparatorStyle.NONE) {
                // Example: a MIDDLE row with INSET at density 2 pulls both separator ends 20 px
                // inward, while a bottom edge or a FULL_WIDTH separator uses 0. The cast truncates
                // rather than rounds.
                int inset = !mPart.insetBottom && mSeparatorStyle == SeparatorStyle.INSET
                        ? (int)(mDensity * PADDING_DP)
                        : 0;
                mBorderLines[12] = mBoxRect.left + 1 + inset;
                mBorderLines[13] = mBoxRect.bottom - 0.5f;
                mBorderLines[14] = mBoxRect.right - 1 - inset;
                mBorderLines[15] = mBoxRect.bottom - 0.5f;
            }

            // Full-width shadow
            if (mPart.insetBottom) {
                mShadowLine[0] = mBoxRect.left;
                mShadowLine[1] = mBoxRect.bottom + 0.5f * mDensity;
                mShadowLine[2] = mBoxRect.right;
                mShadowLine[3] = mBoxRect.bottom + 0.5f * mDensity;
                mShadowPaint.setStrokeWidth(mDensity);
            }
        }

        /**
         * Sets the alpha on every paint. draw keeps the fill alpha across its color change.
         */
        @Override
        public void setAlpha(int alpha) {
            mBorderPaint.setAlpha(alpha);
            mSeparatorPaint.setAlpha(alpha);
            mShadowPaint.setAlpha(alpha);
            mBackgroundPaint.setAlpha(alpha);
            mFillPaint.setAlpha(alpha);
        }

        /**
         * Only the fill is filtered; the border, separator, shadow and background paints are not.
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mFillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    @SuppressWarnings("unused") // Constructors invoked reflectively
    public TableBoxLayout(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused") // Constructors invoked reflectively
    public TableBoxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unused") // Constructors invoked reflectively
    public TableBoxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Padding given in XML, or -1 when the attribute is absent. In updatePadding, any negative
     * value selects the default 10dp instead.
     */
    private final int mExplicitPaddingTop;
    private final int mExplicitPaddingBottom;
    private final int mExplicitPaddingLeft;
    private final int mExplicitPaddingRight;

    private final TableBoxBackgroundDrawable mBackgroundDrawable;

    @SuppressWarnings("unused") // Constructors invoked reflectively
    @TargetApi(LOLLIPOP)
    public TableBoxLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The attributes are read inside try so that the TypedArray is recycled even if a lookup
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TableBoxLayout, defStyleAttr, defStyleRes);
        try {
            float density = context.getResources().getDisplayMetrics().density;

            int borderColor = a.getColor(R.styleable.TableBoxLayout_borderColor, 0x19000000);
            int backgroundColor = a.getColor(R.styleable.TableBoxLayout_backgroundColor, 0x00000000);
            int fillColor = a.getColor(R.styleable.TableBoxLayout_fillColor, 0xffffffff);

            // Integer attributes index the enums by ordinal: the default 3 picks SINGLE and the
            // default 1 picks FULL_WIDTH. An index outside the enum range throws
            // ArrayIndexOutOfBoundsException.
            Part part = Part.values()[a.getInteger(R.styleable.TableBoxLayout_part, 3)];
            SeparatorStyle separatorStyle = SeparatorStyle.values()[a.getInteger(R.styleable.TableBoxLayout_separatorStyle, 1)];

            mExplicitPaddingTop = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_android_paddingTop, -1);
            mExplicitPaddingBottom = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_android_paddingBottom, -1);
            mExplicitPaddingLeft = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_android_paddingLeft, -1);
            mExplicitPaddingRight = a.getDimensionPixelOffset(R.styleable.TableBoxLayout_android_paddingRight, -1);

            mBackgroundDrawable = new TableBoxBackgroundDrawable(density, part, borderColor, backgroundColor, fillColor, separatorStyle);
            // The drawable must exist before updatePadding, which reads its padding and density.
            setBackground(mBackgroundDrawable);

            updatePadding();
        } finally {
            a.recycle();
        }
    }

    /**
     * The drawable is the only place the current part is stored.
     */
    public Part getPart() {
        return mBackgroundDrawable.mPart;
    }

    public void setPart(Part part) {
        if (mBackgroundDrawable.setPart(part)) {
            updatePadding();
        }
    }

    /**
     * Each side is the drawable's margin plus explicit or default 10dp padding. At density 2, a
     * BOTTOM part with no explicit padding gets left 40, top 20, right 40 and bottom 30.
     */
    private void updatePadding() {
        Rect bgPad = new Rect();
        mBackgroundDrawable.getPadding(bgPad);
        int defPad = Math.round(PADDING_DP * mBackgroundDrawable.mDensity);
        setPadding(
                bgPad.left + (mExplicitPaddingLeft >= 0 ? mExplicitPaddingLeft : defPad),
                bgPad.top + (mExplicitPaddingTop >= 0 ? mExplicitPaddingTop : defPad),
                bgPad.right + (mExplicitPaddingRight >= 0 ? mExplicitPaddingRight : defPad),
                bgPad.bottom + (mExplicitPaddingBottom >= 0 ? mExplicitPaddingBottom : defPad));
    }

    /**
     * Maps a row's position to its part. With 3 items, index 0 is TOP, 1 is MIDDLE and 2 is
     * BOTTOM, while a count of 1 always gives SINGLE whatever the index.
     */
    public void setPartByIndex(int index, int itemCount) {
        if (itemCount == 1) {
            setPart(Part.SINGLE);
        } else if (index == 0) {
            setPart(Part.TOP);
        } else if (index == itemCount - 1) {
            setPart(Part.BOTTOM);
        } else {
            setPart(Part.MIDDLE);
        }
    }

    @ColorInt
    public int getBackgroundColor() {
        return mBackgroundDrawable.mBackgroundPaint.getColor();
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        // The background drawable is already set, so color its background paint instead
        mBackgroundDrawable.setBackgroundColor(color);
    }

    /**
     * Pressing swaps the box fill to the darkened selected color, and releasing restores the
     * normal fill.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        mBackgroundDrawable.setSelected(pressed);
    }
}
