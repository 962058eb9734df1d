package com.mivevex.android.support.widget;

import android.content.Context;
import android.view.View;

public class ForgotPasswordClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		launch(v.getContext());
	}

	/**
	 * Creating the manager is the whole action; the instance is not kept here.
	 */
	public static void launch(Context c) {
		new ForgotPasswordDialogManager(c);
	}
}
