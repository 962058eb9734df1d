/*
 * Bundles the outcome of an application connection into the Cast.ApplicationConnectionResult
 * shape: status, metadata, session id, application status text and a launched flag.
 */
package cast.internal;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.Status;

/**
 * Result holder whose accessors return the constructor values unchanged. All fields
 * are final and set once.
 */
public final class LaunchResult implements Cast.ApplicationConnectionResult {
    public final Status status;
    public final ApplicationMetadata metadata;
    public final String sessionId;
    public final String applicationStatus;
    /**
     * This is the value getWasLaunched reports. It is stored as given and is not checked against
     * the status.
     */
    public final boolean launched;

    /**
     * No argument is checked, so any object passed as null comes back as null from its getter.
     */
    public LaunchResult(Status status, ApplicationMetadata metadata, String sessionId,
            String applicationStatus, boolean launched) {
        this.status = status;
        this.metadata = metadata;
        this.sessionId = sessionId;
        this.applicationStatus = applicationStatus;
        this.launched = launched;
    }

    @Override
    public final String getApplicationStatus() {
        return applicationStatus;
    }

    @Override
    public final boolean getWasLaunched() {
        return launched;
    }

    @Override
    public final String getSessionId() {
        return sessionId;
    }

    @Override
    public final ApplicationMetadata getApplicationMetadata() {
        return metadata;
    }

    @Override
    public final Status getStatus() {
        return status;
    }
}
