package touch;

import android.view.MotionEvent;
import android.view.View;

import hold.HoldRepeater;

/**
 * Feeds a view's touch events to its HoldRepeater.
 */
public final class TouchHelper {

    private TouchHelper() {}

    /**
     * @return true if the event was consumed
     */
    public static boolean handleTouch(HoldRepeater<?> repeater, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                repeater.press();
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                return repeater.release();
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                repeater.cancel();
                return true;
            default:
                return false;
        }
    }
}
