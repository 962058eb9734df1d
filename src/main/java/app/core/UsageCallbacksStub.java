package app.core;

import android.app.PendingIntent;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public abstract class UsageCallbacksStub extends BinderStub implements UsageCallbacks {
  public UsageCallbacksStub() {
    super("com.google.android.gms.usagereporting.internal.IUsageReportingCallbacks");
  }

  @Override
  public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 2:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageInfo usageInfo = (UsageInfo) ParcelUtils.readParcelable(data, UsageInfo.CREATOR);
          ParcelUtils.enforceNoData(data);
          onUsageInfo(s, usageInfo);
          return true;
        }
      case 3:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStart(s);
          return true;
        }
      case 4:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStop(s);
          return true;
        }
      case 5:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onReset(s);
          return true;
        }
      case 6:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ArrayList<String> stringList = data.createStringArrayList();
          ParcelUtils.enforceNoData(data);
          onNames(s, stringList);
          return true;
        }
      case 7:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onFlush(s);
          return true;
        }
      case 8:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          boolean bool = ParcelUtils.readBoolean(data);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onConfig(s, bool, usageConfig);
          return true;
        }
      case 9:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onSettings(s, usageConfig);
          return true;
        }
      case 10:
        {
          PendingIntent pendingIntent = (PendingIntent) ParcelUtils.readParcelable(data, PendingIntent.CREATOR);
          ParcelUtils.enforceNoData(data);
          onIntent(pendingIntent);
          return true;
        }
      case 11:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onError(s);
          return true;
        }
      case 12:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageData usageData = (UsageData) ParcelUtils.readParcelable(data, UsageData.CREATOR);
          ParcelUtils.enforceNoData(data);
          onData(s, usageData);
          return true;
        }
      case 13:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelUtils.enforceNoData(data);
          onDone(s);
          return true;
        }
      case 14:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          ParcelableFlags flags2 =
            (ParcelableFlags) ParcelUtils.readParcelable(data, ParcelableFlags.CREATOR);
          ParcelUtils.enforceNoData(data);
          onFlags(s, flags2);
          return true;
        }
      case 15:
        {
          Status s = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
          UsageConfig usageConfig = (UsageConfig) ParcelUtils.readParcelable(data, UsageConfig.CREATOR);
          ParcelUtils.enforceNoData(data);
          onStatusConfig(s, usageConfig);
          return true;
        }
    }
    return false;
  }
}
