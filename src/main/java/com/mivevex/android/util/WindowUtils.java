/*
 * Returns the status bar and action bar heights in pixels, caching each in a static field with -1
 * meaning not yet computed, so the values from the first Context are reused for all later calls.
 * The window size is read from the system display metrics.
 */
package com.mivevex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mivevex.android.R;

public class WindowUtils {
    private static int sStatusBarHeight = -1;
    private static int sActionBarHeight = -1;

    public static int getStatusBarHeight(Context context) {
        if (sStatusBarHeight != -1) {
            return sStatusBarHeight;
        }

        int statusBarHeight = 0;
        // Looks up the platform dimen by name; if it is not found, 0 is cached and not looked up
        // again.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        sStatusBarHeight = statusBarHeight;

        return statusBarHeight;
    }

    public static int getActionBarHeight(Context context) {
        if (sActionBarHeight != -1) {
            return sActionBarHeight;
        }

        TypedValue tv = new TypedValue();
        // If the attribute does not resolve, 0 is returned without caching, so the next call tries
        // again.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            sActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            return sActionBarHeight;
        }

        return 0;
    }

    public static int getActionBarAndStatusBarHeight(Context context) {
        return getActionBarHeight(context) + getStatusBarHeight(context);
    }

    public static double getWindowWidth(Context context) {
        // Uses the system Resources metrics, not the given context, and returns the pixel count as
        // a double.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static double getWindowHeight(Context context) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
