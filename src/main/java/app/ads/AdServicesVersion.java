package app.ads;

import android.os.Build;
import android.os.ext.SdkExtensions;

/**
 * The version of the AdServices extension on this device, for log messages; 0 where the platform
 * has no SDK extensions.
 */
public final class AdServicesVersion {
    public static final AdServicesVersion instance = new AdServicesVersion();

    public int version() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) : 0;
    }
}
