package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import api.Controllers;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

import checkout.CardFormHelper;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.BCWebView;
import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.net.URL;

import util.StringUtils;

public class CreditCardFormFragment extends BaseFragment {
    public static final BCLog LOG = BCLog.UI_LOG;
    /**
     * Argument keys read with getBoolean, so a missing key reads as false.
     */
    public static String SHOW_SAVE_CARD_ARG = "com.mivevex.creditCardForm.args.showSaveCard";
    public static String ALWAYS_STORE_CARD_ARG = "com.mivevex.creditCardForm.args.alwaysStoreCard";
    public static String FROM_SETTINGS_ARG = "com.mivevex.creditCardForm.args.fromSettings";
    public BCWebView webView;
    public View formContainer;
    public View progressView;
    public WebViewClient webViewClient;
    /**
     * Stays null unless onCreate finds arguments; loadForm calls toString on it, so arguments must
     * be set before the fragment is created.
     */
    public URL formUrl;
    public boolean showSaveCard;
    public boolean alwaysStoreCard;
    /**
     * Token taken from the most recent "established" callback.
     */
    public String paymentMethodToken;
    /**
     * Set only when a card is sent for storage, so that StoreCardCallback can report the same
     * buyer with the stored card.
     */
    public Buyer buyer;
    public WeakReference<CreditCardFormListener> listener;
    /**
     * One callback instance is reused for every store request; as an inner class it reads buyer
     * and checks isAdded on this fragment.
     */
    public StoreCardCallback storeCardCallback = new StoreCardCallback();
    /**
     * Refreshed from the network state at every page start.
     */
    public boolean connected = true;
    /**
     * Set by the error handlers for the main form URL or an unknown token callback, and cleared in
     * onPageStarted.
     */
    public boolean errorOccurred = false;

    /**
     * onCardStored receives isSaved true only after a store request returns a card.
     */
    public interface CreditCardFormListener {
        void onCardStored(CreditCard card, Buyer buyer, boolean isSaved);
        void onFormReady(CreditCardFormFragment form);
        void onFormClosed();
    }

