/*
 * Pushes window insets into a view tree as padding: each descendant of the root with
 * fitsSystemWindows set has its own padding increased by the system window insets. A tag marks
 * each adjusted view so later inset passes skip it and the insets are added only once. The root is
 * held weakly, so once it is collected the listener does nothing.
 */
package com.mivevex.android.widget;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;

/**
 * This attempts to set the padding in nested fragments that have the attribute `fitsSystemWindows`.
 * It marks the views via a tag so that we don't repeatedly set the padding erroneously.
 */
public class NestedFragmentInsetsApplicationListener implements OnApplyWindowInsetsListener {
    private final WeakReference<ViewGroup> mRoot;

    public NestedFragmentInsetsApplicationListener(ViewGroup root) {
        mRoot = new WeakReference<>(root);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        ViewGroup vg = mRoot.get();
        if (vg != null) {
            recurseApplyInsetsAsPadding(vg, windowInsets);
        }
        // Do not consume the insets.
        return windowInsets;
    }

    private void recurseApplyInsetsAsPadding(ViewGroup root, WindowInsetsCompat insets) {
        final int len = root.getChildCount();

        for (int i = 0; i < len; i++) {
            View child = root.getChildAt(i);
            if (child.getFitsSystemWindows()) {
                // Only the first pass counts, so later changes in inset size are not applied to
                // views that are already tagged.
                if (child.getTag(R.id.fits_system_windows_shim) == null) {
                    int originalTop = child.getPaddingTop();
                    int originalLeft = child.getPaddingLeft();
                    int originalBottom = child.getPaddingBottom();
                    int originalRight = child.getPaddingRight();

                    // Insets are added to the existing padding: a view with 8 px of top padding
                    // and a 24 px top inset ends up with 32.
                    child.setPadding(originalLeft + insets.getSystemWindowInsetLeft(),
                            originalTop + insets.getSystemWindowInsetTop(),
                            originalRight + insets.getSystemWindowInsetRight(),
                            originalBottom + insets.getSystemWindowInsetBottom()
                    );
                    child.setTag(R.id.fits_system_windows_shim, true);
                }
            }

            // Recursion reaches every child group, including ones just padded, so deeper
            // fitsSystemWindows views are padded too.
            if (child instanceof ViewGroup) {
                recurseApplyInsetsAsPadding((ViewGroup) child, insets);
            }
        }
    }
}
