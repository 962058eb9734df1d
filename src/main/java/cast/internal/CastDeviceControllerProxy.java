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

    public final void disconnect(ApiMetadata resultCallback) {
        Parcel data = obtainData();
        // The result callback is always the last field written, so the remote side reads it after
        // every other argument.
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(1, data);
    }

    public final void stopApplication(String sessionId, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(sessionId);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(5, data);
    }

    /**
     * Field order is string, string, long, then the callback. The receiver reads by position, so
     * swapping the two strings or moving the long changes what it sees.
     */
    public final void sendMessage(String namespace, String message, long sequence, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(namespace);
        data.writeString(message);
        data.writeLong(sequence);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(9, data);
    }

    public final void registerNamespace(String namespace, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(namespace);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(11, data);
    }

    public final void unregisterNamespace(String namespace, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(namespace);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(12, data);
    }

    public final void launchApplication(String applicationId, ConnectionParams connectionParams, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(applicationId);
        // The connection params go in before the callback. Reordering these two writes would hand
        // each object to the wrong read.
        ParcelUtils.writeParcelable(data, connectionParams);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(13, data);
    }

    public final void joinApplication(String applicationId, String sessionId, zzbn options, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        data.writeString(applicationId);
        data.writeString(sessionId);
        ParcelUtils.writeParcelable(data, options);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(14, data);
    }

    public final void requestStatus(ApiMetadata resultCallback) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(17, data);
    }

    public final void connect(CastDeviceControllerListener castDeviceControllerListener, ApiMetadata resultCallback) {
        Parcel data = obtainData();
        // The listener is written as a binder so the remote controller can call back into this
        // process through it.
        ParcelUtils.writeStrongInterface(data, castDeviceControllerListener);
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(18, data);
    }

    public final void leaveApplication(ApiMetadata resultCallback) {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, resultCallback);
        sendTransaction(19, data);
    }
}
