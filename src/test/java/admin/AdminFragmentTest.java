package admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import api.Controllers;
import app.collection.CollectionSyncTest;
import auth.FanRequestSigner;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: a long triple tap on the feed's toolbar opens the admin screen, whose banner reset brings back every dismissed
 * banner, and whose impersonation has the web API answer a staff account as the fan it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class AdminFragmentTest extends StandInTest {

    @Test
    public void resetBannersAndImpersonateAFan() throws InterruptedException {
        RootActivity admin = (RootActivity) StartRunner.launch();
        Controllers.getSettingsStore().addDismissedBanner("whats_new_1");

        // Three taps on the feed's toolbar, the last one held.
        View toolbar = admin.findViewById(R.id.toolbar);
        for (int tap = 0; tap < 3; tap++) {
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            if (tap == 2) {
                Thread.sleep(800);
            }
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        admin.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        TextView banners = admin.findViewById(R.id.admin_value_reset_banners);
        assertEquals("whats_new_1", banners.getText().toString());

        admin.findViewById(R.id.admin_item_reset_banners).performClick();

        assertTrue(Controllers.getSettingsStore().getDismissedBanners().isEmpty());
        assertEquals(admin.getString(R.string.admin_value_reset_banners), banners.getText().toString());

        // Impersonation, Other fan: a fan's username (Mara, a fan without an account of her own); the staff account
        // then signs in and is answered as that fan.
        StandInData data = server.getData();
        StandInData.Fan fan = data.fans.get(701L);
        admin.findViewById(R.id.admin_value_impersonation_radio_custom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText(fan.username);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        admin.onBackPressed();
        CollectionSyncTest.signIn(admin, data.accounts.values().stream().filter(a -> a.mayImpersonate).findFirst().get());
        admin.findViewById(R.id.switcher_collection).performClick();
        View decor = admin.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).containsAll(List.of(fan.name, "Harbour Lights", "Low Tide Radio")));
    }

    /** The signer is the app's singleton and outlives the test: later tests start without impersonation. */
    @After
    public void stopImpersonating() {
        FanRequestSigner.getInstance().setImpersonation(null).apply();
    }
}
