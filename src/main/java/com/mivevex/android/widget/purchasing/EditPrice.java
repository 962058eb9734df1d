/*
 * An EditText for entering a price. It paints a currency symbol inside the field's left edge and,
 * through PriceFilter, refuses any edit whose resulting text isn't a plain decimal number or is
 * longer than 8 characters. setCurrency ties both parts to one currency code: it sets the allowed
 * decimal places, switches to a digits-only keyboard when there are none, and sets the symbol.
 */
package com.mivevex.android.widget.purchasing;

import android.annotation.TargetApi;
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

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.util.CurrencyUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A custom EditText for showing a price/currency
 */

public class EditPrice extends EditText {
    private String mCurrencySymbol;
    /**
     * 8 dp converted to pixels at runtime; 16 is used in the layout editor, where the application
     * object is unavailable.
     */
    private float mSymbolOffsetX;
    private TextPaint mCurrencySymbolPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private PlayerApplication mApp;
    private PriceFilter mFilter;

    public EditPrice(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public EditPrice(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public EditPrice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(21) public EditPrice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        // onDraw must run so the currency symbol gets drawn
        setWillNotDraw(false);

        if (attrs != null) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditPrice, defStyle, defStyleRes);
            try {
                // Attribute index 0 is the symbol; a missing value gives null, which onDraw treats
                // as no symbol.
                setCurrencySymbol(arr.getString(0));
            } finally {
                arr.recycle();
            }
        }

        if (!isInEditMode()) {
            mApp = (PlayerApplication)getContext().getApplicationContext();
            mSymbolOffsetX = mApp.views().dipToPixels(8);
        } else { mSymbolOffsetX = 16; }

        mFilter = new PriceFilter();
        setFilters(new InputFilter[]{ mFilter });
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        setBackgroundResource(R.drawable.input);

        // Copied once, so later text size or color changes on the field don't reach the symbol.
        mCurrencySymbolPaint.setTextSize(getTextSize());
        mCurrencySymbolPaint.setColor(getCurrentTextColor());
    }

    public void setCurrency(String currency) {
        int places = CurrencyUtils.getDecimalPlaces(currency);
        mFilter.setPlaces(places);
        if (places == 0) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        setCurrencySymbol(CurrencyUtils.getCurrencySymbol(currency));
    }

    public void setCurrencySymbol(String currencySymbol) {
        mCurrencySymbol = currencySymbol;
        requestLayout();
    }

    public String getCurrencySymbol() { return mCurrencySymbol; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!TextUtils.isEmpty(getCurrencySymbol())) {
            // Adding getScrollX keeps the symbol fixed while the text scrolls; the baseline is
            // approximated as top padding plus text size.
            canvas.drawText(getCurrencySymbol(), mSymbolOffsetX + getScrollX(), getPaddingTop() + getTextSize(), mCurrencySymbolPaint);
        }
    }

    private static class PriceFilter implements InputFilter{
        private Pattern mPattern;

        public PriceFilter() {
            // Two places matches the decimal input type init sets before any currency is known.
            setPlaces(2);
        }

        public void setPlaces(int places) {
            // The text as it would be after the edit is matched. With 2 places, "12.3" accepts a
            // digit to become "12.34", and then input stops.
            mPattern = Pattern.compile("([0-9]+)?" + (places > 0 ? "(\\.[0-9]{0," + places + "})?" : ""));
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The result of the edit is matched. Returning "" drops the insertion, and null
            // accepts it unchanged.
            CharSequence result = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString());
            // matches() must cover the whole text. Both groups are optional, so clearing the field
            // is allowed, and so is "." or ".5" with 2 places.
            Matcher matcher = mPattern.matcher(result);
            // Any edit that would make the text longer than 8 characters is refused.
            if (!matcher.matches() || result.length() > 8) {
                return "";
            }

            return null;
        }
    }
}
