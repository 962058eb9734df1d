/*
 * Shows a legal page in a WebView below a toolbar, with a progress bar that follows page loading.
 * The static start method puts a title string resource id and a URL into the intent, and onCreate
 * reads both back. Before loading the URL, onCreate sets or clears a cookie on the configured base
 * URL according to the API environment. onDestroy detaches the web client and releases the view
 * bindings.
 */
package com.mivevex.android.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.appcompat.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.StringUtils;

import components.AppComponent;

public class LegalWebviewActivity extends BaseActivity {

    /**
     * These views are filled by ButterKnife.bind in onCreate and are usable only until unbind runs
     * in onDestroy.
     */
    @BindView(R.id.toolbar)                         Toolbar mToolbar;
    @BindView(R.id.legal_title)                     TextView mTitle;
    @BindView(R.id.webview)                         WebView mWebView;
    @BindView(R.id.progress)                        ContentLoadingProgressBar mProgress;

    private Unbinder mUnbinder;
    private WebViewClient mWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_webview_activity);
        // Binding has to follow setContentView, because the annotated views are looked up in the
        // layout it inflates.
        mUnbinder = ButterKnife.bind(this);

        final Intent intent = getIntent();
        // The title extra holds a string resource id, not text; when it is missing, the
        // terms-of-service title is used here and for the heading below.
        setTitle(intent.getIntExtra(Intent.EXTRA_TITLE, R.string.terms_of_service_activity_title));
        setSupportActionBar(mToolbar);
        // With the toolbar title cleared, the separate mTitle text view is the only place the
        // heading shows.
        mToolbar.setTitle(null);

        mTitle.setText(intent.getIntExtra(Intent.EXTRA_TITLE, R.string.terms_of_service_activity_title));

        // set or clear the bc_webapp cookie depending on the API environment
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie value stays null for any environment other than production or staging, and
        // the else branch below then sets null on the base URL.
        String dev_cookie = null;
        if (API.getEnvironment() == API.ApiEnvironment.PROD) {
            dev_cookie = "bc_webapp="+API.getProdWebapp();
        }
        else if (API.getEnvironment() == API.ApiEnvironment.STAGING) {
            dev_cookie = "bc_webapp="+API.getStagingWebapp();
        }
        if (!StringUtils.isEmpty((CharSequence) dev_cookie)) {
            cookieManager.setCookie(AppComponent.getConfig().getBaseUrl(), dev_cookie);
        }
        else {
            cookieManager.setCookie(AppComponent.getConfig().getBaseUrl(), null);
        }

        // The cookie is set before loadUrl, so it is in place by the time the page is requested.
        mWebViewClient = new ProgressWebViewClient(mProgress);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl(intent.getStringExtra("url"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the client first means page callbacks cannot reach the progress bar after the
        // views are unbound.
        mWebView.setWebViewClient(null);
        mWebViewClient = null;
        mUnbinder.unbind();
    }

    /**
     * The title goes in as an int extra under EXTRA_TITLE and the URL under "url", the same keys
     * that onCreate reads.
     */
    public static void start(Context context, int titleResource, String url) {
        Intent intent = new Intent(context, LegalWebviewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TITLE, titleResource);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    // webview client that shows and hides a given progress bar with the webview's state
    private static class ProgressWebViewClient extends WebViewClient {

        /**
         * The nested class is static, so the client keeps a reference to the progress bar but not
         * to the activity.
         */
        final private ContentLoadingProgressBar mProgressBar;

        ProgressWebViewClient(ContentLoadingProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // ContentLoadingProgressBar show and hide add a short delay and a minimum display
            // time, so fast page loads do not cause flicker.
            mProgressBar.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.hide();
        }
    }

}
