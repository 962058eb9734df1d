/*
 * Header cast button using the dark-theme layout and icons. Both constructors call init(), which
 * inflates cast_button_header_dark into this view before the base init() looks up the button and
 * subscribes to cast state.
 */
package com.mivevex.android.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.mivevex.android.R;

/**
 * Chromecast button for used in the app header.
 */
public class HeaderCastButtonDark extends HeaderCastButtonBase {

    public HeaderCastButtonDark(Context context) {
        super(context);
        init();
    }

    /**
     * Initialize button.
     */
    @Override
    public void init() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation must come before super.init(), which looks up header_cast_button inside this
        // layout.
        li.inflate(R.layout.cast_button_header_dark, this, true);
        super.init();
    }

    /**
     * Called when view is inflated.
     */
    public HeaderCastButtonDark(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public int iconConnected() {
        return R.drawable.ic_cast_header_dark_connected;
    }

    @Override
    public int iconConnecting() {
        return R.drawable.ic_cast_header_dark_connecting_animation;
    }

    @Override
    public int iconReady() {
        return R.drawable.ic_cast_header_dark_ready;
    }
}
