/*
 * Delays search text changes by 250 ms and passes only the last one on. Each change cancels the
 * pending CountDownTimer and starts a new one, so a burst of typing yields one onDebouncedQuery
 * call with the latest text. deliverQuery clears the timer before notifying the listener.
 */
package app.search4;

import android.os.CountDownTimer;
import android.widget.SearchView;

public class SearchDebouncer implements SearchView.OnQueryTextListener {

    /**
     * Milliseconds delay to debounce text input before sending the query on to the listener.
     */
    private static final int QUERY_DELAY = 250;

    public interface QueryListener {
        void onDebouncedQuery(String query);
    }

    public QueryListener listener;
    public CountDownTimer timer;

    public SearchDebouncer(QueryListener listener) {
        this.listener = listener;
    }

    public void scheduleQuery(final String query) {
        if (timer != null) {
            timer.cancel();
        }

        // The interval equals the duration, so the timer only needs onFinish and onTick does
        // nothing.
        timer = new CountDownTimer(QUERY_DELAY, QUERY_DELAY) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                deliverQuery(query);
            }
        };
        timer.start();
    }

    public void deliverQuery(final String query) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (listener != null) {
            listener.onDebouncedQuery(query);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        scheduleQuery(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submission does not go through the debouncer; returning false leaves it to the widget's
        // default handling.
        return false; // also let the widget handle it
    }
}
