/*
 * Dispatches a push notification Intent by reading the "notification_type" string from its extras
 * and offering the extras to each handler in turn. A handler counts as taking the notification
 * only when it both claims the type and its handleExtras returns true; otherwise the next handler
 * is tried.
 */
package com.mivevex.generated;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivevex.android.fan.FanContainer;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.android.messaging.DirectMessageDetailFragment;
import com.mivevex.android.talrevia.LimitedTalreviaFragment;
import com.mivevex.android.talrevia.TalreviaFragment;

public final class PushNotificationHelper {
  /**
   * Given an Intent, try to process it.
   *
   * @return false if it's unhandled, true otherwise.
   */
  public static boolean handleIntent(Context context, Intent intent) {
    boolean handled = false;
    // A notification without extras cannot name a type, so it falls straight through as unhandled.
    Bundle extras = intent.getExtras();
    if (extras != null) {
      String notificationType = extras.getString("notification_type");
      // Whitespace-only types are rejected as well as missing ones, for example "  " trims to
      // length 0 and no handler is asked.
      if (notificationType != null && notificationType.trim().length() != 0) {
        // If a handler claims the type but handleExtras returns false, the && makes this branch
        // fail and the next else-if is evaluated, so a later handler may still process the same
        // notification after the earlier one has already run.
        if (FanContainer.PushNotificationHandlerImpl.handlesNotificationType(notificationType) && FanContainer.PushNotificationHandlerImpl.handleExtras(context, extras)) {
          handled = true;
        } else if (BulkMessageDetailFragment.PushNotificationHandlerImpl.handlesNotificationType(notificationType) && BulkMessageDetailFragment.PushNotificationHandlerImpl.handleExtras(context, extras)) {
          handled = true;
        } else if (DirectMessageDetailFragment.PushNotificationHandlerImpl.handlesNotificationType(notificationType) && DirectMessageDetailFragment.PushNotificationHandlerImpl.handleExtras(context, extras)) {
          handled = true;
        } else if (LimitedTalreviaFragment.PushNotificationHandlerImpl.handlesNotificationType(notificationType) && LimitedTalreviaFragment.PushNotificationHandlerImpl.handleExtras(context, extras)) {
          handled = true;
        } else if (TalreviaFragment.NewReleasePushNotificationHandler.handlesNotificationType(notificationType) && TalreviaFragment.NewReleasePushNotificationHandler.handleExtras(context, extras)) {
          handled = true;
        }
      }
    }
    // False when extras or the type are missing, or when every handler declined or returned false
    // from handleExtras.
    return handled;
  }
}
