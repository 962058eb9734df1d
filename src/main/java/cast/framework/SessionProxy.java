/*
 * Client-side proxy for the cast session interface. Each method packs its arguments into a fresh
 * Parcel and sends them with its own transaction code, 1 to 6, under the descriptor given to the
 * superclass.
 */
package cast.framework;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.core.BinderProxy;
import app.core.ParcelUtils;
import app.payload.Payload;
import com.google.android.gms.cast.ApplicationMetadata;

public final class SessionProxy extends BinderProxy implements SessionApi {
    public SessionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ICastSession");
    }

    @Override
    public final void notifyBundle(Bundle bundle) {
        // The write order in each method must match what the receiving side reads for that code.
        Parcel data = obtainParcel();
        ParcelUtils.writeParcelable(data, bundle);
        transact(1, data);
    }

    @Override
    public final void notifyStatus(int status) {
        Parcel data = obtainParcel();
        data.writeInt(status);
        transact(2, data);
    }

    @Override
    public final void sendMessage(Payload msg) {
        Parcel data = obtainParcel();
        ParcelUtils.writeParcelable(data, msg);
        transact(3, data);
    }

    @Override
    public final void sendLaunchRequest(ApplicationMetadata metadata, String s, String s2, boolean cert) {
        Parcel data = obtainParcel();
        ParcelUtils.writeParcelable(data, metadata);
        data.writeString(s);
        data.writeString(s2);
        // The flag is sent as an int, 1 for true and 0 for false, after the two strings.
        data.writeInt(cert ? 1 : 0);
        transact(4, data);
    }

    @Override
    public final void notifySessionState(int minActivityApiLevel) {
        Parcel data = obtainParcel();
        // Sent as a single int under code 5, the same shape as notifyStatus under code 2, so only
        // the code tells the two apart.
        data.writeInt(minActivityApiLevel);
        transact(5, data);
    }

    @Override
    public final void notifyConnectionState(boolean active, int flags) {
        Parcel data = obtainParcel();
        int loadMarker = ParcelUtils.loadMarker;
        // The first int carries active as 1 or 0, and the second the flags.
        data.writeInt(active ? 1 : 0);
        data.writeInt(flags);
        transact(6, data);
    }
}
