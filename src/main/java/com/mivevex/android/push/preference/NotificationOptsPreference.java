/*
 * Lists push notification options as switches inside a settings category, or shows either a single
 * enable entry or an empty summary instead. Each of the three modes first clears whatever the
 * category held. Every switch carries its option type in its key. Turning a switch on or off sends
 * that type and the new value to the push controller rather than saving anything to shared
 * preferences.
 */
package com.mivevex.android.push.preference;

import api.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.MultilineSwitchPreference;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.Set;

public class NotificationOptsPreference extends PreferenceCategory implements Preference.OnPreferenceChangeListener {

    /**
     * Inverse of keyForType and expects keys built by it. Example: notification_opt_abc drops the
     * 17-character prefix and gives abc.
     */
    public static String typeFromKey(String key) {
        // lop off prefix to get type
        return key.substring(KEY_PREFIX.length());
    }

    public static String keyForType(String type) {
        return KEY_PREFIX + type;
    }

    private static final String KEY_PREFIX = "notification_opt_";

    @SuppressWarnings("UnusedDeclaration")
    public NotificationOptsPreference(Context context) {
        super(context);
    }

    public NotificationOptsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEnablePreference(Preference.OnPreferenceClickListener clickListener) {
        removeAll();
        // Clears any summary left behind by showEmptySummary.
        setSummary(null);

        Preference enablePref = new Preference(getContext());
        enablePref.setTitle(R.string.enable_push_button_title);
        enablePref.setOnPreferenceClickListener(clickListener);

        addPreference(enablePref);
    }

    public void showEmptySummary() {
        removeAll();
        setSummary(R.string.settings_summary_push_empty);
    }

    public void populate(List<NotificationOptsResponse.NotificationOpt> opts) {
        removeAll();
        setSummary(null);

        Set<PushNotifications.PushType> enabledTypes = Controllers.getPushController().getPushTypes();
        for (NotificationOptsResponse.NotificationOpt opt : opts) {
            MultilineSwitchPreference pref = new MultilineSwitchPreference(getContext());
            PushNotifications.PushType type = PushNotifications.PushType.fromRawType(opt.getType());
            // A raw type that fromRawType cannot map gives null and counts as not enabled locally.
            boolean isEnabled = type != null ? enabledTypes.contains(type) : false;
            pref.setTitle(opt.getLabel());
            // The switch is on if either the controller's stored types or the option's own flag
            // says so.
            pref.setChecked(isEnabled || opt.isEnabled());
            // The key encodes the raw type so onPreferenceChange can get it back through
            // typeFromKey.
            pref.setKey(keyForType(opt.getType()));
            pref.setOnPreferenceChangeListener(this);
            // Not persisted, so the switch value is never written to shared preferences; each
            // populate call rebuilds it from the options and the controller.
            pref.setPersistent(false);

            addPreference(pref);
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only Boolean values are forwarded; returning false leaves the switch as it was.
        if (!(newValue instanceof Boolean)) {
            return false;
        }

        //noinspection ConstantConditions
        BCLog.UI_LOG.debug("Notification opt for", typeFromKey(preference.getKey()), "changed to", newValue);
        Controllers.getPushController().setNotificationOpt(typeFromKey(preference.getKey()), (Boolean) newValue);

        // Returning true lets the switch show the new value.
        return true;
    }
}
