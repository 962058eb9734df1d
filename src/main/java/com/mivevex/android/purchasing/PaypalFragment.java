/*
 * Runs a web-based PayPal checkout for one sale item inside a WebView and turns the pages it
 * reaches into in-app results. Checkout starts only after the fragment is attached, its view
 * exists, and both the purchasable and the sale item are set. Each of these four entry points
 * calls startIfReady, so the order they arrive in does not matter. startIfReady asks the
 * purchasing controller for a checkout URL and client id, seeds cookies for that URL's host and
 * loads it. The WebViewClient watches navigation: error-path URLs show an error screen with
 * optional retry, download-path URLs fetch the receipt and report the step finished, and a
 * redirect to the bare server host acts as a back press.
 */
package com.mivevex.android.purchasing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.Receipt;
import com.mivevex.android.purchasing.model.SaleItem;
import com.mivevex.android.purchasing.widget.PaypalErrorMessage;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Special paypal checkout flow
 */
public class PaypalFragment extends BCFragment implements PurchaseFlowStep {
    private PlayerApplication mApp;

    private static final BCLog log = BCLog.UI_LOG;

    private WebView mWebView;
    private View mProgressView;
    private View mRootView;
    private View mErrorContainer;
    private PaypalErrorMessage mErrorMessage;
    private TextView mErrorTitle;
    private View mRetryContainer;
    private Button mRetryButton;
    private TextView mRetryMessage;
    /**
     * The purchasable and the sale item must both be non-null before startIfReady does anything;
     * the purchasable's metadata is also read when the purchase is logged.
     */
    private Purchasable mPurchasable;
    private SaleItem mSaleItem;
    /**
     * Stays null until the receipt request in the download branch succeeds.
     */
    private Receipt mReceipt;
    /**
     * Set to true in onAttach and never reset here.
     */
    private boolean mAttached = false;

