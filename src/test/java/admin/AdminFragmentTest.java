package admin;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: the admin screen's banner reset brings back every dismissed banner. */
@RunWith(RobolectricTestRunner.class)
public class AdminFragmentTest {

    @Test
    public void resetBannersClearsTheDismissedOnes() {
        RootActivity admin = (RootActivity) StartRunner.launch();
        Controllers.getMenuController().addDismissedBanner("whats_new_1");

        TellaTo.getInstance().openAdmin();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        admin.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        TextView banners = admin.findViewById(R.id.admin_value_reset_banners);
        assertEquals("whats_new_1", banners.getText().toString());

        admin.findViewById(R.id.admin_item_reset_banners).performClick();

        assertTrue(Controllers.getMenuController().getDismissedBanners().isEmpty());
        assertEquals(admin.getString(R.string.admin_value_reset_banners), banners.getText().toString());
    }
}
