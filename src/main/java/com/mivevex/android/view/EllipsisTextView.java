/*
 * Shows text that, when cut by a max-lines limit, ends in a colored medium-weight marker, and can
 * end the full text in a styled suffix once it has been cut. setFullText keeps the uncut text in
 * fullText and rebuilds the shown text from the current Layout, deferring to a one-shot layout
 * listener when none exists yet; setMaxLines reruns it, so changing the limit switches between the
 * cut and full forms.
 */
package com.mivevex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.R;

import app.resources.StyleableIds;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatTextView;

public class EllipsisTextView extends AppCompatTextView {

    /**
     * Uncut text; every rebuild starts from it, never from the displayed text.
     */
    public CharSequence fullText;
    public CharSequence suffixText;
    public final CharSequence ellipsisSpan;
    /**
     * Set on the first cut and never cleared here, so later full renders carry the suffix.
     */
    public boolean ellipsized = false;

    public EllipsisTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsisTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.ellipsisTextViewAttrs, defStyleAttr, 0);

        // default to bc_blue500 if not set explicitly
        final int messageColor = ta.getColor(0, ContextCompat.getColor(context, R.color.bc_blue500));

        // ellipsis by default
        String ellipsisMessage = ta.getString(2);
        if(ellipsisMessage == null) {
            ellipsisMessage = "\u2026";
        }

        // Attribute index 2 gives the marker text; when absent, a single ellipsis character is
        // used.
        SpannableString ellispsisSpan = new SpannableString(ellipsisMessage);

        ForegroundColorSpan fcs = new ForegroundColorSpan(messageColor);
        ellispsisSpan.setSpan(fcs, 0, ellipsisMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // medium font for the ellipsis text
        ellispsisSpan.setSpan(new TypefaceSpan("sans-serif-medium"), 0, ellipsisMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        this.ellipsisSpan = ellispsisSpan;

        // Optional; with no attribute at index 1, suffixText stays null and full renders add
        // nothing.
        String suffixMessage = ta.getString(1);
        if(suffixMessage != null) {
            SpannableString suffixSpan = new SpannableString(suffixMessage);

            ForegroundColorSpan suffixFcs = new ForegroundColorSpan(messageColor);
            suffixSpan.setSpan(suffixFcs, 0, suffixMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // medium font for the suffix text
            suffixSpan.setSpan(new TypefaceSpan("sans-serif-medium"), 0, suffixMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            this.suffixText = suffixSpan;
        }

        ta.recycle();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.setFullText(fullText);
    }

    private CharSequence getEllipsizedText() {
        Layout layout = getLayout();

        // Cutting applies only when the last line has ellipsized characters and a limit is set;
        // Integer.MAX_VALUE counts as no limit.
        if (layout != null
                && layout.getEllipsisCount(layout.getLineCount() - 1) != 0
                && this.getMaxLines() != Integer.MAX_VALUE) {
            ellipsized = true;
            final int lastLineIndex = layout.getLineCount() - 1;
            final int last_line_start = layout.getLineStart(lastLineIndex);
            final int last_line_ellipsis_start = layout.getEllipsisStart(lastLineIndex);
            // getEllipsisStart is relative to the line start, so the kept length is lineStart plus
            // the room left after the marker, floored at zero. Example: line starts at 80,
            // ellipsis starts at 20, one-character marker: 80 + 19 = 99 characters kept, then the
            // marker.
            final int additional_space = last_line_ellipsis_start < ellipsisSpan.length() ? 0 : (last_line_ellipsis_start - ellipsisSpan.length());

            SpannableStringBuilder builder = new SpannableStringBuilder(fullText, 0, last_line_start + additional_space);
            builder.append(ellipsisSpan);
            return builder;
        } else if(ellipsized && suffixText != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
            builder.append(suffixText);
            return builder;
        } else {
            return fullText;
        }
    }

    public void setFullText(CharSequence text) {
        fullText = text;
        setText(text);
        // With no Layout yet the cut cannot be computed, so it waits for the next layout; each
        // such call adds its own listener.
        if (getLayout() != null) {
            setText(getEllipsizedText());
        } else {
            addOnLayoutChangeListener(new OneShotLayoutListener());
        }
    }

    /**
     * Removes itself after the first layout change; it casts the view, so it must be attached only
     * to an EllipsisTextView.
     */
    public static class OneShotLayoutListener implements OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ((EllipsisTextView) view).reapplyText();
            view.removeOnLayoutChangeListener(this);
        }

    }

    public final void reapplyText() {
        setFullText(this.fullText);
    }


}
