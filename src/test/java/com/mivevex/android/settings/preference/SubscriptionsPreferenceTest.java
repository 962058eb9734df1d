package com.mivevex.android.settings.preference;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.settings.BioEditFragmentTest;
import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import api.Controllers;
import app.auth.LoginController;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the signed-in fan's subscription shows in the settings, and cancelling it ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SubscriptionsPreferenceTest extends StandInTest {

    private static View firstRow(SubscriptionsPreference preference) {
        return ((ViewGroup) preference.view.findViewById(R.id.settings_fan_subscriptions)).getChildAt(0);
    }

    @Test
    public void cancellingASubscriptionEndsItAtItsRenewal() {
        StartRunner.launch();
        StandInData.Account lena = server.getData().accounts.values().iterator().next();
        new LoginController().loginWithUsername(lena.email, lena.password, null);
        StartRunner.idleUntil(() -> !Controllers.getSubscriptionsController().getSubscriptions().isEmpty());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        SubscriptionsPreference preference = (SubscriptionsPreference) settings.findPreference("subscriptions");
        // The subscriptions row shows whole, the list scrolled to it if need be.
        BioEditFragmentTest.settingsRow(activity, "subscriptions");
        View row = firstRow(preference);
        assertEquals("Okra Static", ((TextView) row.findViewById(R.id.settings_subscription_band_name)).getText().toString());

        row.findViewById(R.id.settings_subscription_cancel).performClick();
        // The requests that the stand-in answers, as it prints them.
        PrintStream out = System.out;
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        System.setOut(new PrintStream(requests, true));
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.subscription_cancel_confirm).performClick();
            StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.subscription_cancel_done).isShown());
            StartRunner.idleUntilQuiet();
        } finally {
            System.setOut(out);
        }
        assertEquals(server.getData().subscriptions.get(0).renewalDate, (long) server.getData().subscriptions.get(0).cancellationDate);
        // One cancel request, not another once the first has answered.
        assertEquals(1, requests.toString().split("POST /api/artistsub/3/cancel_subscription", -1).length - 1);

        // The row now tells when the subscription ends, in place of its cancel button.
        assertTrue(firstRow(preference).findViewById(R.id.settings_subscription_canceled).isShown());
        assertFalse(firstRow(preference).findViewById(R.id.settings_subscription_cancel).isShown());

        // A subscription sent without its bands is kept, with no bands.
        Controllers.getSubscriptionsController().setSubscriptionsFromJson(new JSONArray().put(new JSONObject()));
        assertTrue(Controllers.getSubscriptionsController().getSubscriptions().get(0).getBands().isEmpty());
    }
}
