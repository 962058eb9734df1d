/*
 * On click, opens the legal web view with the terms-of-service title and the URL supplied by the
 * support controller.
 */
package ui.auth;

import android.content.Context;
import android.view.View;

import api.Controllers;

import com.mivevex.android.R;
import com.mivevex.android.support.LegalWebviewActivity2;

public class TermsClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        int titleResId = R.string.terms_of_service_activity_title;
        // The URL is looked up on each click rather than when the listener is created.
        String url = Controllers.getSupportController().getTermsOfServiceUrl();
        LegalWebviewActivity2.start(context, titleResId, url);
    }
}
