/*
 * A text view that steps through the fixed PlaybackRate.ALL array on each click, showing the
 * current rate's text resource and notifying weakly held RateListeners of every change. The
 * current rate is only an index into that array, so cycling wraps from the last rate back to the
 * first.
 */
package com.mivevex.android.shared.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.shared.player.PlaybackRate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaybackRateCycler extends TextView implements View.OnClickListener {
    /**
     * Weak references let listeners be garbage collected without unregistering; cleared entries
     * are skipped but stay in the list.
     */
    private List<WeakReference<RateListener>> listeners = new ArrayList<>();
    private int rateIndex;

    public PlaybackRateCycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.rateIndex = 0;
        setOnClickListener(this);
        updateText();
    }

    public void setRate(PlaybackRate playbackRate) {
        setRateAndNotify(playbackRate, true);
    }

    public void setRateAndNotify(PlaybackRate playbackRate, boolean notify) {
        // Matches by reference; if the rate is not in ALL, the index is unchanged and the previous
        // rate is still notified and shown.
        for (int i = 0; i < PlaybackRate.ALL.length; i++) {
            if (PlaybackRate.ALL[i] == playbackRate) {
                rateIndex = i;
                break;
            }
        }
        if (notify) {
            notifyListeners(PlaybackRate.ALL[rateIndex]);
        }
        updateText();
    }

    public PlaybackRate getRate() {
        return PlaybackRate.ALL[rateIndex];
    }

    public PlaybackRate cycleRate() {
        // Example: with four rates and index 3, the increment gives 4, and 4 % 4 wraps to 0.
        rateIndex = ++rateIndex % PlaybackRate.ALL.length;
        notifyListeners(PlaybackRate.ALL[rateIndex]);
        updateText();
        return PlaybackRate.ALL[rateIndex];
    }

    private void updateText() {
        setText(PlaybackRate.ALL[rateIndex].getResourceId());
    }

    public void addListener(RateListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    protected void notifyListeners(PlaybackRate playbackRate) {
        for (WeakReference<RateListener> ref : listeners) {
            RateListener l = ref.get();
            if (l == null) {
                continue;
            }
            l.onRateChanged(playbackRate);
        }
    }

    @Override
    public void onClick(View v) {
        cycleRate();
    }

    /**
     * Listener sub-interface for rate updates
     */
    public interface RateListener {
        void onRateChanged(PlaybackRate playbackRate);
    }
}
