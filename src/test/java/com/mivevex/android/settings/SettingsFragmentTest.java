package com.mivevex.android.settings;

import android.os.Looper;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.webkit.WebView;

import com.mivevex.android.support.LegalWebviewActivity2;
import app.search4.LicensesAdapter;
import com.mivevex.tellato.player.cache.AudioCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the "download over cell" switch is kept on the device and lets the audio cache use mobile data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static SwitchPreference downloadsCellSwitch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(com.mivevex.android.R.id.fragment);
        return (SwitchPreference) settings.findPreference("downloadsCell");
    }

    @Test
    public void downloadsOverCellSwitchIsKeptAndAllowsMobileDownloads() {
        SwitchPreference cell = downloadsCellSwitch();
        assertFalse(cell.isChecked());

        // What the switch does when the user taps it.
        cell.getOnPreferenceChangeListener().onPreferenceChange(cell, true);

        assertTrue(AudioCache.getInstance().allowsMobileDownloads());
        assertTrue(downloadsCellSwitch().isChecked());
    }

    /** Opens the privacy page as its preference does; gives the page's web view. */
    public static WebView openPrivacyPage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(com.mivevex.android.R.id.fragment);
        settings.privacyClickListener.onPreferenceClick(settings.findPreference("privacy"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LegalWebviewActivity2 page = Robolectric.buildActivity(LegalWebviewActivity2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.webView;
    }

    @Test
    public void legalInfoListsTheAppsAndTheSharedLicences() {
        // The legal page opens over the app's root screen.
        com.mivevex.android.StartRunner.launch();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(com.mivevex.android.R.id.fragment);
        settings.legalInfoClickListener.onPreferenceClick(settings.findPreference("legalInfo"));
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
}