    public CreditCardFormFragment() {
        formUrl = null;
        buyer = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements the listener is recorded; otherwise listener stays null.
        if (context instanceof CreditCardFormListener) {
            listener = new WeakReference<>((CreditCardFormListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        // Without arguments all three flags stay false and formUrl stays null.
        if (args != null) {
            showSaveCard = args.getBoolean(SHOW_SAVE_CARD_ARG);
            alwaysStoreCard = args.getBoolean(ALWAYS_STORE_CARD_ARG);
            boolean fromSettings = args.getBoolean(FROM_SETTINGS_ARG);
            // API.buildUrl turns the helper's string into the URL that loadForm loads.
            String cardFormUrl = CardFormHelper.buildCardFormUrl(showSaveCard, fromSettings);
            formUrl = API.getInstance().buildUrl(cardFormUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        formContainer = inflater.inflate(R.layout.purchase_flow_fragment_credit_card, container, false);
        webView = (BCWebView) formContainer.findViewById(R.id.credit_card_webview);
        progressView = formContainer.findViewById(R.id.progress);
        Controllers.getViewUtils().setupActionBarRes((TrackingActivity) getActivity(), R.layout.action_bar_text,
            R.string.credit_card_form_activity_title);
        // The client gets the same progress view the fragment toggles, so both show and hide a
        // single indicator.
        webViewClient = new CardWebViewClient(progressView);
        webView.setWebViewClient(webViewClient);
        // Exposed to the page as bcAppInterface. Bridge calls arrive off the UI thread, which is
        // why the work is posted to the UI thread before any view is touched.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only "formEvent-submitting" is acted on. A touch listener that consumes
                        // every event then blocks input on the form while progress is shown, and
                        // the OK button in showError undoes both.
                        if (message.equals("formEvent-submitting")) {
                            webView.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressWarnings("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, "bcAppInterface");
        // Loading starts for each new view, so a recreated view reloads the form from the start.
        loadForm();
        return formContainer;
    }

    /**
     * When offline, the listener is told the form closed and no dialog appears. Otherwise the
     * message defaults to the generic text and is replaced by the localized message of the
     * exception that fromErrorMessage maps from t, when it returns one.
     */
    public final void showError(Throwable t) {
        if (!Platform.getNetwork().isConnected()) {
            notifyFormClosed();
            return;
        }
        String message = getString(R.string.credit_card_form_fragment_error_text);
        if (t != null && t.getLocalizedMessage() != null) {
            Throwable error = CheckoutClientException.fromErrorMessage(t.getLocalizedMessage());
            if (error != null) {
                message = error.getLocalizedMessage();
            }
        }
        // OK restores the form for another try: it hides progress, calls the page's enableSubmit
        // function and removes the touch-blocking listener.
        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
            .setTitle(R.string.credit_card_form_fragment_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    progressView.setVisibility(View.GONE);
                    webView.evaluateJavascript("enableSubmit();", null);
                    webView.setOnTouchListener(null);
                }
            }).show();
    }

    private void showGenericError() {
        // A null throwable makes showError keep its default message.
        showError(null);
    }

    public void loadForm() {
        // The WebView stays hidden until onPageFinished sees a page load with no error.
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(formUrl.toString());
    }

    public final void notifyCardStored(CreditCard card, Buyer buyer, boolean isSaved) {
        // Each notify method drops the call if the weak reference was cleared.
        CreditCardFormListener l = listener.get();
        if (l != null) {
            l.onCardStored(card, buyer, isSaved);
        }
    }

    public final void notifyFormReady() {
        CreditCardFormListener l = listener.get();
        if (l != null) {
            l.onFormReady(this);
        }
    }

    public final void notifyFormClosed() {
        CreditCardFormListener l = listener.get();
        if (l != null) {
            l.onFormClosed();
        }
    }

    /**
     * Results that arrive after the fragment is removed are ignored, since showError needs a
     * context and views. An error shows its dialog, a response with a card goes to the listener
     * with isSaved true and the buyer saved when storing began, and an empty response shows the
     * generic error.
     */
    public class StoreCardCallback implements CardFormHelper.StoreCardCallback {
        @Override
        public void onResult(StoreCardResponse response, Throwable error) {
            if (!isAdded()) {
                return;
            }
            if (error != null) {
                LOG.error("Unable to store credit card info: ", error.getLocalizedMessage());
                showError(error);
                return;
            }
            if (response != null && response.getCard() != null) {
                notifyCardStored(response.getCard(), buyer, true);
            } else {
                LOG.error("Error, store credit card result was empty");
                showGenericError();
            }
        }
    }

    /**
     * Intercepts the form's result URL, reports load failures of the main form URL, and controls
     * when the form becomes visible.
     */
    public class CardWebViewClient extends WebViewClient {
        public final View progressView;

        public CardWebViewClient(View progressView) {
            this.progressView = progressView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The query carries the payment token and card details, so it is left out of the log
            LOG.debug(request.getUrl().buildUpon().clearQuery().build());
            Uri uri = request.getUrl();
            // URLs with no path are left for the WebView to load normally.
            if (uri.getPath() == null) {
                return false;
            }
            // Every bc-card-token URL is consumed by returning true, so the WebView never tries to
            // load it; its authority selects the outcome.
            if (uri.toString().startsWith("bc-card-token://")) {
                // A missing authority becomes "", which falls into the error branch below.
                String uriHost = uri.getAuthority() != null ? uri.getAuthority() : "";
                if (uriHost.equals("established")) {
                    LOG.debug("established");
                    paymentMethodToken = uri.getQueryParameter("payment_method_token");
                    String fullName = uri.getQueryParameter("full_name");
                    String saveCard = uri.getQueryParameter("save_card");
                    String lastFour = uri.getQueryParameter("last4");
                    String brand = uri.getQueryParameter("brand");
                    String brandSlug = uri.getQueryParameter("brand_slug");
                    String country = uri.getQueryParameter("billing_country");
                    String month = uri.getQueryParameter("month");
                    // An absent or empty month or year becomes 0, and a non-numeric value throws
                    // NumberFormatException from the parse; for example, month "7" gives 7.
                    short expiratonMonth = StringUtils.isEmpty(month) ? 0 : Short.parseShort(month);
                    String year = uri.getQueryParameter("year");
                    long expirationYear = StringUtils.isEmpty(year) ? 0 : Long.parseLong(year);
                    // Defaults to false when the parameter is absent.
                    boolean isExpired = uri.getBooleanQueryParameter("expired", false);
                    CreditCard card = new CreditCard(paymentMethodToken, lastFour, brand,
                        brandSlug, country, expiratonMonth, expirationYear, isExpired);
                    // Only the full name is filled in; the other three constructor arguments are
                    // empty strings.
                    Buyer b = new Buyer("", "", fullName, "");
                    // Only the presence of save_card matters, not its value, so save_card=false
                    // also stores the card; alwaysStoreCard forces storing too. In this branch the
                    // card built above is not passed on, and StoreCardCallback reports the card
                    // from the response instead.
                    if (alwaysStoreCard || saveCard != null) {
                        buyer = b;
                        CardFormHelper.getInstance().storeCard(paymentMethodToken, fullName, storeCardCallback);
                    } else {
                        boolean isSaved = false;
                        notifyCardStored(card, b, isSaved);
                    }
                } else {
                    // Any authority other than "established" is treated as a form failure.
                    LOG.error("Unknown internal error detected within credit card web form.");
                    errorOccurred = true;
                    showGenericError();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            LOG.error("Credit card form HTTP error, url: ",
                request.getUrl().toString(),
                ", status code: ",
                errorResponse.getStatusCode(),
                ", reason: ",
                errorResponse.getReasonPhrase()
            );
            try {
                // A 401 response does not mark the form as failed.
                if (errorResponse.getStatusCode() == 401) {
                    return;
                }

                // Only errors for the main form URL count; failures of other resources are only
                // logged. toURI can throw URISyntaxException, which the catch swallows.
                if (request.getUrl().toString().equals(formUrl.toURI().toString())) {
                    errorOccurred = true;
                    showGenericError();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only in the staging environment.
            if (API.getEnvironment() == API.Environment.STAGING) {
                handler.proceed(API.getHttpAuthUsername(), API.getHttpAuthPassword());
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            LOG.error(error, "Credit card form error: ", error.getDescription());
            try {
                // As with HTTP errors, only a failure of the main form URL marks the form failed
                // and shows the error.
                if (request.getUrl().toString().equals(formUrl.toURI().toString())) {
                    errorOccurred = true;
                    showGenericError();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing errorOccurred here lets a reload after a failure show the form again.
            connected = Platform.getNetwork().isConnected();
            errorOccurred = false;
        }

        @SuppressWarnings("ClickableViewAccessibility")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LOG.debug("onPageFinished, url is: " + url);
            // After an error the WebView stays hidden, progress stays shown and the listener is
            // not told the form is ready.
            if (!errorOccurred) {
                // Removes any touch-blocking listener left over from an earlier submission.
                webView.setOnTouchListener(null);
                webView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                notifyFormReady();
            }
        }
    }
}
