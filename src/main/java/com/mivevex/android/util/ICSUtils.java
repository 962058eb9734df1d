/*
 * Performs Up navigation by reading the PARENT_ACTIVITY meta-data from the calling activity's
 * manifest entry. It then starts that parent with CLEAR_TOP and finishes the caller. It returns
 * whether it navigated, so callers can fall back when it did not.
 */
package com.mivevex.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class ICSUtils {

    public static boolean navigateUp(Activity context) {
        boolean navControlHandled = false;
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = context.getComponentName();
            ActivityInfo info = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                String parentActivity = info.metaData.getString("android.support.PARENT_ACTIVITY");
                if (parentActivity != null) {
                    // A leading dot marks a class name relative to the app package, so ".Main"
                    // becomes the package name followed by ".Main".
                    if (parentActivity.charAt(0) == '.') {
                        parentActivity = context.getPackageName() + parentActivity;
                    }
                    ComponentName target = new ComponentName(context, parentActivity);
                    Intent upIntent = new Intent().setComponent(target);
                    // CLEAR_TOP removes any activities above an existing instance of the parent in
                    // the task, instead of stacking a new copy.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(upIntent);
                    context.finish();
                    navControlHandled = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (BCLog.on()) {
                BCLog.d("ICSUtils: failed to handle Up command: " + e);
            }
        }
        return navControlHandled;
    }

}
