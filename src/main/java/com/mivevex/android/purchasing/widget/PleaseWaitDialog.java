/*
 * Full-screen wait dialog for the purchase flow that shows a fixed layout, refuses fling dismissal
 * and passes back presses on to an activity it holds only weakly.
 */
package com.mivevex.android.purchasing.widget;

import android.app.Activity;
import android.content.Context;

import com.mivevex.android.R;
import com.mivevex.android.widget.FullscreenDialog;

import java.lang.ref.WeakReference;

public class PleaseWaitDialog extends FullscreenDialog {

    /**
     * Held weakly so the dialog does not keep a finished activity alive.
     */
    private WeakReference<Activity> mActivity;

    public PleaseWaitDialog(Context context) {
        super(context, R.style.PleaseWaitDialog);
    }

    public PleaseWaitDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getContentViewResource() {
        return R.layout.purchase_flow_please_wait_dialog;
    }

    @Override
    public void onContentViewLoaded() {
    }

    public void setActivity(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onBackPressed() {
        // setActivity must run before any back press, because the reference is read without a null
        // check. If the activity has since been collected, the dialog falls back to its own back
        // handling.
        Activity activity = mActivity.get();
        if (activity != null) {
            activity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean shouldDismissOnFling() {
        return false;
    }

}
