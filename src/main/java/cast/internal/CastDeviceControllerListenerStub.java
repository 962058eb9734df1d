package cast.internal;

import android.os.Parcel;

import com.google.android.gms.cast.ApplicationMetadata;

import app.core.BinderStub;
import app.core.ParcelUtils;

/**
 * Receiving side of the listener interface. It decodes incoming transactions and calls the
 * matching abstract callback. The descriptor must equal the one the remote side writes.
 */
public abstract class CastDeviceControllerListenerStub extends BinderStub implements CastDeviceControllerListener {
    public CastDeviceControllerListenerStub() {
        super("com.google.android.gms.cast.internal.ICastDeviceControllerListener");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel data, Parcel reply, int flags) {
        // Every case reads its fields in the sender's write order. It then calls
        // enforceNoDataAvail before invoking the callback, so that check runs before any callback
        // side effect.
        switch (i) {
            case 1:
                int i2 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onDisconnected(i2);
                break;
            case 2:
                // Metadata is read first, then two strings and a boolean. This must mirror the
                // write order exactly.
                ApplicationMetadata metadata = (ApplicationMetadata) ParcelUtils.readParcelable(data, ApplicationMetadata.CREATOR);
                String readString2 = data.readString();
                String readString3 = data.readString();
                boolean flag = ParcelUtils.readBoolean(data);
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationConnected(metadata, readString2, readString3, flag);
                break;
            case 3:
                int readInt = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationConnectionFailed(readInt);
                break;
            case 4:
                String readString4 = data.readString();
                double readDouble = data.readDouble();
                boolean flag2 = ParcelUtils.readBoolean(data);
                ParcelUtils.enforceNoDataAvail(data);
                onStatusReceived(readString4, readDouble, flag2);
                break;
            case 5:
                String readString5 = data.readString();
                String readString = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                onTextMessageReceived(readString5, readString);
                break;
            case 6:
                String readString6 = data.readString();
                // createByteArray yields null when a null array was written, so
                // onBinaryMessageReceived can receive null.
                byte[] createByteArray = data.createByteArray();
                ParcelUtils.enforceNoDataAvail(data);
                onBinaryMessageReceived(readString6, createByteArray);
                break;
            case 7:
                int readInt2 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationDisconnected(readInt2);
                break;
            case 8:
                int readInt3 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onRequestStatus(readInt3);
                break;
            case 9:
                int readInt4 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onStopStatus(readInt4);
                break;
            case 10:
                // The sequence (long) is read before the error code (int). Swapping the reads
                // would misinterpret both values and shift later fields.
                String readString7 = data.readString();
                long readLong = data.readLong();
                int readInt5 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onSendMessageFailure(readString7, readLong, readInt5);
                break;
            case 11:
                String readString8 = data.readString();
                long readLong2 = data.readLong();
                ParcelUtils.enforceNoDataAvail(data);
                onSendMessageSuccess(readString8, readLong2);
                break;
            case 12:
                ChannelStatus channelStatus = (ChannelStatus) ParcelUtils.readParcelable(data, ChannelStatus.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                onChannelStatusChanged(channelStatus);
                break;
            case 13:
                ApplicationInfo applicationInfo = (ApplicationInfo) ParcelUtils.readParcelable(data, ApplicationInfo.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationInfoChanged(applicationInfo);
                break;
            case 14:
                int readInt6 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onStandbyStateChanged(readInt6);
                break;
            case 15:
                int readInt7 = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onActiveInputStateChanged(readInt7);
                break;
            // Codes outside 1 to 15 are not handled here. Returning false lets the caller treat
            // the transaction as unknown.
            default:
                return false;
        }
        return true;
    }
}
