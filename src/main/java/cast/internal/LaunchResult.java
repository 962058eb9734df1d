package cast.internal;

import com.google.android.gms.common.api.Status;

/**
 * Result holder whose single-letter accessors return the constructor values unchanged. All fields
 * are final and set once.
 */
public final class LaunchResult implements pd.e_2.a_2 {
    public final Status status;
    public final pd.d_2 metadata;
    public final String sessionId;
    public final String applicationStatus;
    public final boolean launched;

    public LaunchResult(Status status, pd.d_2 metadata, String sessionId,
            String applicationStatus, boolean launched) {
        this.status = status;
        this.metadata = metadata;
        this.sessionId = sessionId;
        this.applicationStatus = applicationStatus;
        this.launched = launched;
    }

    @Override
    public final String B() {
        return applicationStatus;
    }

    @Override
    public final boolean c() {
        return launched;
    }

    @Override
    public final String e() {
        return sessionId;
    }

    @Override
    public final pd.d_2 k() {
        return metadata;
    }

    @Override
    public final Status z() {
        return status;
    }
}
