/*
 * Opens the auth screen in login mode with a referrer, either as a click listener or through the
 * static launchLogin. The referrer defaults to NONE and is recorded on the signup controller just
 * before launch.
 */
package ui.auth;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import api.Controllers;

import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.shared.platform.Platform;

public class LoginClickListener implements View.OnClickListener {
    public final AuthReferrer referrer;

    public LoginClickListener() {
        referrer = AuthReferrer.NONE;
    }

    public LoginClickListener(AuthReferrer referrer) {
        this.referrer = referrer;
    }

    /**
     * When offline, it shows the offline snackbar and returns before touching the referrer or
     * starting anything.
     */
    public static void launchLogin(Context context, AuthReferrer referrer) {
        if (!Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineSnackbar(context);
            return;
        }

        Controllers.getSignupController().setSignupReferrer(referrer);
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        intent.putExtra("go_to_collection", true);
        // Only the feed action bar referrer adds the came-from-feed extra. Every login launch asks
        // to go to the collection.
        if (referrer == AuthReferrer.FEED_ACTIONBAR_BUTTON) {
            intent.putExtra("came_from_feed", true);
        }

        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        launchLogin(view.getContext(), referrer);
    }
}
