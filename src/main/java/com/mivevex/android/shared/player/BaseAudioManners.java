/*
 * Default focus handling that remembers whether playback was running when focus was lost, so
 * regaining focus restores full volume and resumes only in that case.
 */
package com.mivevex.android.shared.player;

import app.player.LocalPlayer;

public class BaseAudioManners implements AudioManners {

    private boolean mPreviouslyLostFocusWhilePlaying = false;

    @Override
    public void onFocusGained(LocalPlayer p) {
        p.exoPlayer.setVolume(1.0f);
        if (!p.isPlaying() && mPreviouslyLostFocusWhilePlaying) {
            p.resume();
        }

        mPreviouslyLostFocusWhilePlaying = false;
    }

    @Override
    public void onFocusLost(LocalPlayer p, boolean permanent, boolean canDuck) {
        mPreviouslyLostFocusWhilePlaying = p.isPlaying();
        if (permanent) {
            p.pause();
        } else if (canDuck) {
            // A duckable, temporary loss lowers volume to 0.2 instead of pausing; onFocusGained
            // sets it back to 1.0.
            p.exoPlayer.setVolume(0.2f);
        } else {
            p.pause();
        }

    }

    @Override
    public void onBecomingNoisy(LocalPlayer p) {
        if (p.isPlaying() || p.isBuffering()) {
            p.pause();
        }
    }

}
