package com.mivevex.android.shared.player;

/**
 * Reactions of a Player to audio focus changes and to output becoming noisy.
 */
public interface AudioManners {

    void onFocusGained(Player player);

    void onFocusLost(Player player, boolean permanent, boolean canDuck);

    void onBecomingNoisy(Player player);

}
