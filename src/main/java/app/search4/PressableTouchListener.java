/*
 * Reports down, up and cancel touches to a GestureSource as codes 0, 1 and 2. The view shows as
 * pressed only after a down. Any other action goes to the view's own onTouchEvent.
 */
package app.search4;

import android.view.MotionEvent;
import android.view.View;

import app.input.GestureSource;

public class PressableTouchListener<T> implements View.OnTouchListener
{
    public final GestureSource<T> callback;

    public PressableTouchListener(GestureSource<T> callback)
    {
        this.callback = callback;
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        // 0 = down, 1 = up, 2 = canceled
        int code = 0;
        boolean pressed = false;

        // The raw action is compared, so move and multi-pointer actions fall through to the view's
        // own handling.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            pressed = true;
        } else if (action == MotionEvent.ACTION_UP) {
            code = 1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            code = 2;
        } else {
            return view.onTouchEvent(event);
        }

        callback.handleEvent(code);
        view.setPressed(pressed);

        // Handled actions are consumed, so the view's own touch handling never sees those down, up
        // or cancel events.
        return true;
    }
}
