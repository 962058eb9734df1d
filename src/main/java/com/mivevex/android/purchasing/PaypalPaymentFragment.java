/*
 * Runs a PayPal checkout inside a WebView and turns the pages it reaches into callbacks or an
 * in-app error panel. onCreate reads the StartPaypalResponse from the arguments. onCreateView then
 * finds the views and calls configureWebView, which sets cookies and loads the start url, so the
 * response must be present before the view is built. PaypalWebViewClient watches each navigation:
 * a checkout_booboo path shows the error panel with an optional retry url, a download path sends
 * the cart id and sig to the listener, and a bare server root simulates a back press. The listener
 * is held weakly and is reached only through the notify methods.
 */
package com.mivevex.android.purchasing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.widget.PaypalErrorMessage;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.network.API;

import api.Controllers;
import app.ui.common.BaseFragment;
import app.stats.StatsController;
import app.checkout.Refreshable;
import util.StringUtils;

import java.lang.ref.WeakReference;

public class PaypalPaymentFragment extends BaseFragment {
    /**
     * Argument key under which the caller stores the serialized StartPaypalResponse; onCreate
     * reads it back.
     */
    public static String PAYPAL_RESPONSE_ARG = "com.mivevex.paypal.args.startPaypalResponse";

    public View progressView;
    public View errorContainer;
    public TextView errorTitle;
    public PaypalErrorMessage errorMessage;
    public Button retryButton;
    public TextView retryMessage;
    public View retryContainer;
    public WebView webView;

    public StartPaypalResponse startPaypalResponse;

    /**
     * Set only in onAttach, and only when the host context implements PaypalFlowListener;
     * otherwise it stays null.
     */
    public WeakReference<PaypalFlowListener> listenerRef;

    public interface PaypalFlowListener extends Refreshable
    {
        void onPaymentPageReady();

        void onPaymentDetail(PayPalPaymentDetail paypalDetail);

        void onPaymentError();
    }

    public class PaypalWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.debug(url);
            // If this is a checkout_booboo Url, then it's one we want to sort out. If not it's something else we'll let the browser handle
            Uri uri = Uri.parse(url);
            if (uri.getPath() == null) return false;
            if (uri.getPath().contains("checkout_booboo")) {
                String msg = uri.getQueryParameter("msg");
                String paymentId = uri.getQueryParameter("payment_id");
                String errString = uri.getQueryParameter("err");
                String sig = uri.getQueryParameter("sig");
                String cartId = uri.getQueryParameter("cart_id");
                String phase = uri.getQueryParameter("phase");
                String returnUrl = uri.getQueryParameter("return_url");
                if (returnUrl == null) {
                    // An empty string keeps return_url present in the retry url even when the
                    // booboo url lacks it.
                    returnUrl = "";
                }
                // err stays 0 when the parameter is absent, so no retry url is built.
                int err = 0;
                if (errString != null) {
                    err = Integer.parseInt(errString, 10);
                }
                Uri retryUri = null;
                // A positive err is recoverable, so build a url to continue the checkout for a retry.
                if (err > 0) {
                    Uri.Builder builder = new Uri.Builder();
                    // Scheme and authority are copied from the booboo url so the retry stays on
                    // the same host.
                    builder.scheme(uri.getScheme())
                            .authority(uri.getAuthority())
                            .appendPath("cart")
                            .appendPath("checkout_continue")
                            .appendQueryParameter("cart_id", cartId)
                            .appendQueryParameter("payment_id", paymentId)
                            .appendQueryParameter("sig", sig)
                            .appendQueryParameter("return_url", returnUrl);
                    retryUri = builder.build();
                }
                showPaypalError(msg, paymentId, err, phase, cartId, sig, retryUri);
                return true;
            } else if (uri.getPath().contains("download")) {
                // Looks like we successfully took payment.
                webView.setVisibility(View.GONE);
                errorContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);

                String cartIdStr = uri.getQueryParameter("cart_id");
                String sig = uri.getQueryParameter("sig");

