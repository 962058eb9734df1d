/*
 * Opens the auth screen in signup mode, from a click or from the static launchSignup. Instances
 * always use the NONE referrer, since the only constructor sets it and the field is final.
 */
package ui.auth;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import api.Controllers;

import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.shared.platform.Platform;

public class SignupClickListener implements View.OnClickListener {
    public final AuthReferrer referrer;

    public SignupClickListener() {
        referrer = AuthReferrer.NONE;
    }

    public static void launchSignup(Context context, AuthReferrer referrer) {
        // When offline, it shows the offline snackbar and returns before the referrer is stored or
        // the screen is started.
        if (!Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineSnackbar(context);
            return;
        }

        Controllers.getSignupController().setSignupReferrer(referrer);
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        launchSignup(view.getContext(), referrer);
    }
}
