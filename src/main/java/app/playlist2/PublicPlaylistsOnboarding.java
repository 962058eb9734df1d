/*
 * Shows a fullscreen dialog holding one tooltip from a three-step onboarding sequence and records
 * progress in shared preferences. loadShown returns the step after the last saved one: EDIT, then
 * MORE, then SHARE, then nothing. The constructor saves the step it displays right away, fills in
 * the tooltip's side, offset and text, and positions the tooltip from the given coordinates once
 * the first layout pass has run. The static suppressed flag stops loadShown from offering another
 * step in the same process until clearShown resets it. Tapping the background dismisses the
 * dialog.
 */
package app.playlist2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.view.BCTooltip;

import app.ui.base.FullscreenDialog;

public class PublicPlaylistsOnboarding extends FullscreenDialog {
    /**
     * Set by saveShown and cleared by clearShown. While it is true, loadShown returns null without
     * reading preferences, so after one step is shown no further step is offered until clearShown
     * runs or the process restarts.
     */
    public static boolean suppressed;

    public enum TooltipStep {
        EDIT,
        MORE,
        SHARE;

        /**
         * Each constant is listed, so the default branch only adds a fallback to the EDIT text.
         */
        public int text() {
            switch (this) {
                case MORE:
                    return R.string.public_playlists_tooltip_more;

                case SHARE:
                    return R.string.public_playlists_tooltip_share;

                case EDIT:
                default:
                    return R.string.public_playlists_tooltip_edit;
            }
        }

        /**
         * Side code passed to BCTooltip.setPositionAndOffset. SHARE uses a different side from
         * EDIT and MORE.
         */
        public int side() {
            switch (this) {
                case SHARE:
                    return 3;

                case EDIT:
                case MORE:
                default:
                    return 0;
            }
        }

        public int offset() {
            switch (this) {
                case MORE:
                    return 440;

                case SHARE:
                    return -25;

                case EDIT:
                default:
                    return 0;
            }
        }
    }

    /**
     * y is treated as a screen coordinate and converted to the background's space by subtracting
     * the background's on-screen top. x is used unchanged apart from the fixed per-step shift.
     */
    public PublicPlaylistsOnboarding(Context context, TooltipStep step, int x, int y) {
        super(context, R.style.FullscreenDialogWithFade);

        // Saving first means any later loadShown in this process returns null, and after a restart
        // it returns the step that follows this one.
        saveShown(step);

        BCTooltip tooltip = findViewById(R.id.tooltip);
        tooltip.setPositionAndOffset(step.side(), step.offset());

        TextView text = findViewById(R.id.text);
        text.setText(step.text());

        ViewGroup background = findViewById(R.id.background);
        background.setOnClickListener(v -> dismiss());
        // Positioning waits for a layout pass so that getLocationOnScreen reports the background's
        // real position. The listener removes itself so the tooltip is positioned only once.
        background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                background.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] rootLocation = new int[2];
                background.getLocationOnScreen(rootLocation);
                int rootY = rootLocation[1];

                View view = findViewById(R.id.tooltip);
                if (view != null) {
                    switch (step) {
                        case EDIT:
                            // Example for EDIT with x=100, y=500 and the background's top at 80 on
                            // screen: translationX is 135 and translationY is 500+172-80=592.
                            view.setTranslationX(x + 35);
                            view.setTranslationY(y + 172 - rootY);
                            break;

                        case MORE:
                            view.setTranslationX(x - 400);
                            view.setTranslationY(y + 172 - rootY);
                            break;

                        case SHARE:
                            view.setTranslationX(x - 660);
                            view.setTranslationY(y - rootY);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.public_playlists_onboarding;
    }


    /**
     * Stores the step's enum name under the hasShown key and suppresses further steps for this
     * process. apply() queues the write and does not wait for it.
     */
    public static void saveShown(TooltipStep step) {
        suppressed = true;
        Context context = TellaTo.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.mivevex.PublicPlaylistsOnboarding.hasShown", step.toString());
        editor.apply();
    }

    /**
     * Removes the saved step and lifts suppression, so the next loadShown starts over at EDIT.
     */
    public static void clearShown() {
        suppressed = false;
        Context context = TellaTo.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("com.mivevex.PublicPlaylistsOnboarding.hasShown");
        editor.apply();
    }

    // Returns the step that follows the last one shown, or null when there is nothing left to show.
    public static TooltipStep loadShown() {
        if (suppressed) {
            return null;
        }

        Context context = TellaTo.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        String saved = prefs.getString("com.mivevex.PublicPlaylistsOnboarding.hasShown", "");
        TooltipStep step = null;
        // When the key is absent or holds a name that is not a TooltipStep, valueOf throws, step
        // stays null and the sequence starts at EDIT.
        try {
            step = TooltipStep.valueOf(saved);
        } catch (IllegalArgumentException ignored) {}

        if (step == null) {
            return TooltipStep.EDIT;
        } else {
            // SHARE and any later step fall through to null, which ends the sequence.
            switch (step) {
                case EDIT:
                    return TooltipStep.MORE;

                case MORE:
                    return TooltipStep.SHARE;

                default:
                    return null;
            }
        }
    }
}
