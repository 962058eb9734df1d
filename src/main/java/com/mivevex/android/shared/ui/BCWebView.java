/*
 * WebView that, when constructed, enables JavaScript and DOM storage and sets cookies for the web
 * app's base URL from the current API session. In the staging environment it also sets a fixed
 * user agent and stores HTTP auth credentials; in any other environment it wipes stored
 * credentials.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.mivevex.shared.network.API;

import util.StringUtils;

public class BCWebView extends WebView {

    public BCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySettings();
    }

    public final void applySettings() {
        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();

        // Cookies. Yum!
        String token = API.getSessionToken();
        String webappUrl = API.getInstance().buildUrl("").toString();
        // The session cookie is set only when a token exists, and the token is passed through
        // API.encodeCookieValue first.
        if (!StringUtils.isEmpty(token)) {
            cookieManager.setCookie(webappUrl, "bc_webapp3=" + API.encodeCookieValue(token));
        }

        if (API.getClientId() != null) {
            cookieManager.setCookie(webappUrl, "client_id=" + API.getClientId());

        }

        // Manage http auth for staging environment
        WebViewDatabase database = WebViewDatabase.getInstance(getContext());
        if (API.getEnvironment() == API.Environment.STAGING) {
            getSettings().setUserAgentString("http.client");

            API api = API.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Storing HTTP auth credentials through WebViewDatabase needs API level 26, so
                // older devices only get a toast and no credentials.
                database.setHttpAuthUsernamePassword("staging.example", "", api.getStagingUser(), api.getStagingPassword());
            } else {
                Toast.makeText(getContext(), "Please use Android 8.0 or higher to test this in staging.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Clear any stored http auth when not on staging
            if (database.hasHttpAuthUsernamePassword()) {
                database.clearHttpAuthUsernamePassword();
            }
        }

    }
}
