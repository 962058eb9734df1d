/*
 * Shows a wishlist toggle as a button whose text is a small heart image followed by an on or off
 * label. The checked flag is the single state: setChecked stores it, switches the heart between
 * its wishlisted and default looks and rebuilds the text. It notifies the listener only when
 * called loudly. Clicks toggle only while the application reports a network connection; otherwise
 * the no-connection dialog appears. In the layout editor only the flag is kept.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ToggleButton;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;

/**
 * A {@link Button} for toggling an item's wishlist status.
 *
 */
public class WishlistButton extends Button implements Checkable {

    public static final int STATE_NOT_WISHLISTED = 0;
    public static final int STATE_WISHLISTED = 1;

    private CharSequence textOn = "on";

    private CharSequence textOff = "off";
    
    private boolean checked;
    private OnCheckedChangeListener onCheckedChangeListener;
    private HeartDrawable heartDrawable;
    private PlayerApplication mApp;
    ToggleButton toggleButton;

    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

    public WishlistButton(Context context) {
        super(context);
        init();
    }

    /**
     * The styled attributes are read with defStyle, while the superclass gets the small button
     * style. Indexes 0, 1 and 2 hold the on text, the off text and the initial checked flag, and a
     * missing text keeps the "on" or "off" default.
     */
    public WishlistButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, android.R.attr.buttonStyleSmall);

        if(!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WishlistButton, defStyle, 0);
            textOn = a.getText(0) != null ? a.getText(0) : textOn;
            textOff = a.getText(1) != null ? a.getText(1) : textOff;
            checked = a.getBoolean(2, false);
            init();
            a.recycle();
        }

        // Builds the initial text from the attribute flag; false keeps this first call from
        // notifying anyone.
        setChecked(checked, false);
    }

    public WishlistButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
        init();
    }

    private void init() {
        initHeartDrawable();
        if(isInEditMode()) {
            mApp = null;
        } else {
            mApp = (PlayerApplication) getContext().getApplicationContext();
        }
    }

    private void initHeartDrawable() {
        // skip this in the layout editor
        if(isInEditMode()) {
            return;
        }

        PlayerApplication app = (PlayerApplication) getContext().getApplicationContext();

        // The heart starts in the look matching the current flag and is sized to a 16 by 16 dip
        // square so it fits the text line.
        heartDrawable = new HeartDrawable(isChecked() ? HeartDrawable.State.WISHLISTED : HeartDrawable.State.DEFAULT);
        heartDrawable.setBounds(0, 0, (int) app.views().dipToPixels(16), (int) app.views().dipToPixels(16));
    }

    public void setState(int state) {
        // Any value other than STATE_WISHLISTED counts as not wishlisted, so 2, for example,
        // unchecks; this path never notifies the listener.
        setChecked(state == STATE_WISHLISTED, false);
    }

    public void setChecked(boolean checked, boolean loudly) {
        this.checked = checked;

        if(!isInEditMode()) {
            if(heartDrawable == null) {
                initHeartDrawable();
            }
            CharSequence charSequence = isChecked() ? textOn : textOff;

            if(checked) {
                heartDrawable.setState(HeartDrawable.State.WISHLISTED);
            } else {
                heartDrawable.setState(HeartDrawable.State.DEFAULT);
            }

            // The two leading spaces make room for the heart: the image span replaces only index
            // 0, and the second space separates it from the label, so "on" shows as a heart, a
            // space and "on".
            Spannable text = new SpannableString("  " + charSequence);
            ImageSpan imageSpan = new ImageSpan(heartDrawable, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            setText(text);

            if(onCheckedChangeListener != null && loudly) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }

        }
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggle() {
        if (!mApp.network().isConnected()) {
            mApp.views().showNoConnectionDialog(getContext());
        } else {
            setChecked(!checked);
        }
    }

    @Override
    public boolean performClick() {
        // Toggling happens before super.performClick, so click listeners already see the new
        // state; when offline the state is unchanged but they still run.
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
