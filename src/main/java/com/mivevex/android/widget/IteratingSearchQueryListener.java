/*
 * Delays SearchView typing so the ChangeHandler does not fire on every keystroke. Each text change
 * cancels the pending CountDownTimer and starts a new 250 ms one. Only when a timer finishes with
 * no further change is the latest text passed on. setQuery cancels any pending timer and delivers
 * a query at once.
 */
package com.mivevex.android.widget;

import android.os.CountDownTimer;
import android.widget.SearchView;

public class IteratingSearchQueryListener implements SearchView.OnQueryTextListener {

    CountDownTimer updateTimer;
    ChangeHandler changeCallback;

    public IteratingSearchQueryListener(ChangeHandler callback) {
        changeCallback = callback;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(final String newText) {
        maybeUpdateQuery(newText);
        return false;
    }

    public void maybeUpdateQuery(final String newText) {
        if (updateTimer != null) {
            updateTimer.cancel();
        }

        // The interval equals the total time, so onTick does nothing useful. Typing "a", "ab",
        // "abc" within 250 ms delivers only "abc".
        updateTimer = new CountDownTimer(250, 250) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                setQuery(newText);
            }
        };

        updateTimer.start();
    }

    public void setQuery(String query) {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (changeCallback != null) {
            changeCallback.onQueryChanged(query);
        }
    }

    public static interface ChangeHandler {
        public void onQueryChanged(String newQuery);
    }
}
