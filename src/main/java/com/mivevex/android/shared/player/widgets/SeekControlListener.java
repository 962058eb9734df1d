package com.mivevex.android.shared.player.widgets;

import android.view.View;

/**
 * Told when a seek control (previous or next track) is held down or tapped.
 */
public interface SeekControlListener {

    void onSeekHeld(View v);

    void onSeekTapped(View v);
}
