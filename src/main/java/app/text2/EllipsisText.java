package app.text2;

import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import util.StringUtils;

import app.resources2.ViewIdRes;

/**
 * Cuts a TextView's text where its layout starts the ellipsis and appends a suffix. The
 * untruncated text lives in the view tag fullTextTag, so truncation can be redone when max lines
 * change.
 */
public class EllipsisText {

    public static CharSequence ellipsize(TextView textView, CharSequence textToAppend) {
        return computeEllipsizedText(textView, textToAppend);
    }

    public static CharSequence createEllipsisSpan(int color) {
        // Show ellipsis in a different color
        SpannableString ellipsis = new SpannableString("\u2026");
        ellipsis.setSpan(new ForegroundColorSpan(color), 0, ellipsis.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ellipsis.setSpan(new StringUtils.IntValue(1), 0, ellipsis.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ellipsis;
    }

    // Get the full, pre-ellipsized text
    public static CharSequence getFullText(TextView textView){
        // Null if nothing has been saved under fullTextTag yet.
        return (CharSequence) textView.getTag(ViewIdRes.fullTextTag);
    }

    public static void setEllipsizedText(TextView textView, CharSequence originalText, CharSequence textToAppend) {
        // Set original text as loading text so layout can be generated
        textView.setText(originalText);

        // Save pre-ellipsized text for when max lines changes
        saveFullText(textView);

        // The text is set and saved before the layout check because saveFullText reads the view's
        // current text. Before the first layout pass getLayout() is null.
        if (textView.getLayout() != null) {
            // If layout exists override text with ellipsized layout
            textView.setText(computeEllipsizedText(textView, textToAppend));
        } else {
            // If no layout exists, override text on layout change
            textView.addOnLayoutChangeListener(new EllipsisLayoutListener(textToAppend));
        }
    }

    public static void setEllipsizedTextWithMaxLines(TextView textView, int maxLines, CharSequence textToAppend) {
        // Uses the saved full text, not getText(), which may already be truncated, so a larger max
        // lines value can show more of it. Needs an earlier setEllipsizedText or saveFullText
        // call.
        CharSequence originalText = getFullText(textView);
        textView.setMaxLines(maxLines);
        setEllipsizedText(textView, originalText, textToAppend);
    }

    public static void saveFullText(TextView textView) {
        textView.setTag(ViewIdRes.fullTextTag, textView.getText());
    }

    public static CharSequence computeEllipsizedText(TextView textView, CharSequence textToAppend) {
        // Only the last line's ellipsis count is checked. With no layout or no ellipsis the full
        // text is returned.
        if (textView.getLayout() != null && textView.getLayout().getEllipsisCount(textView.getLayout().getLineCount() - 1) != 0) {
            if (textView.getMaxLines() == Integer.MAX_VALUE) {
                // Return full text if there are no max lines
                return getFullText(textView);
            } else {
                // Return text that ends at the last character before ellipsizing with an ellipsized textToAppend
                Layout layout = textView.getLayout();
                int lastIndex = layout.getLineCount() - 1;

                // Get last ellipsized line in layout
                int lineStart = layout.getLineStart(lastIndex);
                // Get ellipsized start within given line
                int ellipsisStart = layout.getEllipsisStart(lastIndex);

                // Example: if the last line starts at index 40 and its ellipsis starts 12
                // characters into it, the first 52 characters of the full text are kept and
                // textToAppend follows them.
                CharSequence fullText = getFullText(textView);
                // Cut the full text at the last character before the ellipsis
                SpannableStringBuilder ellipsizedText = new SpannableStringBuilder(fullText, 0, lineStart + ellipsisStart);
                ellipsizedText.append(textToAppend);

                return ellipsizedText;
            }
        }

        return getFullText(textView);
    }

    /**
     * Defers truncation until the view has a layout, then removes itself so later layout changes
     * do not truncate again.
     */
    public static class EllipsisLayoutListener implements View.OnLayoutChangeListener {
        public final CharSequence pendingText;

        public EllipsisLayoutListener(CharSequence pendingText) {
            this.pendingText = pendingText;
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            TextView textView = (TextView) view;
            textView.setText(EllipsisText.ellipsize(textView, pendingText));
            view.removeOnLayoutChangeListener(this);
        }
    }
}
