/*
 * Walks the whole view tree under a weakly held group each time insets are dispatched and pads the
 * views that fit system windows. A view tag keeps the same insets from being added twice.
 */
package app.ui.base;

import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Adds the window insets to the padding of every descendant that fits system windows, once per view.
 */
public class InsetsPaddingListener implements OnApplyWindowInsetsListener {

    public final WeakReference<ViewGroup> target;
    /**
     * The top and bottom insets can be skipped; left and right are always added.
     */
    public boolean applyTopInset = true;
    public boolean applyBottomInset = true;

    public InsetsPaddingListener(ViewGroup target) {
        this.target = new WeakReference<>(target);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        ViewGroup group = target.get();
        if (group == null) {
            // If the group has been collected, the insets are returned unchanged and nothing is
            // padded.
            return insets;
        }
        applyInsets(group, insets);
        return insets;
    }

    /**
     * Affects only views not yet tagged, because tagged views are skipped on later passes.
     */
    public void disableBottomInset() {
        applyBottomInset = false;
    }

    public final void applyInsets(ViewGroup viewGroup, WindowInsetsCompat insets) {
        final int n = viewGroup.getChildCount();
        for (int i = 0; i < n; ++i) {
            View v = viewGroup.getChildAt(i);
            if (v.getFitsSystemWindows() && v.getTag(R.id.fits_system_windows_shim) == null) {
                int topPadding = v.getPaddingTop();
                int leftPadding = v.getPaddingLeft();
                int bottomPadding = v.getPaddingBottom();
                int rightPadding = v.getPaddingRight();
                // Example: a top padding of 8 with a top inset of 24 becomes 32. A second dispatch
                // does not raise it to 56, because the tag set below marks the view as done.
                v.setPadding(
                        leftPadding + insets.getSystemWindowInsetLeft(),
                        topPadding + (applyTopInset ? insets.getSystemWindowInsetTop() : 0),
                        rightPadding + insets.getSystemWindowInsetRight(),
                        bottomPadding + (applyBottomInset ? insets.getSystemWindowInsetBottom() : 0)
                );
                v.setTag(R.id.fits_system_windows_shim, Boolean.TRUE);
            }
            // Recursion continues into every child group, tagged or not, so nested views that fit
            // system windows are padded too.
            if (v instanceof ViewGroup) {
                applyInsets((ViewGroup)v, insets);
            }
        }
    }

}
