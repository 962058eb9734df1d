/*
 * A deferred task that passes a stored integer code to the controller's listener through
 * onStatusChanged.
 */
package cast.internal;

import java.util.Objects;

public final class DispatchIntRunnable implements Runnable {
    public final CastDeviceController controller;
    public final int code;

    public DispatchIntRunnable(ControllerOwner owner, CastDeviceController castDeviceController, int code) {
        this.controller = castDeviceController;
        this.code = code;
        Objects.requireNonNull(owner);
    }

    @Override
    public final void run() {
        // The listener is fetched when the task runs, not when it is built, so whichever listener
        // is set at run time receives the code.
        this.controller.getListener().onStatusChanged(this.code);
    }
}
