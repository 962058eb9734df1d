/*
 * Callbacks for reacting on a LocalPlayer to audio focus gains, focus losses and becoming-noisy
 * events.
 */
package com.mivevex.android.shared.player;

import app.player.LocalPlayer;

public interface AudioManners {

    void onFocusGained(LocalPlayer player);

    void onFocusLost(LocalPlayer player, boolean permanent, boolean canDuck);

    void onBecomingNoisy(LocalPlayer player);

}
