/*
 * When run, delivers a text message to the callback registered for its namespace, looking that
 * callback up in the controller's message-listener map at run time.
 */
package cast.internal;

import com.google.android.gms.cast.Cast;

import java.util.Objects;

public final class NamespaceMessageRunnable implements Runnable {
    public final CastDeviceController controller;
    public final String namespace;
    public final String message;

    public NamespaceMessageRunnable(ControllerOwner owner, CastDeviceController castDeviceController, String namespace, String message) {
        this.controller = castDeviceController;
        this.namespace = namespace;
        this.message = message;
        Objects.requireNonNull(owner);
    }

    @Override
    public final void run() {
        Cast.MessageReceivedCallback messageListener;
        // The lookup holds the map's monitor, but the callback runs after the lock is released, so
        // a slow callback does not block other code waiting on the map.
        synchronized (this.controller.getMessageListeners()) {
            messageListener = (Cast.MessageReceivedCallback) this.controller.getMessageListeners().get(this.namespace);
        }
        if (messageListener != null) {
            messageListener.onMessageReceived(this.controller.getDevice(), this.namespace, this.message);
        } else {
            // With no listener for the namespace, the message is logged and dropped, not kept for
            // later.
            CastDeviceController.getLogger().log("Discarded message for unknown namespace '%s'", this.namespace);
        }
    }
}
