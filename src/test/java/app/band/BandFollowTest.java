package app.band;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import app.auth2.LoginFragment;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: signed out, the artist page's Follow (the toolbar's, once the page is swiped up) opens the sign-in gate, and signing in there follows
 * the band; the merch tab lists the band's merch, and a row opens its page with its price and shipping estimate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class BandFollowTest extends StandInTest {

    @Test
    public void followAsksForSignInAndMerchOpensItsPage() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData.Band band = server.getData().bands.get(101L);
        StandInData.Merch merch = server.getData().merch.get(701L);
        // Lena (711), who signs in below, doesn't follow the band yet.
        server.getData().bandFollows.get(711L).remove(band.id);
        TellaTo.getInstance().openBand(band.id);
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(band.location));

        // The welcome banner of the start first.
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog banner = ShadowDialog.getLatestDialog();
        banner.dismiss();

        // Signed out, the toolbar's Follow (the page swiped up) opens the sign-in gate; signing in there follows the band.
        tapCollapsedFollow(root, screen);
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != banner);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
        StandInData.Account account = server.getData().accounts.values().iterator().next();
        login.usernameField.setText(account.email);
        login.passwordField.setText(account.password);
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> server.getData().bandFollows.getOrDefault(account.fanId, Set.of()).contains(band.id));
        StartRunner.idleUntil(() -> ((FollowButton) root.findViewById(R.id.follow_button)).isChecked());

        // The merch tab lists the band's merch; a row opens its page with its price.
        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(merch.title));
        StandInData.Merch soldOut = server.getData().merch.get(702L);
        View row = null;
        View soldOutRow = null;
        for (View v : screen.getTouchables()) {
            if (v instanceof ViewGroup && StartRunner.shownTexts(v).contains(merch.title)) {
                row = v;
            } else if (v instanceof ViewGroup && StartRunner.shownTexts(v).contains(soldOut.title)) {
                soldOutRow = v;
            }
        }
        // Its art shows whole, at the picture's 4:3.
        View art = row.findViewById(R.id.art);
        StartRunner.idleUntil(() -> art.getWidth() > 1 && art.getHeight() == art.getWidth() * 3 / 4);
        // In stock: no "Sold out" under it; under the sold-out tote bag, "Sold out".
        assertFalse(row.findViewById(R.id.out_of_stock_warning).isShown());
        assertTrue(StartRunner.shownTexts(soldOutRow).contains(root.getString(R.string.merch_out_of_stock)));
        row.performClick();
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String price = server.getData().currencies.get(band.currency).symbol + (int) merch.price;
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).stream().anyMatch(t -> t.contains(price)));
        List<String> page = StartRunner.shownTexts(screen);
        System.out.println("merch page: " + page);
        assertTrue(page.contains(merch.title));
        // The shipping estimate of the package's fulfillment days.
        assertTrue(page.contains(root.getResources().getQuantityString(
                R.plurals.merch_fulfillment_blurb_digital_available_physical_available, merch.fulfillmentDays, merch.fulfillmentDays)));

        // A band with a long name: its toolbar's Follow still reads on one line within the toolbar, and follows it.
        StandInData.Band longNamed = server.getData().band(103, "The Extraordinarily Long-Named Quayside Brass Orchestra", "Hull, UK", 9102);
        server.getData().album(203, longNamed.id, "Brass at Low Water", 9202, 1767830400L);
        TellaTo.getInstance().openBand(longNamed.id);
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(longNamed.location));
        tapCollapsedFollow(root, screen);
        StartRunner.idleUntil(() -> server.getData().bandFollows.get(account.fanId).contains(longNamed.id));
    }

    /** Swipes the band page up until the app bar collapses, checks the toolbar's Follow reads on one line within the toolbar and the screen, and taps it. */
    private static void tapCollapsedFollow(RootActivity root, View screen) {
        // The header takes its height once the band's picture has come (its aspect sets it).
        View bandImage = root.findViewById(R.id.band_image);
        StartRunner.idleUntil(() -> bandImage.getHeight() > 0);
        long down = SystemClock.uptimeMillis();
        for (int y = 800; y >= 100; y -= 50) {
            int action = y == 800 ? MotionEvent.ACTION_DOWN : y == 100 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 200, y, 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        AppBarLayout appbar = root.findViewById(R.id.appbar);
        StartRunner.idleUntil(() -> appbar.getTop() == -appbar.getTotalScrollRange());
        ViewGroup toolbar = root.findViewById(R.id.toolbar);
        TextView miniFollow = root.findViewById(R.id.actionbar_follow_button);
        assertTrue(miniFollow.isShown());
        assertEquals(1, miniFollow.getLineCount());
        Rect inBar = new Rect(0, 0, miniFollow.getWidth(), miniFollow.getHeight());
        toolbar.offsetDescendantRectToMyCoords(miniFollow, inBar);
        assertTrue(inBar + " in the toolbar", new Rect(0, 0, toolbar.getWidth(), toolbar.getHeight()).contains(inBar));
        Rect onScreen = new Rect(0, 0, miniFollow.getWidth(), miniFollow.getHeight());
        ((ViewGroup) screen).offsetDescendantRectToMyCoords(miniFollow, onScreen);
        assertTrue(onScreen + " on the screen", new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(onScreen));
        // A tap at the label's middle reaches the button.
        down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, onScreen.exactCenterX(), onScreen.exactCenterY(), 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
