package com.mivevex.android.settings;

import android.os.Looper;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;

import com.mivevex.android.support.LegalWebviewActivity2;
import app.search4.LicensesAdapter;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.user.data.SubscriptionInfo;
import subscription.SubscriptionCancelDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the "download over cell" switch is kept on the device and lets the audio cache use mobile data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SettingsFragmentTest {

    private static SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SwitchPreference downloadsCellSwitch(SettingsActivity activity) {
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(com.mivevex.android.R.id.fragment);
        return (SwitchPreference) settings.findPreference("downloadsCell");
    }

    @Test
    public void downloadsOverCellSwitchIsKeptAndAllowsMobileDownloads() {
        SettingsActivity activity = openSettings();
        assertFalse(downloadsCellSwitch(activity).isChecked());

        BioEditFragmentTest.tapSettingsRow(activity, "downloadsCell");

        assertTrue(AudioCache.getInstance().allowsMobileDownloads());
        assertTrue(downloadsCellSwitch(openSettings()).isChecked());
    }

    /** Opens the settings and taps their privacy row; gives the page's web view. */
    public static WebView openPrivacyPage() {
        BioEditFragmentTest.tapSettingsRow(openSettings(), "privacy");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LegalWebviewActivity2 page = Robolectric.buildActivity(LegalWebviewActivity2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.webView;
    }

    @Test
    public void legalInfoListsTheAppsAndTheSharedLicences() {
        // The legal page opens over the app's root screen.
        com.mivevex.android.StartRunner.launch();
        BioEditFragmentTest.tapSettingsRow(openSettings(), "legalInfo");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        LicensesAdapter licences = (LicensesAdapter) legal.licensesList.getAdapter();
        assertTrue(licences.licenses.stream().anyMatch(l -> "OkHttp".equals(l.libraryName)));
        assertTrue(licences.licenses.stream().anyMatch(l -> "AndroidX".equals(l.libraryName)));
        assertTrue(licences.licenses.stream().anyMatch(l -> "Gson".equals(l.libraryName)));
    }

    @Test
    public void privacyPageOpensSignedOut() {
        assertTrue(shadowOf(openPrivacyPage()).getLastLoadedUrl().endsWith("/privacy?from=app"));
    }

    @Test
    public void aFailedSubscriptionCancelShowsItsError() throws Exception {
        // Signed out, with no one's subscription: the cancel fails.
        SettingsActivity activity = openSettings();
        SubscriptionCancelDialog dialog = new SubscriptionCancelDialog(activity, SubscriptionInfo.fromJSON(new JSONObject(
                "{\"id\": 9999, \"renewal_date\": \"01 Jan 2030 00:00:00 UTC\", \"bands\": [{\"name\": \"Okra Static\"}]}")));
        dialog.show();
        View confirm = dialog.findViewById(com.mivevex.android.R.id.subscription_cancel_confirm);
        confirm.performClick();
        com.mivevex.android.StartRunner.idleUntil(confirm::isShown);
        assertEquals(activity.getString(com.mivevex.android.R.string.settings_summary_subscriptionsError), ShadowToast.getTextOfLatestToast());
    }
}
