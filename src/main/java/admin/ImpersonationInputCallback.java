package admin;

import api.Controllers;

import com.mivevex.android.R;
import com.mivevex.android.util.ViewUtils;

/**
 * InputCallback for when a user enters a custom impersonation target. This callback pops up a confirm dialog
 * after the user has entered their value, or restores the previous radio selection when the input is empty or cancelled.
 *
 */
class ImpersonationInputCallback implements ViewUtils.InputListener {
    public final AdminFragment adminFragment;

    public final int groupId;
    public final int checkId;

    public ImpersonationInputCallback(AdminFragment adminFragment, int groupId, int checkId) {
        this.adminFragment = adminFragment;
        this.groupId = groupId;
        this.checkId = checkId;
    }

    /**
     * Blank or whitespace-only input is treated like a cancel. The prior radio is restored and
     * nothing is stored.
     */
    public void onSubmit(String toast) {
        if ((toast == null) || toast.trim().isEmpty()) {
            adminFragment.checkRadio(groupId, checkId, true);
            return;
        }
        // Only non-blank input reaches the confirm dialog.
        Controllers.getViewUtils().showConfirmDialogRes(adminFragment.getActivity(),
                R.string.admin_prompt_confirm_impersonation, new ImpersonationConfirmCallback(this, toast));
    }

    /**
     * checkId is the radio that was checked before the custom option was picked.
     */
    public void onCancel() {
        adminFragment.checkRadio(groupId, checkId, true);
    }
}
