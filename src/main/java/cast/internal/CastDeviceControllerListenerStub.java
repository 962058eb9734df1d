/*
 * Receives binder transactions from the remote cast controller and turns each one into a call on
 * the CastDeviceControllerListener methods a subclass provides. dispatchTransaction picks the
 * method by transaction code, reads that method's arguments from the parcel in a fixed order, runs
 * the leftover-data check, and only then calls the callback. Subclasses implement only the
 * callbacks; decoding stays here and cannot be overridden.
 */
package cast.internal;

import android.os.Parcel;

import com.google.android.gms.cast.ApplicationMetadata;

import app.core.BinderStub;
import app.core.ParcelUtils;

public abstract class CastDeviceControllerListenerStub extends BinderStub implements CastDeviceControllerListener {
    public CastDeviceControllerListenerStub() {
        // The descriptor must match, character for character, the interface name the calling side
        // uses for this listener.
        super("com.google.android.gms.cast.internal.ICastDeviceControllerListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Codes 1 to 15 each map to one callback. Within each case, the reads must follow the
        // order the sender wrote, because a parcel is read by position.
        switch (code) {
            case 1:
                int disconnectStatus = data.readInt();
                // This check always runs after every field is read and before the callback, so any
                // failure it raises on extra data stops the call before the listener sees it.
                ParcelUtils.enforceNoDataAvail(data);
                onDisconnected(disconnectStatus);
                break;
            case 2:
                // For code 2 the field order is parcelable metadata, two strings, then a boolean.
                // For example, swapping the two string reads would pass each string to the wrong
                // parameter with no error.
                ApplicationMetadata metadata = (ApplicationMetadata) ParcelUtils.readParcelable(data, ApplicationMetadata.CREATOR);
                String readString2 = data.readString();
                String readString3 = data.readString();
                // The boolean is read through the helper rather than as a raw int, so it must use
                // the same encoding the sender used.
                boolean flag = ParcelUtils.readBoolean(data);
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationConnected(metadata, readString2, readString3, flag);
                break;
            case 3:
                int statusCode = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationConnectionFailed(statusCode);
                break;
            case 4:
                String readString4 = data.readString();
                double readDouble = data.readDouble();
                boolean flag2 = ParcelUtils.readBoolean(data);
                ParcelUtils.enforceNoDataAvail(data);
                onStatusReceived(readString4, readDouble, flag2);
                break;
            case 5:
                String namespace = data.readString();
                String message = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                onTextMessageReceived(namespace, message);
                break;
            case 6:
                String binaryNamespace = data.readString();
                // createByteArray reads a length and then that many bytes. It returns null when
                // the sender wrote a null array, so the callback can receive null.
                byte[] binaryMessage = data.createByteArray();
                ParcelUtils.enforceNoDataAvail(data);
                onBinaryMessageReceived(binaryNamespace, binaryMessage);
                break;
            case 7:
                int disconnectStatusCode = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onApplicationDisconnected(disconnectStatusCode);
                break;
            case 8:
                int requestStatus = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onRequestStatus(requestStatus);
                break;
            case 9:
                int stopStatus = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onStopStatus(stopStatus);
                break;
            case 10:
                String failedNamespace = data.readString();
                // Code 10 reads string, long, then int. Code 11 uses the same first two fields
                // without the error code.
                long failedSequence = data.readLong();
                int errorCode = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onSendMessageFailure(failedNamespace, failedSequence, errorCode);
                break;
            case 11:
                String sentNamespace = data.readString();
                long sentSequence = data.readLong();
                ParcelUtils.enforceNoDataAvail(data);
                onSendMessageSuccess(sentNamespace, sentSequence);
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
                int standbyState = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onStandbyStateChanged(standbyState);
                break;
            case 15:
                int activeInputState = data.readInt();
                ParcelUtils.enforceNoDataAvail(data);
                onActiveInputStateChanged(activeInputState);
                break;
            default:
                // An unknown code returns false so the caller knows this stub did not handle the
                // transaction.
                return false;
        }
        // The reply parcel is never written, so no callback returns data to the sender.
        return true;
    }
}
