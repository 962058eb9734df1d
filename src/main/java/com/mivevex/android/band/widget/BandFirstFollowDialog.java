/*
 * Full-screen dialog shown the first time a fan follows a band, with a message naming the band and
 * the fan's primary email. The text is built in update(), which runs both when the content view
 * loads and when the band is set. Whichever of the two happens last fills the message.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.widget.FullscreenDialog;
import com.mivevex.generated.Controllers;

public class BandFirstFollowDialog extends FullscreenDialog {
  private BandBasic mDeets;

  private final PlayerApplication mApp;

  private TextView mMessage;

  public BandFirstFollowDialog(Context context) {
    super(context);

    // The application context must be a PlayerApplication, or this cast throws.
    mApp = (PlayerApplication) context.getApplicationContext();
  }

  public BandFirstFollowDialog(Context context, BandBasic deets) {
    super(context);

    mApp = (PlayerApplication) context.getApplicationContext();

    setBandDeets(deets);
  }

  @Override
  public int getContentViewResource() {
    return R.layout.band_first_follow_dialog;
  }

  @Override
  public void onContentViewLoaded() {
    mMessage = (TextView) findViewById(R.id.message);

    update();
  }

  public void update() {
    // Needs both the band and the loaded content view; if either is missing, the call does nothing
    // and the other path fills the text later.
    if (mDeets != null && isContentViewLoaded()) {
      String fanEmail = Controllers.bio().getPrimaryEmail();

      String messageText = getContext().getResources().getString(R.string.band_first_follow_message, mDeets.getName(), fanEmail);

      mMessage.setText(messageText);
    }
  }

  public void setBandDeets(BandBasic deets) {
    mDeets = deets;

    update();
  }
}
