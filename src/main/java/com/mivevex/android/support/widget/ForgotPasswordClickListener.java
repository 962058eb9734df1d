/*
 * Opens the forgot-password dialog, either from a click using the clicked view's context or
 * directly through the static launch method. Each launch builds a fresh AuthPresenterImpl from the
 * platform network, a new LoginController and controllers fetched from Controllers.
 */
package com.mivevex.android.support.widget;

import android.content.Context;
import android.view.View;

import api.Controllers;
import app.auth.AuthPresenterImpl;
import app.dialogs.ForgotPasswordDialog;
import app.auth.LoginController;
import com.mivevex.shared.platform.Platform;

public class ForgotPasswordClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		launch(v.getContext());
	}

	public static void launch(Context c) {
		new ForgotPasswordDialog(c, new AuthPresenterImpl(Platform.getNetwork(), new LoginController(),
				Controllers.getSignupController(), Controllers.getBootstrapController(), Controllers.getBioController()), null);
	}
}
