/*
 * Debounces search text: every text change restarts a 250 ms countdown, and only text left
 * unchanged that long reaches the ChangeHandler through setQuery. setQuery also cancels any
 * pending countdown, so a direct call delivers at once and no later duplicate follows.
 */
package com.mivevex.android.shared;

import android.os.CountDownTimer;
import android.widget.SearchView;

public class IteratingSearchQueryListener implements SearchView.OnQueryTextListener {

    public interface ChangeHandler {
        void onQueryChanged(String query);
    }

    ChangeHandler changeCallback;
    CountDownTimer updateTimer;

    public IteratingSearchQueryListener(ChangeHandler changeCallback) {
        this.changeCallback = changeCallback;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        maybeUpdateQuery(newText);
        return false;
    }

    public void maybeUpdateQuery(final String newText) {
        if (null != updateTimer) {
            updateTimer.cancel();
        }
        // Because the previous timer is cancelled above, only the latest text is delivered. For
        // example, typing "a" and then "ab" 100 ms apart delivers only "ab", 250 ms after the
        // second change.
        updateTimer = new CountDownTimer(250, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setQuery(newText);
            }
        };
        updateTimer.start();
    }

    public void setQuery(String query) {
        if (null != updateTimer) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (null != changeCallback) {
            changeCallback.onQueryChanged(query);
        }
    }
}
