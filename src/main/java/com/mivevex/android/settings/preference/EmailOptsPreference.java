/*
 * Builds a category holding one switch for each email option and sends every toggle to the
 * settings store. Each switch is keyed by adding a fixed prefix to the option's type, and the
 * prefix is stripped again when a change is reported. setOptions and showEmptyState both clear the
 * category first, so the last call decides what is shown.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import api.Controllers;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.MultilineSwitchPreference;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.shared.util.BCLog;

import java.util.List;

public class EmailOptsPreference extends PreferenceCategory implements Preference.OnPreferenceChangeListener {
    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    public EmailOptsPreference(Context context) {
        super(context);
    }

    public EmailOptsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEmptyState() {
        removeAll();
        setSummary(R.string.settings_summary_email_empty);
    }

    /**
     * Clearing first lets repeated calls replace the list, and the null summary removes any
     * empty-state text left over.
     */
    public void setOptions(List<EmailOptsResponse.EmailOpt> opts) {
        removeAll();
        setSummary(null);

        for (EmailOptsResponse.EmailOpt opt : opts) {
            MultilineSwitchPreference pref = new MultilineSwitchPreference(getContext());
            pref.setTitle(opt.getLabel());
            // Not persistent, so switch state is never written to shared preferences and the
            // incoming option list decides what is checked.
            pref.setPersistent(false);
            pref.setKey(toPreferenceKey(opt.getType()));
            pref.setOnPreferenceChangeListener(this);
            pref.setChecked(opt.isEnabled());
            addPreference(pref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Anything other than a Boolean is rejected, and returning false leaves the switch as it
        // was.
        if (!(newValue instanceof Boolean)) {
            return false;
        }

        BCLog.UI_LOG.debug("Email opt for", stripKeyPrefix(preference.getKey()), "changed to", newValue);

        Controllers.getSettingsStore().setEmailOpt(stripKeyPrefix(preference.getKey()), (Boolean) newValue);
        return true;
    }

    /**
     * For example the type "weekly" becomes the key "email_opt_weekly".
     */
    public static String toPreferenceKey(String type) {
        return "email_opt_" + type;
    }

    /**
     * This reverses toPreferenceKey by dropping the first 10 characters, so "email_opt_weekly"
     * gives "weekly". A key shorter than 10 characters throws StringIndexOutOfBoundsException.
     */
    public static String stripKeyPrefix(String key) {
        return key.substring("email_opt_".length());
    }
}
