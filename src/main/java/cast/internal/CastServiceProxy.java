/*
 * Wraps a binder to the remote cast service and encodes the discovery start, update and stop calls
 * as outgoing transactions. Each method takes a fresh parcel from obtainData, writes its arguments
 * in the same fixed order, and hands the parcel to sendTransaction with its own code.
 */
package cast.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiMetadata;

import app.core.BinderProxy;
import app.core.ParcelUtils;

/**
 * Proxy for the remote ICastService. The three discovery calls share one layout: request binder,
 * string array, API metadata. They differ only in transaction code: 5, 6 and 7.
 */
public final class CastServiceProxy extends BinderProxy implements IInterface {
    public CastServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.internal.ICastService");
    }

    public final void startDiscovery(DiscoveryRequest discoveryRequest, String[] strArr, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        // The request is written as a binder reference rather than copied by value, and it goes
        // first, so the remote side reads it before the string array.
        ParcelUtils.writeStrongInterface(data, discoveryRequest);
        data.writeStringArray(strArr);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(5, data);
    }

    public final void updateDiscovery(DiscoveryRequest discoveryRequest, String[] strArr, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        ParcelUtils.writeStrongInterface(data, discoveryRequest);
        data.writeStringArray(strArr);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(6, data);
    }

    public final void stopDiscovery(DiscoveryRequest discoveryRequest, String[] strArr, ApiMetadata apiMetadata) {
        Parcel data = obtainData();
        ParcelUtils.writeStrongInterface(data, discoveryRequest);
        data.writeStringArray(strArr);
        ParcelUtils.writeParcelable(data, apiMetadata);
        sendTransaction(7, data);
    }
}
