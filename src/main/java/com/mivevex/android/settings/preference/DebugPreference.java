/*
 * Shows a non-clickable row with version details. It inflates its own debug layout instead of
 * using the base class's view, and it fills the version text from a string template.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;

public class DebugPreference extends Preference {
    public TextView versionView;

    public DebugPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void findViews(View view) {
        versionView = (TextView) view.findViewById(R.id.version_details);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The base view is built but thrown away, and the row uses the debug layout inflated
        // below.
        super.onCreateView(parent);

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_pref_debug, parent, false);

        findViews(view);

        // Not selectable, so tapping the row does nothing.
        setSelectable(false);

        // In a layout preview the view is returned before any string resources are formatted.
        if (view.isInEditMode()) return view;

        Resources r = parent.getContext().getResources();
        // The template is filled with two fixed literal values that are written in the code.
        String versionTemplate = r.getString(R.string.settings_label_version_template, "3.3.6", 220489);

        versionView.setText(versionTemplate);

        return view;
    }

    @Override
    public void onPrepareForRemoval() {
        super.onPrepareForRemoval();
    }
}
