/*
 * Click listener that opens the authentication screen in signup mode, or only shows a no-network
 * toast when offline. It first records the construction-time referrer, NONE by default, on the
 * signup controller.
 */
package com.mivevex.android.auth.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.generated.Controllers;

public class SignupClickListener implements View.OnClickListener {
    public SignupClickListener() {
        mReferrer = AuthReferrer.NONE;
    }

    public SignupClickListener(AuthReferrer referrer) {
        mReferrer = referrer;
    }

    @Override
    public void onClick(View v) {
        launch(v.getContext(), mReferrer);
    }

    /**
     * Unlike the login launcher, this sets only is_for_signup to true and adds no navigation
     * extras, whatever the referrer.
     */
    static void launch(Context c, AuthReferrer referrer) {
        // Without a network connection, only show a toast instead of opening the sign up screen
        if (!Controllers.network().isConnected()) {
            Toast.makeText(c, R.string.login_toast_no_network, Toast.LENGTH_SHORT).show();
        } else {
            Controllers.signup().setSignupReferrer(referrer);

            final Intent intent = new Intent(c, AuthActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("is_for_signup", true);
            c.startActivity(intent);
        }
    }

    /**
     * Fixed per listener, so every click reuses the same referrer.
     */
    private final AuthReferrer mReferrer;
}
