/*
 * Maps each supported playback speed to its display string; getRate(float) turns a stored speed
 * back into a constant.
 */
package com.mivevex.android.shared.player;

import android.support.annotation.StringRes;

import com.mivevex.android.R;

/**
 * enumerator to encapsulate mapping from playback rate to user interface strings
 */
public enum PlaybackRate {
    ONE(1.0f, R.string.shared_playback_rate_one),
    ONE_PT_5(1.5f, R.string.shared_playback_rate_one_pt_five),
    TWO(2.0f, R.string.shared_playback_rate_two);

    /**
     * Lists the constants in declaration order for the lookup in getRate.
     */
    public static final PlaybackRate[] ALL = {ONE, ONE_PT_5, TWO};
    public static final PlaybackRate DEFAULT = ONE;

    private final float mRate;
    private final int mResourceId;

    PlaybackRate(float rate, @StringRes int resourceId) {
        mRate = rate;
        mResourceId = resourceId;
    }

    public float getRate() {
        return mRate;
    }

    public @StringRes int getResourceId() {
        return mResourceId;
    }

    /**
     * Uses exact float equality, so a value not listed, such as 1.25f, falls back to DEFAULT,
     * which is ONE.
     */
    public static PlaybackRate getRate(float playbackRate) {
        for (PlaybackRate rate : ALL) {
            if (rate.getRate() == playbackRate) {
                return rate;
            }
        }
        return DEFAULT;
    }
}
