/*
 * Full-screen wait dialog that cannot be flung away and hands back presses to an attached
 * activity. The activity is held weakly so the dialog does not keep it alive after it finishes.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;

import com.mivevex.android.R;

import java.lang.ref.WeakReference;

import app.ui.base.FullscreenDialog;

public class PleaseWaitDialog extends FullscreenDialog {

    public WeakReference<Activity> activityRef;

    public PleaseWaitDialog(Context context) {
        super(context, R.style.PleaseWaitDialog);
    }

    @Override
    public int getLayoutId() {
        return R.layout.purchase_flow_please_wait_dialog;
    }

    @Override
    public void onContentReady() {
    }

    @Override
    public boolean canDismissOnFling() {
        // "Please wait" dialog can't be dismissed.
        return false;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onBackPressed() {
        // activityRef is assigned only in setActivity, so that must run before the back button can
        // reach here.
        Activity activity = activityRef.get();
        if (activity != null) {
            // Route the back button to the current activity instead.
            activity.onBackPressed();
        } else {
            // Once the activity has been collected, the default dialog back handling applies.
            super.onBackPressed();
        }
    }
}
