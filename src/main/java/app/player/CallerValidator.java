package app.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which media browser clients may connect: this app, the system, and the car and
 * assistant apps below, each only when the package name really belongs to the calling uid.
 */
public class CallerValidator {

    private static final Set<String> KNOWN_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",   // Android Auto
            "com.google.android.autosimulator",         // Desktop head unit
            "com.google.android.wearable.app",          // Wear OS
            "com.google.android.googlequicksearchbox",  // Assistant
            "com.google.android.music"));

    private final String ownPackage;

    public CallerValidator(Context context) {
        ownPackage = context.getPackageName();
    }

    public boolean isKnownCaller(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (callingPackage == null || !(KNOWN_PACKAGES.contains(callingPackage) || callingPackage.equals(ownPackage))) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(callingUid);
        return packages != null && Arrays.asList(packages).contains(callingPackage);
    }
}