                // cartId is passed to PayPalPaymentDetail as null when the url has no cart_id.
                Long cartId = null;
                if (cartIdStr != null) {
                    cartId = Long.parseLong(cartIdStr);
                }

                PayPalPaymentDetail paypalDetail = new PayPalPaymentDetail(cartId, sig);

                notifyPaymentDetail(paypalDetail);

                return true;
            } else if (uri.getAuthority() != null && uri.getAuthority().equalsIgnoreCase(API.getServer().getHost())
                    && uri.getPathSegments().isEmpty()) {
                // The user canceled the paypal flow and was redirected to the site root.
                // Simulate the back button press instead.
                LOG.debug("User canceled the paypal flow and got redirected back to bandcamp. Hijacking and simulating back button press.");
                getBaseActivityOrNull().onBackPressed();
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LOG.debug(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LOG.debug(url);
            //  Hide the spinner once a checkout page, or the first paypal or booboo page, has loaded.
            if (url.contains("/cart/checkout") || ((url.contains("paypal.com") || url.contains("booboo")) && progressView.getVisibility() == View.VISIBLE)) {
                LOG.debug("Finished loading first paypal page or interim checkout/booboo, hiding progress spinner.");
                progressView.setVisibility(View.GONE);
                notifyPageReady();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            LOG.debug("Paypal client received an error: " + code + " for resource " + request.getUrl());
            String host = request.getUrl().getHost();
            String bcHost = API.getServer().getHost();
            if (host.equals("t.paypal.com") || !host.contains("paypal.com") || !host.equals(bcHost)) {
                super.onReceivedError(view, request, error);
                return;
            }
            // Host lookup and timeout errors are reported only when the failing request is the
            // page the view is showing, so failed subresources are ignored. Connect and IO errors
            // are reported for any request. Every branch still passes the error on to the default
            // handler.
            switch (code) {
                case ERROR_HOST_LOOKUP:
                case ERROR_TIMEOUT:
                    // Only report these failures for the main page
                    if( request.getUrl().toString().equals(view.getUrl())) notifyPaymentError();
                    super.onReceivedError(view, request, error);
                    break;
                case ERROR_CONNECT:
                case ERROR_IO:
                    notifyPaymentError();
                    super.onReceivedError(view, request, error);
                    break;
                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }



        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only in the STAGING environment.
            if( API.getEnvironment() == API.Environment2.STAGING ) {
                // glom in the http auth credentials for staging
                handler.proceed(API.getHttpAuthUser(), API.getHttpAuthPassword());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            int status = errorResponse.getStatusCode();
            // Only a 500 from the app's own server is handled. All other statuses and hosts go to
            // the default handler.
            if (!request.getUrl().getHost().equals(API.getServer().getHost()) || status != 500) {
                super.onReceivedHttpError(view, request, errorResponse);
                return;
            }
            String paymentId = request.getUrl().getQueryParameter("payment_id");
            String cartId = request.getUrl().getQueryParameter("cart_id");
            // The server error code is shown with no message, phase, sig or retry url, so no retry
            // button can appear.
            showPaypalError(null, paymentId, PaypalErrorMessage.serverErrorCode, null, cartId, null, null);
        }
    }

    private void notifyPageReady() {
        // Each notify method drops the call when the fragment has no activity or the weakly held
        // listener has been collected.
        PaypalFlowListener listener = listenerRef.get();
        if (getActivity() == null || listener == null) return;
        listener.onPaymentPageReady();
    }

    public final void notifyPaymentDetail(PayPalPaymentDetail paypalResponse) {
        PaypalFlowListener listener = listenerRef.get();
        if (getActivity() == null || listener == null) return;
        listener.onPaymentDetail(paypalResponse);
    }

    private void notifyPaymentError() {
        PaypalFlowListener listener = listenerRef.get();
        if (getActivity() == null || listener == null) return;
        listener.onPaymentError();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host is not a PaypalFlowListener, listenerRef is never assigned.
        if (context instanceof PaypalFlowListener) {
            listenerRef = new WeakReference<>((PaypalFlowListener)context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // configureWebView dereferences startPaypalResponse, so the arguments must carry it
            // under PAYPAL_RESPONSE_ARG.
            startPaypalResponse = (StartPaypalResponse) args.getSerializable(PAYPAL_RESPONSE_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Controllers.getViewUtils().setupActionBar(getBaseActivityOrNull(),
                R.layout.action_bar_text,
                getString(R.string.purchase_flow_title_checkout));
        View v = inflater.inflate(R.layout.purchase_flow_fragment_paypal, container, false);

        webView = v.findViewById(R.id.paypal_webview);
        errorContainer = v.findViewById(R.id.error_container);
        errorMessage = v.findViewById(R.id.error_message);
        errorTitle = v.findViewById(R.id.error_title);
        retryContainer = v.findViewById(R.id.retry_container);
        retryButton = v.findViewById(R.id.retry_button);
        retryMessage = v.findViewById(R.id.retry_message);
        progressView = v.findViewById(R.id.progress);

        // The view starts with the spinner up and the error panel hidden. onPageFinished lowers
        // the spinner once a qualifying page loads.
        errorContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        configureWebView();
        return v;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the checkout and PayPal pages.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PaypalWebViewClient());
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        Uri u = Uri.parse(startPaypalResponse.getUrl());
        String cookieStr = "client_id="+startPaypalResponse.getClientId();
        // The cookie is set on a url built from the start url's authority with a leading dot and a
        // trailing slash, for example ".host/".
        manager.setCookie("."+u.getAuthority()+"/", cookieStr);
        // We'll also set up a cookie for the webapp3 login when there is a session
        String sessionId = API.getSessionId();
        // The login cookie is added only when a non-empty session id exists.
        if( ! StringUtils.isEmpty(sessionId)) {
            String loginStr = "bc_webapp3=" + API.encodeSessionCookie(sessionId);
            manager.setCookie("." + u.getAuthority() + "/", loginStr);
        }

        // The page is loaded last, after the client and cookies are in place, so the first request
        // carries the cookies and passes through PaypalWebViewClient.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(startPaypalResponse.getUrl());
    }

    /**
     * Used by the retry button: hides the error panel and loads the continue url in the same
     * WebView.
     */
    public final void showPaymentUrl(Uri uri) {
        errorContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(uri.toString());
    }

    /**
     * Phase "0" or "1" picks a specific title; any other value, or null, gets the generic one.
     * errorMessage.showError fills in the body and returns a Pair whose first and second values
     * are read as the can-retry and can-email flags.
     */
    public final void showPaypalError(String msgString, String paymentId, int err, String phase,
                                 final String cartId, final String sig, final Uri returnUri) {
        webView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        // setup the error message, stock message unless we have something more specific
        if (phase != null && phase.equals("0")) {
            errorTitle.setText(R.string.purchase_flow_paypal_error_title_phase0);
        } else if( phase != null && phase.equals("1")) {
            errorTitle.setText(R.string.purchase_flow_paypal_error_title_phase1);
        } else {
            errorTitle.setText(R.string.purchase_flow_paypal_error_title);
        }

        Pair retryAndEmail =  errorMessage.showError(msgString, err, phase, paymentId);
        boolean canRetry = (Boolean) retryAndEmail.first;
        boolean canEmail = (Boolean) retryAndEmail.second;

        // The retry area is shown when either flag is set, and hidden when both are false.
        if (canRetry || canEmail) {
            retryContainer.setVisibility(View.VISIBLE);
            // The retry button needs both the flag and a url. The url is null when err was 0 or
            // below, or when the error came from an HTTP 500.
            if (canRetry && returnUri != null) {
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentUrl(returnUri);
                    }
                });
            } else {
                retryButton.setVisibility(View.GONE);
            }
            if( canEmail ) {
                retryMessage.setVisibility(View.VISIBLE);
            } else {
                retryMessage.setVisibility(View.GONE);
            }
        } else {
            retryContainer.setVisibility(View.GONE);
        }
        // Record a stat that a paypal error happened
        StatsController.getInstance().recordEvent("checkout_booboo");
    }
}
