/*
 * Draws a three-state wishlist heart inside a text view whose label comes from a string resource
 * containing an icon marker; the marker is replaced by a drawable span sized to the line height.
 * Mode and showText come from styled attributes at construction, and setMode, setShowText,
 * setChecked and toggle rebuild the text when they change state. Under the Checkable methods owned
 * (0) counts as checked and cannot be toggled away.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;

import androidx.core.content.res.ResourcesCompat;

import com.mivevex.android.R;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources.StyleableIds;

/**
 * A toggleable 'wishlist' button displaying a Heart, and optional descriptive text.
 * Modes: 0 = owned, 1 = in wishlist, 2 = not in wishlist.
 */
public class WishlistButton2 extends AppCompatTextView implements Checkable {
    /**
     * Any value other than 0 or 1 renders like 2 and reads as unchecked.
     */
    public int mode;
    public boolean showText = true;

    public WishlistButton2(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs, 0, 0);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.wishlistButton2, defStyleAttr, defStyleRes);

        try {
            // Indexes 0 and 1 into StyleableIds.wishlistButton2; the defaults are "not in
            // wishlist" and text shown.
            this.mode = a.getInt(0, 2);
            this.showText = a.getBoolean(1, true);
            if (!showText) {
                // In icon-only mode the text size drives the line height, which sets the heart's
                // size in updateContent.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.wishlist_button_icon_size));
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        updateContent();
    }

    private void updateContent() {
        // prepare text in a selected mode
        String label;
        int icon;
        switch (mode) {
            case 0:
                label = getResources().getString(R.string.you_own_this_icon);
                icon = R.drawable.wishlist_heart_owned;
                break;
            case 1:
                label = getResources().getString(R.string.in_wishlist_icon);
                icon = R.drawable.wishlist_heart_on;
                break;
            default:
                label = getResources().getString(R.string.add_to_wishlist_icon);
                icon = R.drawable.wishlist_heart_off;
                break;
        }

        // replace the 8-character "{{icon}}" marker with a single placeholder character
        int index = label.indexOf("{{icon}}");
        SpannableStringBuilder wishlistIconText = new SpannableStringBuilder();
        // The single space keeps the marker's position, so the span range index..index+1 covers
        // it; for a label "{{icon}} Wishlist" the result is " Wishlist" with the placeholder at 0.
        wishlistIconText.append(label.substring(0, index)).append(" ").append(label.substring(index + 8));

        Drawable heart = ResourcesCompat.getDrawable(getResources(), icon, getContext().getTheme());
        float targetHeight = getLineHeight();

        if (heart != null) {
            // Keeps the aspect ratio: a 48px line and a 24x20 drawable give 48*24/20 = 57.6,
            // truncated to 57.
            int targetWidth = (int)(targetHeight * heart.getIntrinsicWidth() / heart.getIntrinsicHeight());
            heart.setBounds(0, 0, targetWidth, (int) targetHeight);
        }

        if (showText) {
            // set an ImageSpan for the placeholder in the text
            wishlistIconText.setSpan(new ImageSpan(heart, DynamicDrawableSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            setText(wishlistIconText);
        } else {
            // use a contentDescription
            setContentDescription(wishlistIconText.toString().trim());
            // and a single-char span holding only the icon
            SpannableString iconSpan = new SpannableString(" ");
            // Set ImageSpan on the placeholder character
            iconSpan.setSpan(new ImageSpan(heart, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            setText(iconSpan);
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public boolean isChecked() {
        return mode == 1 || mode == 0;
    }

    @Override
    public void setChecked(boolean checked) {
        // Owned is left as is; otherwise true maps to 1 and false to 2.
        if (mode != 0) {
            setMode(checked ? 1 : 2);
        }
    }

    public void setMode(int mode) {
        // An unchanged mode skips rebuilding the spans.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        updateContent();
    }

    public void setShowText(boolean showText) {
        // Only the content is rebuilt; the icon-size text size is applied only in applyAttributes.
        this.showText = showText;
        updateContent();
    }

    @Override
    public void toggle() {
        // Swaps 1 and 2; any other non-owned value becomes 1.
        if (mode != 0) {
            setMode((mode == 1) ? 2 : 1);
        }
    }
}
