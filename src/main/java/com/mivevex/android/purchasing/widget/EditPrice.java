package com.mivevex.android.purchasing.widget;

import api.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mivevex.android.R;

import app.resources.StyleableIds;
import app.support2.CurrencyFormatter;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Number field that draws a currency symbol on its own canvas, on top of the typed text.
 */
public class EditPrice extends EditText {


	private DecimalInputFilter amountFilter;
	private String currencySymbol;
	private TextPaint symbolPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private float symbolWidth;


	public EditPrice(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0, 0);
	}

	private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// need to do this, so the symbol gets drawn
		setWillNotDraw(false);

		// get styleable attributes from XML
		if(attrs != null) {
			TypedArray att = getContext().getTheme().obtainStyledAttributes(attrs, StyleableIds.EDIT_PRICE, defStyleAttr, defStyleRes);
			try {
				setCurrencySymbol(att.getString(0));
			}
			finally {
				att.recycle();
			}
		}

		if(isInEditMode()) {
			// In edit mode the settings manager is not used, so a fixed 16 px offset is used
			// instead.
			symbolWidth = 16f;
		}
		else {
			symbolWidth = Controllers.getViewUtils().dpToPx(8f);
		}

		amountFilter = new DecimalInputFilter();
		setFilters(new InputFilter[] { amountFilter });

		setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		setBackgroundResource(R.drawable.input);

		symbolPaint.setTextSize(getTextSize());
		symbolPaint.setColor(getCurrentTextColor());
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		String symbol = getCurrencySymbol();

		if(!TextUtils.isEmpty(symbol)) {
			// Adding getScrollX() keeps the symbol in place when the text scrolls sideways. The
			// baseline sits at top padding plus text size.
			canvas.drawText(getCurrencySymbol(), (float) getScrollX() + symbolWidth, (float) getPaddingTop() + getTextSize(), symbolPaint);
		}
	}

	public void setCurrency(String currencySymbolName) {
		int decimalPlaces = CurrencyFormatter.getDecimalPlaces(currencySymbolName);
		amountFilter.setDecimalPlaces(decimalPlaces);
		// With no decimal places, the keyboard offers digits only.
		if(decimalPlaces == 0) {
			setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else {
			setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		}
		setCurrencySymbol(CurrencyFormatter.getSymbol(currencySymbolName));
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
		requestLayout();
	}

	private static class DecimalInputFilter implements InputFilter {

		private Pattern pattern;

		public DecimalInputFilter() {
			setDecimalPlaces(2);
		}

		public void setDecimalPlaces(int decimalPlaces) {
			// The filter checks the text as it would be after the edit. For example, 2 places
			// gives "([0-9]+)?(\.[0-9]{0,2})?" and 0 places gives digits only.
			pattern = Pattern.compile("([0-9]+)?" + (decimalPlaces > 0 ? String.format(Locale.US, "(\\.[0-9]{0,%d})?", decimalPlaces) : ""));
		}

		@Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Accepts or rejects the whole insertion based on the resulting text. With 2 places,
			// "1.2" accepts "5" to become "1.25", then rejects further input. Deletions still go
			// through because their source is already empty. No edit makes the text longer than 8
			// characters.
			String result = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
			if(pattern.matcher(result).matches() && result.length() <= 8) {
				return null;
			}
			return "";
		}
	}
}
