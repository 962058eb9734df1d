package admin;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: a long triple tap on the feed's toolbar opens the admin screen, whose banner reset brings back every dismissed banner. */
@RunWith(RobolectricTestRunner.class)
public class AdminFragmentTest {

    @Test
    public void resetBannersClearsTheDismissedOnes() throws InterruptedException {
        RootActivity admin = (RootActivity) StartRunner.launch();
        Controllers.getMenuController().addDismissedBanner("whats_new_1");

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

        assertTrue(Controllers.getMenuController().getDismissedBanners().isEmpty());
        assertEquals(admin.getString(R.string.admin_value_reset_banners), banners.getText().toString());
    }
}
