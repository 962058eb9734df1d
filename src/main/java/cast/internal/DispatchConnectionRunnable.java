/*
 * Wraps a channel-status update as a Runnable for deferred delivery. run passes the stored status
 * to the controller's handleChannelStatus.
 */
package cast.internal;

import java.util.Objects;

public final class DispatchConnectionRunnable implements Runnable {
    public final CastDeviceController controller;
    public final ChannelStatus connection;

    public DispatchConnectionRunnable(ControllerOwner owner, CastDeviceController castDeviceController, ChannelStatus channelStatus) {
        this.controller = castDeviceController;
        this.connection = channelStatus;
        // The owner is only checked for null and is not stored.
        Objects.requireNonNull(owner);
    }

    @Override
    public final void run() {
        this.controller.handleChannelStatus(this.connection);
    }
}
