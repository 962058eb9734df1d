package cast.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.cast.zzbn;
import com.google.android.gms.common.api.ApiMetadata;

import app.core.BinderProxy;
import app.core.ParcelUtils;
import cast.ConnectionParams;

/**
 * Client-side proxy for the remote ICastDeviceController. Each method writes its arguments in a
 * fixed order and sends one transaction code. The descriptor and each code must match the service
 * side exactly.
 */
public final class CastDeviceControllerProxy extends BinderProxy implements IInterface {
    public CastDeviceControllerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.internal.ICastDeviceController");
    }

    public final void disconnect(ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        // The API metadata is always the last field written, so the remote side reads it after
        // every other argument.
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(1, data);
    }

    public final void stopApplication(String sessionId, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(sessionId);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(5, data);
    }

    /**
     * Field order is string, string, long, then the API metadata. The receiver reads by position, so
     * swapping the two strings or moving the long changes what it sees.
     */
    public final void sendMessage(String namespace, String message, long sequence, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(namespace);
        data.writeString(message);
        data.writeLong(sequence);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(9, data);
    }

    public final void registerNamespace(String namespace, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(namespace);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(11, data);
    }

    public final void unregisterNamespace(String namespace, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(namespace);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(12, data);
    }

    public final void launchApplication(String applicationId, ConnectionParams connectionParams, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(applicationId);
        // The connection params go in before the API metadata. Reordering these two writes would hand
        // each object to the wrong read.
        ParcelUtils.writeParcelable(data, connectionParams);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(13, data);
    }

    public final void joinApplication(String applicationId, String sessionId, zzbn options, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        data.writeString(applicationId);
        data.writeString(sessionId);
        ParcelUtils.writeParcelable(data, options);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(14, data);
    }

    public final void requestStatus(ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(17, data);
    }

    public final void connect(CastDeviceControllerListener castDeviceControllerListener, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        // The listener is written as a binder so the remote controller can call back into this
        // process through it.
        ParcelUtils.writeStrongInterface(data, castDeviceControllerListener);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(18, data);
    }

    public final void leaveApplication(ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(19, data);
    }
}
