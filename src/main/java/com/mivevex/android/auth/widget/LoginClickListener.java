/*
 * Click listener that opens the authentication screen in login mode, or only shows a no-network
 * toast when offline. Before the activity starts, the referrer chosen at construction, NONE by
 * default, is stored on the signup controller.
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

public class LoginClickListener implements View.OnClickListener {
    public LoginClickListener() {
        mReferrer = AuthReferrer.NONE;
    }

    public LoginClickListener(final AuthReferrer referrer) {
        mReferrer = referrer;
    }

    @Override
    public void onClick(View v) {
        launch(v.getContext(), mReferrer);
    }

    /**
     * Package-private, so other code in this package can start login without a click. The referrer
     * is recorded only when the device is connected.
     */
    static void launch(Context c, AuthReferrer referrer) {
        // Without a network connection, only show a toast instead of opening the login screen
        if (!Controllers.network().isConnected()) {
            Toast.makeText(c, R.string.login_toast_no_network, Toast.LENGTH_SHORT).show();
        } else {
            Controllers.signup().setSignupReferrer(referrer);

            final Intent intent = new Intent(c, AuthActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("is_for_signup", false);
            intent.putExtra("go_to_collection", true);
            // Only the feed action bar referrer adds came_from_feed; other referrers leave that
            // extra absent.
            if (referrer == AuthReferrer.FEED_ACTIONBAR_BUTTON) {
                intent.putExtra("came_from_feed", true);
            }
            c.startActivity(intent);
        }
    }

    private final AuthReferrer mReferrer;
}
