/*
 * Measures toolbar parts in pixels and caches each in a static field, where -1 means not yet
 * measured. The toolbar height is the action bar height plus the status bar height.
 */
package app.support2;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.mivevex.android.R;

public class LayoutMetrics {
    public static int statusBarHeight = -1;
    public static int actionBarHeight = -1;

    public static int getToolbarHeight(Context context) {
        return getActionBarHeight(context) + getStatusBarHeight(context);
    }

    public static int getActionBarHeight(Context context) {
        if (actionBarHeight != -1) return actionBarHeight;

        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            return actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }

        // Reached when the theme lacks the attribute; 0 is returned without being cached, so the
        // next call resolves again.
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != -1) return statusBarHeight;

        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        // Caches even 0 when the system dimension is not found.
        return statusBarHeight = result;
    }

    public static double getScreenWidth(Context context) {
        // Ignores the context and reads the system display metrics.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
