/*
 * Turns system audio broadcasts into commands for the Player service. When audio output is about
 * to become noisy, for example when headphones are unplugged, it sends a pause command. For
 * media-button broadcasts it reads the KeyEvent extra and maps the headset hook, play/pause, next
 * and previous keys to matching command actions. Each command is an explicit Player intent passed
 * to startService.
 */
package com.mivevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.mivevex.android.util.BCLog;
import com.crashlytics.android.Crashlytics;

public class RemoteControlReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();

    if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
      if (BCLog.on()) BCLog.d("became noisy");
      Intent pauseIntent = new Intent(context, Player.class);
      pauseIntent.setAction("com.mivevex.android.playercommand.pause");
      context.startService(pauseIntent);

    } else if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
      KeyEvent event = null;

      if (intent != null && intent.getExtras() != null) {
        event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
      } else {
        Crashlytics.log("That is odd, reached RemoteControlReceiver.onReceive with a null intent, or an intent with no extras.");
      }
      // Only the key-down half of a press is acted on, so a press and release give one command,
      // not two.
      if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
        return;
      }

      // Any other key code, such as stop, matches no case and is ignored.
      switch (event.getKeyCode()) {

        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
          Intent playpauseIntent = new Intent(context, Player.class);
          playpauseIntent.setAction("com.mivevex.android.playercommand.playpause");
          context.startService(playpauseIntent);
          break;
        }

        case KeyEvent.KEYCODE_MEDIA_NEXT: {
          Intent nextIntent = new Intent(context, Player.class);
          nextIntent.setAction("com.mivevex.android.playercommand.next");
          context.startService(nextIntent);
          break;
        }

        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
          Intent prevIntent = new Intent(context, Player.class);
          prevIntent.setAction("com.mivevex.android.playercommand.prev");
          context.startService(prevIntent);
          break;
        }
      }
    }
  }
}
