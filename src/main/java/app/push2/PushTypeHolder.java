/*
 * Wraps one PushNotifications.PushType in a final field set at construction and exposed through
 * getPushType.
 */
package app.push2;

import com.mivevex.shared.data.PushNotifications;

/**
 * Holds a PushNotifications.PushType.
 */
public class PushTypeHolder {
    public final PushNotifications.PushType pushType;

    public PushTypeHolder(PushNotifications.PushType p) {
        pushType = p;
    }

    public PushNotifications.PushType getPushType() { return pushType; }
}
