package com.mivevex.android.settings;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.purchasing.MerchCheckoutTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Map;

import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the signed-in fan's email options, saved card and shipping address are kept by the server, and the account is deleted only on its username. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SettingsAccountTest extends StandInTest {

    /** The second delete prompt: types the name and confirms. */
    private static void confirmDelete(SettingsActivity activity, SettingsFragment settings, String username) {
        BioEditFragmentTest.tapSettingsRow(activity, "delete");
        settings.deleteAccountDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = settings.deleteAccountConfirmDialog;
        findEditText(confirm).setText(username);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(AlertDialog dialog) {
        android.view.ViewGroup custom = dialog.findViewById(R.id.custom);
        return (EditText) custom.getChildAt(0);
    }

    @Test
    public void emailOptionChangesReachTheServerAndDeleteNeedsTheUsername() throws IOException {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        StartRunner.idleUntil(() -> settings.findPreference("email_opt_nr") != null);

        SwitchPreference recommendations = (SwitchPreference) settings.findPreference("email_opt_nr");
        assertFalse(recommendations.isChecked());
        BioEditFragmentTest.tapSettingsRow(activity, "email_opt_nr");
        StartRunner.idleUntil(() -> server.getData().settingsOf(lena.userId).emailOpts.get("nr"));

        // The saved card shows, and deleting it removes it from the server.
        com.mivevex.android.settings.preference.CreditCardPreference card =
                (com.mivevex.android.settings.preference.CreditCardPreference) settings.findPreference("creditCard");
        StartRunner.idleUntil(() -> card.creditCard != null);
        BioEditFragmentTest.settingsRow(activity, "creditCard");
        StartRunner.idleUntil(() -> card.cardLabel != null && card.cardLabel.getText().toString().equals("Card ending in 4242, expires 04/2031"));
        card.deleteButton.performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.idleUntil(() -> card.emptyContainer.isShown());
        assertTrue(server.getData().settingsOf(lena.userId).card == null);

        // The saved shipping address shows; removing it takes it off the server, and its category off the screen.
        com.mivevex.android.settings.preference.ShippingAddressPreference address =
                (com.mivevex.android.settings.preference.ShippingAddressPreference) settings.findPreference("shippingAddress");
        BioEditFragmentTest.settingsRow(activity, "shippingAddress");
        StartRunner.idleUntil(() -> address.street1View != null && address.street1View.getText().toString().equals("12 Quay Road"));
        // Changed in the address form to one with a second line, which shows.
        address.updateButton.performClick();
        MerchCheckoutTest.enterAddress(activity, Map.of("name", "Lena Wren", "street", "12 Quay Road", "street_2", "Flat 2",
                "city", "Porto", "zip", "4000-123", "country_code", "PT"));
        StartRunner.idleUntil(() -> address.street2View.isShown() && address.street2View.getText().toString().equals("Flat 2"));
        address.deleteButton.performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.idleUntil(() -> settings.findPreference("shippingAddressCategory") == null);
        assertTrue(server.getData().settingsOf(lena.userId).shippingAddress == null);

        // A wrong username keeps the account; the right one deletes it and logs the fan out.
        confirmDelete(activity, settings, "lena");
        assertTrue(settings.incorrectUsernameDialog.isShowing());
        assertTrue(server.getData().accounts.containsKey(lena.userId));
        settings.incorrectUsernameDialog.dismiss();
        confirmDelete(activity, settings, lena.username);
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() == null);
        assertFalse(server.getData().accounts.containsKey(lena.userId));
    }
}
