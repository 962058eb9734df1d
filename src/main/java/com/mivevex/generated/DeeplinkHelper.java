/*
 * Routes an incoming Intent's data URI to the first deep-link handler that claims it. Handlers are
 * checked one after another through their static handlesUri test, and only the first match has its
 * handleUri run with the given Context.
 */
package com.mivevex.generated;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.fan.FanContainer;
import com.mivevex.android.home.HomeContainer;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.android.messaging.DirectMessageDetailFragment;
import com.mivevex.android.settings.util.LinkedPaypalEmailDeeplinkHandler;
import com.mivevex.android.talrevia.TalreviaFragment;

public final class DeeplinkHelper {
  /**
   * Given an Intent, try to process it.
   *
   * @return false if it's unhandled, true otherwise.
   */
  public static boolean handleIntent(Context context, Intent intent) {
    // Stays false when the Intent carries no URI or when no handler claims it.
    boolean handled = false;
    // Only the data URI is examined; the action, extras and component of the Intent are ignored.
    Uri uri = intent.getData();
    if (uri != null) {
      // The order of these checks sets priority: if two handlers both accept a URI, only the
      // earlier one runs, so moving a branch changes which screen opens.
      if (AuthActivity.handlesUri(uri)) {
        AuthActivity.handleUri(context, uri);
        handled = true;
      } else if (FanContainer.DeeplinkHandlerImpl.handlesUri(uri)) {
        FanContainer.DeeplinkHandlerImpl.handleUri(context, uri);
        handled = true;
      } else if (HomeContainer.DeeplinkHandlerImpl.handlesUri(uri)) {
        HomeContainer.DeeplinkHandlerImpl.handleUri(context, uri);
        handled = true;
      } else if (BulkMessageDetailFragment.DeeplinkHandlerImpl.handlesUri(uri)) {
        BulkMessageDetailFragment.DeeplinkHandlerImpl.handleUri(context, uri);
        handled = true;
      } else if (DirectMessageDetailFragment.DeeplinkHandlerImpl.handlesUri(uri)) {
        DirectMessageDetailFragment.DeeplinkHandlerImpl.handleUri(context, uri);
        handled = true;
      } else if (LinkedPaypalEmailDeeplinkHandler.handlesUri(uri)) {
        LinkedPaypalEmailDeeplinkHandler.handleUri(context, uri);
        handled = true;
      } else if (TalreviaFragment.handlesUri(uri)) {
        TalreviaFragment.handleUri(context, uri);
        handled = true;
      }
    }
    // True means a handler accepted the URI and was invoked; the result of handleUri itself is not
    // checked.
    return handled;
  }
}
