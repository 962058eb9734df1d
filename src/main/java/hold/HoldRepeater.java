package hold;

import android.os.Handler;
import android.os.Looper;

/**
 * Turns presses on a widget into hold and click callbacks: a press held longer than the hold
 * delay reports HELD, then again after every repeat interval until it is released; a press
 * released sooner reports CLICKED.
 */
public class HoldRepeater<T> {

    public static final int HELD = 0;
    public static final int CLICKED = 1;

    private final T widget;
    private final long holdDelay;
    private final long repeatInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listeners.HeldOrClickedListener<T> listener;
    private boolean pressed;
    private boolean held;

    private final Runnable holdTick = new Runnable() {
        @Override
        public void run() {
            if (!pressed) {
                return;
            }
            held = true;
            if (listener != null) {
                listener.onHeldOrClicked(widget, HELD);
            }
            handler.postDelayed(this, repeatInterval);
        }
    };

    public HoldRepeater(T widget, long holdDelay, long repeatInterval) {
        this.widget = widget;
        this.holdDelay = holdDelay;
        this.repeatInterval = repeatInterval;
    }

    public void start(Listeners.HeldOrClickedListener<T> listener) {
        this.listener = listener;
    }

    public void stop() {
        cancel();
        listener = null;
    }

    public void press() {
        handler.removeCallbacks(holdTick);
        pressed = true;
        held = false;
        handler.postDelayed(holdTick, holdDelay);
    }

    /**
     * @return true if the release ended a press (a click or the end of a hold)
     */
    public boolean release() {
        handler.removeCallbacks(holdTick);
        if (!pressed) {
            return false;
        }
        pressed = false;
        if (!held && listener != null) {
            listener.onHeldOrClicked(widget, CLICKED);
        }
        held = false;
        return true;
    }

    public void cancel() {
        handler.removeCallbacks(holdTick);
        pressed = false;
        held = false;
    }
}
