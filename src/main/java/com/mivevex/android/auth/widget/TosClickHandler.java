/*
 * On click, opens the terms-of-service page in a legal webview screen, reading its URL from the
 * support controller each time.
 */
package com.mivevex.android.auth.widget;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.support.LegalWebviewActivity2;

import api.Controllers;

public class TosClickHandler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        LegalWebviewActivity2.start(
                v.getContext(),
                R.string.terms_of_service_activity_title,
                Controllers.getSupportController().getTermsOfServiceUrl());
    }
}
