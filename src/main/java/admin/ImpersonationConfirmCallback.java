package admin;

import api.Controllers;

import auth.FanRequestSigner;

import com.mivevex.android.R;
import com.mivevex.android.util.ViewUtils;

/**
 * Confirmation callback for the impersonation action. If the user denies the action the previous radio selection is
 * restored, or else we apply the impersonation and update the impersonation radio, and in the case of a logged in session,
 * we clear the login session
 *
 */
class ImpersonationConfirmCallback implements ViewUtils.ConfirmListener {

    ImpersonationInputCallback inputCallback;
    String input;

    ImpersonationConfirmCallback(ImpersonationInputCallback inputCallback, String input) {
        this.inputCallback = inputCallback;
        this.input = input;
    }

    /**
     * Stores the value, then moves the radio to the matching preset or to custom, and drops any
     * login session.
     */
    public void onPositive() {
        FanRequestSigner.getInstance().setImpersonation(input).apply();
        inputCallback.adminFragment.selectImpersonationRadio(R.id.admin_value_impersonation_radio, input);
        if (Controllers.getTalreviaFragmentHost().isLoggedIn()) {
            Controllers.getTalreviaFragmentHost().clearSession();
        }
    }

    /**
     * Declining restores the radio selection from before the custom prompt.
     */
    public void onNegative() {
        inputCallback.adminFragment.checkRadio(inputCallback.groupId, inputCallback.checkId, true);
    }
}