    /**
     * The flow host, told when the purchase completes; mLoadingListener is told separately about
     * page loading and checkout-start failure.
     */
    private PurchaseFlowStep.Listener mListener;
    private LoadingListener mLoadingListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.purchase_flow_fragment_paypal, container, false);
        mWebView = (WebView) mRootView.findViewById(R.id.paypal_webview);
        mErrorContainer = mRootView.findViewById(R.id.error_container);
        mErrorMessage = (PaypalErrorMessage)mRootView.findViewById(R.id.error_message);
        mErrorTitle = (TextView)mRootView.findViewById(R.id.error_title);
        mRetryContainer = mRootView.findViewById(R.id.retry_container);
        mRetryButton = (Button)mRootView.findViewById(R.id.retry_button);
        mRetryMessage = (TextView)mRootView.findViewById(R.id.retry_message);
        mProgressView = mRootView.findViewById(R.id.progress);

        // The setters may have run before the view existed, so this retries the start once the
        // views are bound.
        startIfReady();

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the application object is a PlayerApplication; any other type makes this cast
        // throw.
        mApp = (PlayerApplication)activity.getApplicationContext();

        if (activity instanceof BCActivity) {
            Controllers.views().setupActionBar((BCActivity)activity, R.layout.action_bar_text, getTitle());
        }

        // The flag must be set before startIfReady, whose guard would otherwise return early.
        mAttached = true;
        startIfReady();
    }

    @SuppressWarnings("deprecation")
    private void startIfReady(){
        if (!mAttached || (mPurchasable == null) || (mSaleItem == null) || (mRootView == null)) {
            return;
        }
        
        // Hides any earlier error screen and shows the spinner, which onPageFinished hides later.
        mErrorContainer.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are switched on so the checkout pages can run in the WebView.
        webSettings.setJavaScriptEnabled(true);

        PaypalWebviewClient w = new PaypalWebviewClient();
        mWebView.setWebViewClient(w);

        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);

        BCLog.UI_LOG.debug("Asking for paypal checkout url.");
        // Resolves with a pair of checkout URL (first) and client id (second). Both listeners run
        // on the main thread, so they can touch views directly.
        Controllers.purchasing()
            .checkoutStart(mSaleItem)
            .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<String, String>>() {
                @Override
                public void onSuccessOnMainThread(Pair<String, String> urlAndClientId) {
                    BCLog.UI_LOG.debug("Received paypal checkout url.");
                    mWebView.setVisibility(View.VISIBLE);
                    Uri destination = Uri.parse(urlAndClientId.first);
                    // The cookie is scoped to a dot-prefixed host, e.g. authority
                    // "shop.example.com" gives ".shop.example.com/", and it is set before the load
                    // so the first request carries it.
                    cookies.setCookie("." + destination.getAuthority() + "/", "client_id=" + urlAndClientId.second);

                    // The extra cookie is added only on PROD or STAGING and only when that
                    // server's configured value is non-empty; other server types get just
                    // client_id.
                    if (API.getServerType() == API.ServerType.PROD && !TextUtils.isEmpty(API.getProdWebappCookie())) {
                        cookies.setCookie("." + destination.getAuthority() + "/", "bc_webapp=" + API.getProdWebappCookie());
                    }
                    else if (API.getServerType() == API.ServerType.STAGING && !TextUtils.isEmpty(API.getStagingWebappCookie())) {
                        cookies.setCookie("." + destination.getAuthority() + "/", "bc_webapp=" + API.getStagingWebappCookie());
                    }

                    mWebView.loadUrl(urlAndClientId.first);

                }})
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable err) {
                    // If the fragment is no longer attached, both the toast and the error callback
                    // are skipped.
                    if (getActivity() != null) {
                        // The exception message is compared ignoring case to choose the more
                        // specific toast text.
                        if ("Unit price too high".equalsIgnoreCase(err.getMessage())) {
                            Toast.makeText(getActivity(), R.string.purchase_flow_checkout_start_api_error_unit_price_too_high, Toast.LENGTH_LONG).show();    
                        }
                        else {
                            Toast.makeText(getActivity(), R.string.purchase_flow_checkout_start_api_error, Toast.LENGTH_LONG).show();
                        }
                        triggerOnError(message, err);
                    }
                }
            });
    }

    /**
     * Reloads the given URI in place. The spinner is not shown again, so onPageFinished will not
     * call triggerOnLoaded for this load.
     */
    private void retryPaypal(Uri u) {
        mErrorContainer.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(u.toString());
    }

    @Override
    public void setPurchasable(Purchasable purchasable, Purchasable grandparentIgnored) {
        mPurchasable = purchasable;
        startIfReady();
    }

    @Override
    public Purchasable getPurchasable() {
        return mPurchasable;
    }

    @Override
    public SaleItem getSaleItem() {
        return mSaleItem;
    }

    @Override
    public void setSaleItem(SaleItem saleItem) {
        mSaleItem = saleItem;
        startIfReady();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.purchase_flow_title_checkout);
    }

    @Override
    public void setListener(PurchaseFlowStep.Listener l) {
        mListener = l;
    }


    /**
     * Swaps the WebView for the error panel. It chooses a title by phase ("0", "1", anything
     * else), logs a custom analytics event with null values written as the text "null", and lets
     * the error widget choose which retry controls to show.
     */
    private void showErrorScreen(String message, String paymentId, int errorCode, String phase, String cartId, String sig, final Uri paypalRetryUri) {
        mWebView.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);

        if ("0".equals(phase)) {
            mErrorTitle.setText(R.string.purchase_flow_paypal_error_title_phase0);

        }
        else if ("1".equals(phase)) {
            mErrorTitle.setText(R.string.purchase_flow_paypal_error_title_phase1);
        }
        else {
            mErrorTitle.setText(R.string.purchase_flow_paypal_error_title);
        }

        CustomEvent errorScreenEvent = new CustomEvent("Purchasing Error");
        errorScreenEvent.putCustomAttribute("message", message == null ? "null" : message);
        errorScreenEvent.putCustomAttribute("payment_id", paymentId == null ? "null" : paymentId);
        errorScreenEvent.putCustomAttribute("error_code", errorCode);
        errorScreenEvent.putCustomAttribute("phase", phase == null ? "null" : phase);
        errorScreenEvent.putCustomAttribute("cartId", cartId == null ? "null" : cartId);
        Answers.getInstance().logCustom(errorScreenEvent);

        // The widget returns (retry allowed, check account). When both are false the whole retry
        // area is hidden.
        Pair<Boolean, Boolean> result = mErrorMessage.updateErrorMessage(message, errorCode, phase, paymentId);
        boolean retry = result.first;
        boolean checkAccount = result.second;
        if (!retry && !checkAccount) {
            mRetryContainer.setVisibility(View.GONE);
        }
        else {
            mRetryContainer.setVisibility(View.VISIBLE);

            // The retry button needs both a true retry flag and a URI to reload; with no URI only
            // the account message can appear.
            if (retry && paypalRetryUri != null) {
                mRetryButton.setVisibility(View.VISIBLE);
                mRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryPaypal(paypalRetryUri);
                    }
                });
            }
            else {
                mRetryButton.setVisibility(View.GONE);
            }

            if (checkAccount) {
                mRetryMessage.setVisibility(View.VISIBLE);
            }
            else {
                mRetryMessage.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Null until the receipt request has succeeded.
     */
    public Receipt getReceipt() {
        return mReceipt;
    }

    /**
     * Both trigger helpers do nothing when no LoadingListener has been set.
     */
    private void triggerOnLoaded() {
        if (mLoadingListener != null) {
            mLoadingListener.onLoaded(this);
        }
    }

    private void triggerOnError(String message, Throwable e) {
        if (mLoadingListener != null) {
            mLoadingListener.onError(message, e);
        }
    }

    public void setOnLoadedListener(LoadingListener ll) {
        mLoadingListener = ll;
    }

    /**
     * Sees every page start, finish and navigation in the checkout WebView and turns special paths
     * into app actions.
     */
    private class PaypalWebviewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            log.debug(url);

            // Only a finished page whose URL contains one of these markers hides the spinner. Once
            // the spinner is hidden, later pages skip this block until the download branch shows
            // it again.
            if ((url.contains("paypal.com") || url.contains("booboo")) && (mProgressView.getVisibility() == View.VISIBLE)) {
                log.debug("Finished loading first paypal page, hiding progress spinner.");
                mProgressView.setVisibility(View.GONE);

                triggerOnLoaded();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            log.debug(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            log.debug(url);
            final Uri uri = Uri.parse(url);

            // URLs with no path are left for the WebView to load normally.
            if (uri.getPath() == null) {
                return false;
            }

            // Error redirect: the details arrive as query parameters. Returning true stops the
            // WebView from loading this URL.
            if (uri.getPath().contains("checkout_booboo")) {

                String message = uri.getQueryParameter("msg");
                String paymentId = uri.getQueryParameter("payment_id");
                String errorStr = uri.getQueryParameter("err");
                int errorCode = 0;
                String sig = uri.getQueryParameter("sig");
                String cartId = uri.getQueryParameter("cart_id");
                String phase = uri.getQueryParameter("phase");

                if (errorStr != null) {
                    // err is parsed as base 10; when it is absent the code stays 0.
                    errorCode = Integer.parseInt(errorStr, 10);
                }

                Uri paypalRetryUri = null;
                if (errorCode > 0) {
                    Uri.Builder b = new Uri.Builder();
                    b.scheme(uri.getScheme())
                            .authority(uri.getAuthority())
                            .appendPath("cart")
                            .appendPath("checkout_continue")
                            .appendQueryParameter("cart_id", cartId)
                            .appendQueryParameter("sig", sig);
                    paypalRetryUri = b.build();
                }

                showErrorScreen(message, paymentId, errorCode, phase, cartId, sig, paypalRetryUri);

                return true;
            }
            else if (uri.getPath().contains("download")) {
                // Download redirect: the page is hidden behind the spinner while the receipt
                // loads. This branch still returns false, so the WebView goes on to load the URL.
                mWebView.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);


                // Kept in a final local so the failure callback can report it.
                final String cartId = uri.getQueryParameter("cart_id");

                Controllers.purchasing()
                        .getReceipt(uri.getQueryParameter("cart_id"), uri.getQueryParameter("sig"))
                        .addSuccessListener(new Promise.MainThreadSuccessListener<Receipt>() {
                            @Override
                            public void onSuccessOnMainThread(Receipt data) {
                                mReceipt = data;

                                // Analytics failures are caught so they never stop the step from
                                // finishing. Type 'a' maps to album, 't' to track and anything
                                // else to merch. The item id joins the type and id, e.g. 'a' and
                                // 42 give "a42".
                                try {
                                    Answers.getInstance().logPurchase(new PurchaseEvent()
                                            .putItemPrice(BigDecimal.valueOf(data.getTotal()))
                                            .putCurrency(Currency.getInstance(data.getCurrency()))
                                            .putItemName(mPurchasable.getPurchasableMetadata().getTitle())
                                            .putItemType(mPurchasable.getPurchasableMetadata().getType() == 'a' ? "Digital Album" :
                                                    mPurchasable.getPurchasableMetadata().getType() == 't' ? "Digital Track" : "Merch")
                                            .putItemId("" + mPurchasable.getPurchasableMetadata().getType() + mPurchasable.getPurchasableMetadata().getId())
                                            .putCustomAttribute("referrer", mSaleItem.getReferrer())
                                            .putSuccess(true));
                                }
                                catch (Exception e) {
                                    log.errorException(e, "Error with reporting sale to answers.");
                                }

                                // The listener is told only when the fragment still has a view, so
                                // a torn-down screen is not advanced.
                                if (mListener != null && getView() != null) {
                                    mListener.onStepFinished(PaypalFragment.this, mSaleItem, mPurchasable);
                                }
                            }
                        })
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(String message, Throwable err) {
                                // Shows a fixed receipt error with code -11 and phase "2", which
                                // gets the generic title. The download URL itself is passed as the
                                // retry target.
                                showErrorScreen("There was a problem generating your receipt.", null, -11, "2", cartId, null, uri);
                        }});
            }
            else if (uri.getAuthority().equalsIgnoreCase(Controllers.settings().getServerHost()) && uri.getPathSegments().isEmpty()) {
                log.debug("User canceled the paypal flow and got redirected back to bandcamp.  Hijacking and simulating back button press.");
                getActivity().onBackPressed();
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Only staging answers HTTP auth challenges, using its configured credentials; on
            // other server types the handler is left as it is.
            if (API.getServerType() == API.ServerType.STAGING) {
                handler.proceed(API.getStagingHttpUsername(), API.getStagingHttpPassword());
            }
        }
    }

    /**
     * Lets a host know when the first checkout page has loaded, or why starting checkout failed.
     */
    public interface LoadingListener {
        void onLoaded(PaypalFragment f);
        void onError(String message, Throwable e);
    }
}
