package com.mivevex.android.settings.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import api.Controllers;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings list the signed-in fan's PayPal email addresses; "add another" adds one, once. */
@RunWith(RobolectricTestRunner.class)
public class EmailsPreferenceTest extends StandInTest {

    /** Taps "add another", types the address and taps Set; gives the message of the dialog that answers. */
    private static String add(EmailsPreference preference, String email) {
        preference.rootView.findViewById(R.id.settings_email_add_another).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(email);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != prompt);
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
        answer.dismiss();
        return message;
    }

    @Test
    public void anAddedAddressJoinsTheAccountAndADuplicateIsRefused() {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        StartRunner.idleUntil(() -> !Controllers.getBioController().getPaypalEmails().isEmpty());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        EmailsPreference preference = (EmailsPreference) settings.findPreference("emails");

        // The address from the bootstrap, above "add another".
        ViewGroup emails = preference.rootView.findViewById(R.id.settings_fan_emails);
        assertEquals(2, emails.getChildCount());
        assertEquals("lena.wren@example.com",
                ((TextView) emails.getChildAt(0).findViewById(R.id.settings_pref_email_address)).getText().toString());

        assertEquals(activity.getString(R.string.settings_prompt_new_email_success, "lena.paypal@example.com"),
                add(preference, "lena.paypal@example.com"));
        List<String> stored = server.getData().settingsOf(lena.userId).paypalEmails;
        assertEquals(List.of("lena.wren@example.com", "lena.paypal@example.com"), stored);

        // An address the account has already, in other letters: refused, and kept once.
        assertEquals(activity.getString(R.string.settings_prompt_new_email_error_dupe), add(preference, "Lena.Wren@example.com"));
        assertEquals(2, stored.size());
    }
}
