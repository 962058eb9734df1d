package com.mivevex.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: redeem a download code from the settings; a used code is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class RedeemCodeTest extends StandInTest {

    /** Taps "Redeem a code", types the code and taps Redeem; gives the dialog that answers. */
    private static AlertDialog redeem(SettingsActivity settings, String code) {
        BioEditFragmentTest.tapSettingsRow(settings, "redeemCode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCodeAddsItsAlbumToTheCollectionOnce() {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog success = redeem(activity, "BX3K-9FQA");
        assertEquals(activity.getString(R.string.code_redeem_success_view_album),
                success.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(server.getData().fans.get(lena.fanId).collection.contains(202L));
        success.dismiss();

        // The same code again: refused, and the collection keeps one copy.
        AlertDialog refused = redeem(activity, "bx3k-9fqa");
        assertEquals(activity.getString(R.string.redeem_code_invalid_message),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, server.getData().fans.get(lena.fanId).collection.stream().filter(id -> id == 202L).count());
        assertFalse(server.getData().redeemCodes.containsKey("bx3k-9fqa"));
    }
}
