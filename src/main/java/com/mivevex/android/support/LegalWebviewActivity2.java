/*
 * Shows a legal page in a web view, switching between a progress view, the loaded page and an
 * offline message. start packs a title resource and URL into the intent, which onCreate reads
 * before it wires the views and a WebViewClient and begins loading. The inner client shares the
 * activity's online, loading and errorOccurred flags. A main-frame error sets errorOccurred and
 * shows the offline view, and onPageFinished reveals the page only when no error was flagged. The
 * reload prompt restarts loading through startLoading, which resets those flags first.
 */
package com.mivevex.android.support;

import api.Controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.BCWebView;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;

public class LegalWebviewActivity2 extends TrackingActivity {
   public View progressView;
   public View offlineView;

   public BCWebView webView;

   public WebViewClient webViewClient;

   public String url;

   /**
    * Read from the network state in onCreate and at each page start, and onLoadResource uses it to
    * choose between the page and the offline view.
    */
   public boolean online = true;
   /**
    * Set only by startLoading; it blocks repeat reloads and decides whether showOfflineMessage
    * also shows a snackbar, and showOfflineMessage clears it.
    */
   public boolean loading = false;
   /**
    * Reset by startLoading; once a main-frame error sets it, onPageFinished leaves the page
    * hidden.
    */
   public boolean errorOccurred = false;

   public static void start(Context context, int titleId, String url) {
      Intent intent = new Intent(context, LegalWebviewActivity2.class);
      intent.setAction(Intent.ACTION_VIEW);

      intent.putExtra("com.mivevex.android.support.title", titleId);
      intent.putExtra("com.mivevex.android.support.url", url);

      context.startActivity(intent);
   }

   private void startLoading() {
      // A tap on the reload prompt while a reload is already running does nothing.
      if (!loading) {
         loading = true;
         online = true;
         errorOccurred = false;
         showWebPage();
      }
   }

   public void showWebPage() {
      offlineView.setVisibility(View.GONE);
      // The web view stays hidden behind the progress view until onPageFinished or onLoadResource
      // makes it visible.
      webView.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);
      webView.loadUrl(url);
   }

   public void showOfflineMessage() {
      // The client sets errorOccurred before calling this, so the page-finished callback for this
      // blank load does not reveal the web view.
      webView.loadUrl("about:blank");
      online = false;
      webView.setVisibility(View.GONE);
      progressView.setVisibility(View.GONE);
      offlineView.setVisibility(View.VISIBLE);
      // The snackbar appears only when the failure follows a reload started from the prompt.
      if (loading) {
         Controllers.getViewUtils().showOfflineSnackbar(this);
      }
      loading = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.legal_webview_activity2);

      // Expects the extras that start puts in the intent; getExtras returns null when the intent
      // has none.
      Bundle args = getIntent().getExtras();
      int titleId = args.getInt("com.mivevex.android.support.title");
      url = args.getString("com.mivevex.android.support.url");

      webView = (BCWebView)findViewById(R.id.legal_webview);
      progressView = findViewById(R.id.progress);

      offlineView = findViewById(R.id.offline_message_container);
      TextView offlineReloadPrompt = (TextView)findViewById(R.id.offline_message_reload_prompt);
      offlineReloadPrompt.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            LegalWebviewActivity2.this.startLoading();
            OfflineMessageView.showOfflineDialog();
         }
      });

      setTitle(titleId);
      setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
      // showWebPage below hides the offline view again and starts the load whatever this reports;
      // the client then refreshes online on each page start.
      online = Platform.getNetwork().isConnected();
      offlineView.setVisibility(online ? View.GONE : View.VISIBLE);

      Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_text, titleId);

      webViewClient = new LegalWebViewClient(progressView);
      webView.setWebViewClient(webViewClient);

      showWebPage();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Detaching the client keeps later web view callbacks away from this activity's views after
      // it is destroyed.
      webView.setWebViewClient(null);
      webViewClient = null;
   }

   public class LegalWebViewClient extends WebViewClient {
      public final View progressView;

      public LegalWebViewClient(View progressView) {
         this.progressView = progressView;
      }

      // mailto links go to a mail app, everything else loads in place
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         Uri uri = request.getUrl();
         // Both branches return true, so the web view never navigates by itself: mailto links go
         // out as an ACTION_SENDTO intent and other links are loaded explicitly.
         if (uri.toString().startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(intent);
         } else {
            view.loadUrl(uri.toString());
         }
         return true;
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
         // Credentials are supplied only in the staging environment; in other environments the
         // handler is left untouched.
         if (API.getEnvironment() == API.Environment.STAGING) {
            handler.proceed(API.getHttpAuthUsername(), API.getHttpAuthPassword());
         }
      }

      // if there's an http error, show offline screen
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
         // Only main-document errors count, and errorOccurred then stops onPageFinished from
         // revealing the page.
         if (!request.isForMainFrame()) {
            return;
         }
         errorOccurred = true;
         showOfflineMessage();
      }

      // if there's a transport error, show offline screen
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         if (!request.isForMainFrame()) {
            return;
         }
         errorOccurred = true;
         showOfflineMessage();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
         // Refreshes online at each page start so that onLoadResource reflects the current
         // connectivity.
         online = Platform.getNetwork().isConnected();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
         if (!errorOccurred) {
            webView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            offlineView.setVisibility(View.GONE);
         }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
         // Runs for each resource, so the visible view follows the online value last read in
         // onPageStarted or onCreate.
         offlineView.setVisibility(online ? View.GONE : View.VISIBLE);
         webView.setVisibility(online ? View.VISIBLE : View.GONE);
      }
   }
}
