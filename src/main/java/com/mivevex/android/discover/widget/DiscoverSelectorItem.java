/*
 * A checkable text item that stores the key and value it filters on. When bound as striped, it
 * fills a pill-shaped tiled stripe behind its text while checked. DiscoverSelector calls bind
 * after inflating, and setChecked triggers the redraw that shows or hides the stripe.
 */
package com.mivevex.android.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCLog;

import app.resources.StyleableIds;

public class DiscoverSelectorItem extends CheckedTextView {

	public DiscoverSelectorItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.discoverSelector, 0, 0);
		// A value read from the styleable attribute at index 1 is overwritten when bind is called.
		value = arr.getString(1);
		arr.recycle();

		// The stripe paint and clip shapes are static, so the first item created builds them and
		// every later item shares them. If the tile is not a BitmapDrawable they stay null and
		// onDraw draws no stripe.
		if (stripePaint == null) {
			Drawable dr = ContextCompat.getDrawable(context, R.drawable.selector_stripe_tile);
			if (dr instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) dr;
				BitmapShader shader = new BitmapShader(bd.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				stripePaint = new Paint();
				stripePaint.setShader(shader);
				stripePaint.setHinting(Paint.HINTING_ON);
				stripePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

				clipPath = new Path();
				clipRect = new RectF();
				cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
			} else {
				BCLog.UI_LOG.warn("DiscoverSelectorItem: missing background resource");
			}
		}
	}

	public void bind(CharSequence key, CharSequence value, CharSequence text, boolean striped) {
		this.key = key;
		this.value = value;
		this.striped = striped;
		setText(text);
	}

	public CharSequence getKey() {
		return key;
	}

	public CharSequence getLabel() {
		return getText();
	}

	public CharSequence getValue() {
		return value;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (striped && (stripePaint != null) && isChecked()) {
			// The shared path and rectangle are reset and refilled on each draw for the current
			// item's size.
			clipPath.reset();
			clipRect.set(0, 0, getWidth(), getHeight());
			// A corner radius of half the height rounds the ends fully: a 120x40 item gets a
			// radius of 20.
			clipPath.addRoundRect(clipRect, getHeight() / 2, getHeight() / 2, Path.Direction.CW);
			canvas.drawPath(clipPath, stripePaint);
		}
		// The superclass draws the text after the stripe, so the text stays on top.
		super.onDraw(canvas);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Forces onDraw to run again so the stripe follows the new checked state.
		postInvalidate();
	}

	public CharSequence key;
	public CharSequence value;
	public boolean striped;

	public static Paint stripePaint;
	public static Path clipPath;
	public static RectF clipRect;
	public static int cornerRadius;
}
