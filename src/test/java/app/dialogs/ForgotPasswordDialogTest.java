package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.auth2.FanSignupFragmentTest;
import app.auth2.LoginFragment;

import static com.mivevex.android.StartRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19: forgot password from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordDialogTest extends StandInTest {

    /** Opens the forgot password dialog, types the name and sends it; gives the dialog's message. */
    private static TextView sendForgotPassword(LoginFragment login, String usernameOrEmail) {
        login.forgotPasswordView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_email)).setText(usernameOrEmail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog.findViewById(R.id.message);
    }

    @Test
    public void forgotPasswordRefusesAnUnknownNameAndSendsForAKnownOne() {
        LoginFragment login = FanSignupFragmentTest.openLogin();
        // With no email typed yet, the prompt opens empty and Send waits for one.
        login.forgotPasswordView.performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) prompt.findViewById(R.id.username_email)).getText().toString());
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        prompt.dismiss();

        TextView message = sendForgotPassword(login, "nobody@example.com");
        idleUntil(() -> message.getText().toString().equals(login.getString(R.string.login_forgot_not_found)));
        assertTrue(server.getData().passwordResets.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        TextView sent = sendForgotPassword(login, "lena@example.com");
        idleUntil(() -> sent.getText().toString().equals(login.getString(R.string.login_forgot_success)));
        assertEquals("lena@example.com", server.getData().passwordResets.get(0));
    }
}
