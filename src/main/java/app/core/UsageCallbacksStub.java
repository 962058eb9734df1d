/*
 * Binder stub for a usage-reporting callback interface: dispatchTransaction reads the arguments
 * for each transaction code from the incoming Parcel and hands them to the matching callback
 * method, which subclasses implement. Codes 2 through 15 are handled and return true, while any
 * other code returns false. Every handled code except 10 reads a Status first, and each case calls
 * ParcelUtils.enforceNoData after its last read and before the callback runs.
 */
package app.core;

import android.app.PendingIntent;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public abstract class UsageCallbacksStub extends BinderStub implements UsageCallbacks {
  public UsageCallbacksStub() {
    // Interface descriptor string handed to BinderStub for this callback interface.
    super("com.google.android.gms.usagereporting.internal.IUsageReportingCallbacks");
  }

  @Override
  public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    // Parcel values are read sequentially, so within each case the reads must stay in the order
    // the sender wrote them; reordering them would misparse every later value.
    switch (code) {
      case 2:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageInfo usageInfo = (UsageInfo) ParcelUtils.readParcelable(data, UsageInfo.CREATOR);
          ParcelUtils.enforceNoData(data);
          onUsageInfo(status, usageInfo);
          return true;
        }
      case 3:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStart(status);
          return true;
        }
      case 4:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStop(status);
          return true;
        }
      case 5:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onReset(status);
          return true;
        }
      case 6:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          // The string list is read right after the Status, in the sender's order.
          ArrayList<String> stringList = data.createStringArrayList();
          ParcelUtils.enforceNoData(data);
          onNames(status, stringList);
          return true;
        }
      case 7:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onFlush(status);
          return true;
        }
      case 8:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          // A boolean sits between the Status and the UsageConfig, so onConfig receives three
          // values read in exactly that order.
          boolean bool = ParcelUtils.readBoolean(data);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onConfig(status, bool, usageConfig);
          return true;
        }
      case 9:
        {
          // Codes 9 and 15 read the same Status-then-UsageConfig pair but go to different
          // callbacks, onSettings and onStatusConfig.
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onSettings(status, usageConfig);
          return true;
        }
      case 10:
        {
          // Unlike every other case, this one carries no Status, only a PendingIntent.
          PendingIntent pendingIntent = (PendingIntent) ParcelUtils.readParcelable(data, PendingIntent.CREATOR);
          ParcelUtils.enforceNoData(data);
          onIntent(pendingIntent);
          return true;
        }
      case 11:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onError(status);
          return true;
        }
      case 12:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageData usageData = (UsageData) ParcelUtils.readParcelable(data, UsageData.CREATOR);
          ParcelUtils.enforceNoData(data);
          onData(status, usageData);
          return true;
        }
      case 13:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onDone(status);
          return true;
        }
      case 14:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelableFlags parcelableFlags =
            (ParcelableFlags) ParcelUtils.readParcelable(data, ParcelableFlags.CREATOR);
          ParcelUtils.enforceNoData(data);
          onFlags(status, parcelableFlags);
          return true;
        }
      case 15:
        {
          Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStatusConfig(status, usageConfig);
          return true;
        }
    }
    // Codes outside 2 to 15, including 1, reach this line without reading the parcel or calling
    // any callback.
    return false;
  }
}
