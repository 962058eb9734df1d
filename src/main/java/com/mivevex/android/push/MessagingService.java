package com.mivevex.android.push;

import api.Controllers;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.session.SessionStore;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);

        BCLog.BANDCAMP_LOG.debug("Received FCM message with data", message.getData());

        // Only messages whose getNotification() is non-null go on to the share controller. That
        // work goes to Platform.getDispatcher() instead of running in this callback.
        if (null != message.getNotification()) {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    Controllers.getPushController().handleMessage(MessagingService.this, message);
                }
            });
        }
    }

    /**
     * Called when a new FCM token is received.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        BCLog.BANDCAMP_LOG.debug("Received FCM new token", token);

        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // registerToken() is given no token, so the new one is stored in SessionStore
                // first.
                SessionStore.getInstance().setToken(token);
                Controllers.getPushController().registerToken(); // re-register the token.
            }
        });
    }
}
