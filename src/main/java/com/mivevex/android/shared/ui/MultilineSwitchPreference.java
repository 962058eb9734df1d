package com.mivevex.android.shared.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A switch preference whose title wraps onto several lines instead of being cut off.
 */
public class MultilineSwitchPreference extends SwitchPreference {

    public MultilineSwitchPreference(Context context) {
        super(context);
    }

    public MultilineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
