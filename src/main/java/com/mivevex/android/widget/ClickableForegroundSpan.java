/*
 * Makes a stretch of text clickable and draws it in a fixed color, optionally faux-bold, with the
 * usual link underline turned off; clicks are passed to an optional listener.
 */
package com.mivevex.android.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableForegroundSpan extends ClickableSpan {
    private final int mColor;
    private final boolean mIsBold;
    private final View.OnClickListener mOnClickListener;

    public ClickableForegroundSpan(int color, boolean isBold, View.OnClickListener onClickListener) {
        super();
        mColor = color;
        mIsBold = isBold;
        mOnClickListener = onClickListener;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(mColor);
        paint.setFakeBoldText(mIsBold);
        paint.setUnderlineText(false);
    }

    @Override
    public void onClick(View view) {
        // A null listener is allowed and makes clicks do nothing.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }
}
