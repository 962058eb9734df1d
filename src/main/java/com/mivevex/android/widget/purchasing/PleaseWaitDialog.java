/*
 * A full-screen waiting dialog with a fixed layout that cannot be dismissed by a fling and can
 * hand the back key to an activity.
 */
package com.mivevex.android.widget.purchasing;

import android.app.Activity;
import android.content.Context;

import com.mivevex.android.R;
import com.mivevex.android.widget.FullscreenDialog;

public class PleaseWaitDialog extends FullscreenDialog {
    private Activity mActivity;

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

    /**
     * When an activity is set, back goes to the activity instead of the dialog's own handling, so
     * the dialog stays open unless the activity closes it.
     */
    @Override
    public void onBackPressed() {
        if (mActivity != null) {
            mActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean shouldDismissOnFling() {
        return false;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
