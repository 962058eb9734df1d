/*
 * Callback contract the remote cast controller uses to report connection, application, message,
 * channel and device-state events back to this process. As an IInterface it can be passed across a
 * binder, and the stub class decodes each incoming transaction into one of these calls.
 */
package cast.internal;

import android.os.IInterface;

import com.google.android.gms.cast.ApplicationMetadata;

public interface CastDeviceControllerListener extends IInterface {
    void onStopStatus(int statusCode);

    /**
     * The sequence is the number the matching sendMessage call carried, so a caller can match
     * success or failure to its own send.
     */
    void onSendMessageSuccess(String namespace, long sequence);

    void onRequestStatus(int value);

    void onTextMessageReceived(String namespace, String message);

    /**
     * Same layout as a success report plus an error code, written after the sequence.
     */
    void onSendMessageFailure(String namespace, long sequence, int errorCode);

    void onDisconnected(int value);

    void onChannelStatusChanged(ChannelStatus channelStatus);

    void onBinaryMessageReceived(String namespace, byte[] message);

    void onApplicationConnected(ApplicationMetadata metadata, String str, String str3, boolean z);

    void onActiveInputStateChanged(int activeInputState);

    void onApplicationConnectionFailed(int statusCode);

    void onStatusReceived(String str, double d, boolean z);

    void onApplicationInfoChanged(ApplicationInfo applicationInfo);

    void onStandbyStateChanged(int standbyState);

    void onApplicationDisconnected(int statusCode);
}
