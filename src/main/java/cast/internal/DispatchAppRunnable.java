/*
 * Wraps an application-info update as a Runnable so it can be posted and run later. run hands the
 * stored info to the controller's handleApplicationInfo.
 */
package cast.internal;

import java.util.Objects;

public final class DispatchAppRunnable implements Runnable {
    public final CastDeviceController controller;
    public final ApplicationInfo application;

    public DispatchAppRunnable(ControllerOwner owner, CastDeviceController castDeviceController, ApplicationInfo applicationInfo) {
        this.controller = castDeviceController;
        this.application = applicationInfo;
        // The owner is only checked for null and is not stored.
        Objects.requireNonNull(owner);
    }

    @Override
    public final void run() {
        this.controller.handleApplicationInfo(this.application);
    }
}
