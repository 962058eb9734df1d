/*
 * Text span that changes the font family, size, decorations, baseline, letter spacing and colors
 * of the text it covers. It is configured through a mutable Builder whose values are copied into
 * final fields at construction. The same static applyStyle runs for both measuring and drawing, so
 * laid-out size matches what is painted. Unset numeric options hold -1. Colors use separate
 * has-flags because 0 is itself a valid color.
 */
package app.textspan;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

@SuppressLint("ParcelCreator")
public class TextStyleSpan extends MetricAffectingSpan {

	public static class Builder {

		/**
		 * These defaults all mean "leave the paint as is": no decoration bits, -1 for spacing,
		 * reference size and font size, no color flags, and a null font family.
		 */
		public int decorationFlags = 0;
		public float letterSpacing = -1f;
		public int referenceTextSize = -1;
		public int color = 0;
		public int bgColor = 0;
		public boolean hasColor = false;
		public boolean hasBgColor = false;
		public int fontSize = -1;
		public String fontFamily;

		public Builder() {
		}

		public TextStyleSpan build() {
			return new TextStyleSpan(this);
		}

		public Builder setDecorationFlags(final int flags) {
			decorationFlags = flags;
			return this;
		}

		public Builder setLetterSpacing(final float letterSpacing) {
			this.letterSpacing = letterSpacing;
			return this;
		}

		/**
		 * Sets the has-flag as well, so even color 0 gets applied.
		 */
		public Builder setColor(final int color) {
			this.color = color;
			hasColor = true;

			return this;
		}

		public Builder setBgColor(final int bgColor) {
			this.bgColor = bgColor;
			hasBgColor = true;

			return this;
		}

		public Builder setReferenceTextSize(final int textSize) {
			referenceTextSize = textSize;

			return this;
		}

		public Builder setFontSize(final int fontSize) {
			this.fontSize = fontSize;
			return this;
		}

		public Builder setFontFamily(final String fontFamily) {
			this.fontFamily = fontFamily;
			return this;
		}

		public static float getLetterSpacing(final Builder builder) {
			return builder.letterSpacing;
		}

		public static int getReferenceTextSize(final Builder builder) {
			return builder.referenceTextSize;
		}

		public static int getDecorationFlags(final Builder builder) {
			return builder.decorationFlags;
		}

		public static int getColor(final Builder builder) {
			return builder.color;
		}

		public static boolean hasColor(final Builder builder) {
			return builder.hasColor;
		}

		public static int getBgColor(final Builder builder) {
			return builder.bgColor;
		}

		public static boolean hasBgColor(final Builder builder) {
			return builder.hasBgColor;
		}

		public static int getFontSize(final Builder builder) {
			return builder.fontSize;
		}

		public static String getFontFamily(final Builder builder) {
			return builder.fontFamily;
		}
	}

	public final int decorationFlags;
	public final float letterSpacing;
	public final int referenceTextSize;

	public final int color;
	public final int bgColor;
	public final boolean hasColor;
	public final boolean hasBgColor;

	public final int fontSize;
	public final String fontFamily;

	/**
	 * Copies every builder value, so changing the builder after build() does not change this span.
	 */
	public TextStyleSpan(final Builder builder) {
		super();

		letterSpacing = Builder.getLetterSpacing(builder);
		referenceTextSize = Builder.getReferenceTextSize(builder);
		decorationFlags = Builder.getDecorationFlags(builder);
		color = Builder.getColor(builder);
		hasColor = Builder.hasColor(builder);
		bgColor = Builder.getBgColor(builder);
		hasBgColor = Builder.hasBgColor(builder);
		fontSize = Builder.getFontSize(builder);
		fontFamily = Builder.getFontFamily(builder);
	}

	/**
	 * Steps run in a fixed order: typeface, size, decorations, baseline, spacing, then colors. The
	 * baseline steps read ascent() and getTextSize() after the typeface and size have already
	 * changed.
	 */
	public static void applyStyle(final TextStyleSpan tsp, final TextPaint textPaint) {

		if (!TextUtils.isEmpty(tsp.fontFamily)) {
			final Typeface current = textPaint.getTypeface();
			// A paint without a typeface counts as style 0 (Typeface.NORMAL).
			final int oldStyle = (current == null) ? 0 : current.getStyle();

			final Typeface tf = Typeface.create(tsp.fontFamily, oldStyle);

			// styles the new typeface cannot render are emulated on the paint
			final int fake = oldStyle & ~tf.getStyle();

			// Example: an old style of BOLD_ITALIC (3) and a family that supplies only BOLD (1)
			// give 3 & ~1 = 2, so only italic is faked, by skewing.
			if ((fake & Typeface.BOLD) != 0) {
				textPaint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				textPaint.setTextSkewX(-0.25f);
			}

			textPaint.setTypeface(tf);
		}
		// Only positive sizes apply. Both 0 and the -1 default leave the paint's size unchanged.
		if (tsp.fontSize > 0) {
			textPaint.setTextSize(tsp.fontSize);
		}

		// underline
		if ((tsp.decorationFlags & 4) != 0) {
			textPaint.setUnderlineText(true);
		}

		// strike-through
		if ((tsp.decorationFlags & 8) != 0) {
			textPaint.setStrikeThruText(true);
		}

		// bold
		if ((tsp.decorationFlags & 1) != 0) {
			textPaint.setFakeBoldText(true);
		}

		// italic
		if ((tsp.decorationFlags & 2) != 0) {
			textPaint.setTextSkewX(-0.25f);
		}

		// superscript, else subscript
		if ((tsp.decorationFlags & 0x20) != 0) {
			// Superscript (0x20) wins if both bits are set. ascent() is negative: an ascent of -20
			// gives (int)(-10.0) = -10, so this subtracts 10 from baselineShift (raising the text),
			// and the subscript branch adds 10.
			textPaint.baselineShift += (int) (textPaint.ascent() / 2.0F);
		} else if ((tsp.decorationFlags & 0x10) != 0) {
			textPaint.baselineShift -= (int) (textPaint.ascent() / 2.0F);
		}

		// A value of 0 is applied and clears any spacing. Only negative values, such as the -1
		// default, skip this step.
		if (tsp.letterSpacing >= 0) {
			textPaint.setLetterSpacing(tsp.letterSpacing);
		}

		// Moves the baseline by the gap between the current size and the reference size. A size of
		// 30 with a reference of 24 adds 6, and a float gap is truncated into the int field.
		if (tsp.referenceTextSize >= 0) {
			textPaint.baselineShift += textPaint.getTextSize() - tsp.referenceTextSize;
		}

		if (tsp.hasColor) {
			textPaint.setColor(tsp.color);
		}

		if (tsp.hasBgColor) {
			textPaint.bgColor = tsp.bgColor;
		}
	}

	/**
	 * Both callbacks apply the full style, so the width and height measured for layout agree with
	 * the drawn text.
	 */
	@Override public void updateDrawState(final TextPaint textPaint) {
		TextStyleSpan.applyStyle(this, textPaint);
	}

	@Override public void updateMeasureState(final TextPaint textPaint) {
		TextStyleSpan.applyStyle(this, textPaint);
	}
}
