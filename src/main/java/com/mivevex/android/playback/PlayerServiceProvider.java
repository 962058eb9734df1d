package com.mivevex.android.playback;

import com.mivevex.android.player.PlayerService;

/**
 * Supplies the PlayerService only through a callback, so callers must wait for onReady.
 */
public interface PlayerServiceProvider {
  void getPlayerService(Callback callback);

  interface Callback {
    void onReady(PlayerService service);
  }
}
