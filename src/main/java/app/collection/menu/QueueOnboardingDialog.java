/*
 * Shows a full-screen onboarding overlay whose tooltip is placed from a screen point the caller
 * passes in. The static helpers read, set and clear one boolean in a private preferences file. The
 * constructor sets that flag itself, so isOnboardingShown returns true from construction until
 * resetOnboarding runs.
 */
package app.collection.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.view.BCTooltip;

import app.ui.base.FullscreenDialog;

public class QueueOnboardingDialog extends FullscreenDialog {

  public QueueOnboardingDialog(final Context context, final int anchorX, final int anchorY, int style) {
    super(context, style);

    // The flag is set before the dialog is shown, so building the dialog is enough to suppress
    // later onboarding.
    markOnboardingShown();

    ViewGroup background = findViewById(R.id.background);
    if (background == null) {
      return;
    }

    background.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Removing the listener limits placement to the first layout pass, so later relayouts
            // do not shift the tooltip again.
            background.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            int[] location = new int[2];
            int[] pos = new int[2];
            background.getLocationOnScreen(location);
            background.getLocationInWindow(pos);
            // The background's top on screen is subtracted from the screen-based anchor. For
            // example, anchor (500, 900) with a top of 60 gives a translation of (540, 500).
            int statusBarHeight = location[1];

            BCTooltip tooltip = findViewById(R.id.tooltip);
            tooltip.setPositionAndOffset(1, 0);

            // place the tooltip relative to the queue button
            int x = anchorX + 40;
            int y = anchorY - 340 - statusBarHeight;
            tooltip.setTranslationX(x);
            tooltip.setTranslationY(y);
          }
        });

    background.setOnClickListener((View v) -> dismiss());
  }

  @Override
  public int getLayoutId() {
    return R.layout.queue_onboarding;
  }

  public static boolean isOnboardingShown() {
    SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    return prefs.getBoolean("com.mivevex.queueOnboardingShown", false);
  }

  public static void markOnboardingShown() {
    SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("com.mivevex.queueOnboardingShown", true);
    editor.apply();
  }

  public static void resetOnboarding() {
    SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("com.mivevex.queueOnboardingShown");
    editor.apply();
  }
}
