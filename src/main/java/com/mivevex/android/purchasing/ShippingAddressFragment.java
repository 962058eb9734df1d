package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import checkout.ShippingAddressHelper;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.BCWebView;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.net.URL;

import app.download.ErrorResponse;

import app.settings2.SettingsRepository;

import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

/**
 * Fragment for entering a shipping address through a web form.
 */
public class ShippingAddressFragment extends BaseFragment implements ShippingAddressHelper.AddressCallback, SettingsRepository.ShippingAddressCallback, SettingsRepository.RemoveAddressCallback {

    /**
     * Only the URL of each navigation is logged here; errors go to a separate log.
     */
    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * The host is held weakly so the fragment does not keep it alive; it stays null when the
     * attached context does not implement the listener.
     */
    public WeakReference<ShippingAddressListener> listenerRef;

    /**
     * Argument keys read once in onCreate.
     */
    public static String ARG_SEED_ADDRESS_ID = "com.mivevex.shippingAddressForm.args.seedAddressID";
    public static String ARG_ADDRESS_INFO_PARAMS_SIG = "com.mivevex.shippingAddressForm.args.addressInfoParamsSig";
    public static String ARG_SHOW_SAVE_ADDRESS = "com.mivevex.shippingAddressForm.args.showSaveAddress";
    public static String ARG_ALWAYS_SAVE_ADDRESS = "com.mivevex.shippingAddressForm.args.alwaysSaveAddress";
    public static String ARG_FROM_SETTINGS = "com.mivevex.shippingAddressForm.args.fromSettings";

    /**
     * Absolute form address resolved in onCreate; it stays null when the fragment has no
     * arguments.
     */
    public URL formUrl = null;
    /**
     * Bundle.getLong yields 0 for a missing key, so after onCreate with arguments this is never
     * null.
     */
    public Long seedAddressId;
    public String seedAddressInfoParamsSig;
    public boolean showSaveAddress;
    public boolean alwaysSaveAddress;
    public boolean fromSettings;

    /**
     * Filled by startAddressLookup from the query of the form's completion URL.
     */
    public Long addressId;
    public String addressInfoParamsSig;
    /**
     * Parsed from the form's save_address parameter; onResult ORs it with alwaysSaveAddress to
     * decide whether to save.
     */
    public boolean saveAddress = false;

    public View rootView;
    public BCWebView webView;
    public View progressView;

    /**
     * Reset in onPageStarted, set by the error callbacks, and checked in onPageFinished so a
     * failed page is never revealed.
     */
    public boolean pageLoadFailed = false;
    /**
     * Kept while the default-address save is in flight, because the save callback does not carry
     * the address. onAddressSaved reports it.
     */
    public ShippingAddress pendingAddress = null;

    public WebViewClient webViewClient;

    /**
     * Interface to allow a communication channel for form results.
     */
    public interface ShippingAddressListener {
        /**
         * Called after a page finishes loading with no error since it started.
         */
        void onFormReady(ShippingAddressFragment fragment);
        /**
         * Called only when a load error happens while the device is offline.
         */
        void onLoadFailed();
        /**
         * saved is true only after the default-address save succeeded.
         */
        void onAddressReady(ShippingAddressFragment fragment, ShippingAddress shippingAddress, boolean saved);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other context leaves listenerRef null.
        if (context instanceof ShippingAddressListener) {
            listenerRef = new WeakReference<ShippingAddressListener>((ShippingAddressListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            seedAddressId = args.getLong(ARG_SEED_ADDRESS_ID);
            seedAddressInfoParamsSig = args.getString(ARG_ADDRESS_INFO_PARAMS_SIG);
            showSaveAddress = args.getBoolean(ARG_SHOW_SAVE_ADDRESS);
            alwaysSaveAddress = args.getBoolean(ARG_ALWAYS_SAVE_ADDRESS);
            fromSettings = args.getBoolean(ARG_FROM_SETTINGS);

            // buildUrl gives a path that absoluteURL resolves against the API base.
            String url = ShippingAddressHelper.buildUrl(seedAddressId, seedAddressInfoParamsSig, showSaveAddress, fromSettings);
            API api = API.getInstance();
            formUrl = api.absoluteURL(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.purchase_flow_fragment_shipping_address, parent, false);

        webView = rootView.findViewById(R.id.shipping_address_webview);
        progressView = rootView.findViewById(R.id.progress);

        // The cast requires the host activity to be a TrackingActivity.
        Controllers.getViewUtils().setupActionBarRes(
            (TrackingActivity) getActivity(),
            R.layout.action_bar_text, R.string.shipping_address_activity_title
        );

        webViewClient = new ShippingWebViewClient(progressView);
        webView.setWebViewClient(webViewClient);
        // Exposes postMessage to page scripts. WebView calls such methods on a background thread,
        // which is why the view work is posted to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            @SuppressWarnings("unused")
            public void postMessage(String message) {
                ShippingAddressFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only this message is acted on; any other string is ignored.
                        if (message.equals("formEvent-submitting")) {
                            // block touches on the form while it submits
                            webView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Consuming every touch locks the form. onPageFinished and the
                                    // error dialog's OK button remove the listener again.
                                    return true;
                                }
                            });
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, "bcAppInterface");

        // Runs last because loadFormUrl needs webView and progressView already bound.
        loadFormUrl();

        return rootView;
    }

    /**
     * Result of the fetchAddress call made in startAddressLookup.
     */
    @Override
    public void onResult(ShippingAddress shippingAddress, Throwable throwable) {
        // The lookup can finish after the fragment is detached, so late results are dropped.
        if (!isAdded()) {
            return;
        }

        if (throwable != null) {
            BCLog.BANDCAMP_LOG.error("Unable to obtain shipping address info: ", throwable.getLocalizedMessage());
            showErrorDialog();
            return;
        }

        // For example, with alwaysSaveAddress false and save_address "true", the address is saved
        // before being reported.
        if (alwaysSaveAddress || saveAddress) {
            pendingAddress = shippingAddress;

            // Answers arrive in onAddressSaved or onSaveAddressError.
            SettingsRepository.getInstance().saveDefaultShippingAddress(shippingAddress.getAddressID(), shippingAddress.getSignature(), this);
        }
        else {
            notifyAddressReady(shippingAddress, false);
        }
    }

    @Override
    public void onAddressSaved(ErrorResponse errorResponse) {
        if (!isAdded()) {
            return;
        }

        // The save callback carries no address, so the one kept in onResult is reported.
        notifyAddressReady(pendingAddress, true);
    }

    @Override
    public void onSaveAddressError(Throwable throwable) {
        if (!isAdded()) {
            return;
        }

        // The dialog's OK button re-enables submitting so the user can try again.
        BCLog.BANDCAMP_LOG.error("Unable to save shipping address: ", throwable.getLocalizedMessage());
        showErrorDialog();
    }

    // not used by this fragment
    @Override
    public void onAddressRemoved(ErrorResponse errorResponse) {
    }

    @Override
    public void onRemoveAddressError(Throwable throwable) {
    }

    /**
     * Returns silently if any parameter is null or empty. Long.valueOf throws
     * NumberFormatException for a non-numeric id. Boolean.valueOf is true only for "true" in any
     * case, so "1" means do not save.
     */
    public final void startAddressLookup(String addressId, String addressInfoParamsSig, String saveAddress) {
        if (addressId == null || addressId.length() == 0) {
            return;
        }

        if (addressInfoParamsSig == null || addressInfoParamsSig.length() == 0) {
            return;
        }

        if (saveAddress == null || saveAddress.length() == 0) {
            return;
        }

        this.addressId = Long.valueOf(addressId);
        this.addressInfoParamsSig = addressInfoParamsSig;
        this.saveAddress = Boolean.valueOf(saveAddress);

        ShippingAddressHelper.getInstance().fetchAddress(this.addressId, this.addressInfoParamsSig, this);
    }

    /**
     * Hides the form behind the progress view until onPageFinished reveals it. showErrorDialog
     * relies on this hidden state to decide whether to reload.
     */
    public void loadFormUrl() {
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        webView.loadUrl(formUrl.toString());
    }

    private void notifyFormReady() {
        // listenerRef is null when the host is not a listener.
        ShippingAddressListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            listener.onFormReady(this);
        }
    }

    private void notifyLoadFailed() {
        ShippingAddressListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadFailed();
        }
    }

    /**
     * Intercepts the form's completion URLs and turns main-page load errors into listener calls or
     * the error dialog.
     */
    public class ShippingWebViewClient extends WebViewClient {

        public final View progressView;

        public ShippingWebViewClient(View progressView) {
            this.progressView = progressView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            LOG.debug(request.getUrl());

            // A URL with no path is left to the WebView to load.
            if (request.getUrl().getPath() == null) {
                return false;
            }

            final String shippingProtocol = "bc-shipping-address://";
            if (request.getUrl().toString().startsWith(shippingProtocol)) {
                String authority = request.getUrl().getAuthority() != null ? request.getUrl().getAuthority() : "";

                // Any authority other than "established" counts as a form error.
                if (authority.equals("established")) {
                    String addressId = request.getUrl().getQueryParameter("address_id");
                    String addressInfoParamsSig = request.getUrl().getQueryParameter("address_info_params_sig");
                    String saveAddress = request.getUrl().getQueryParameter("save_address");

                    startAddressLookup(addressId, addressInfoParamsSig, saveAddress);
                }
                else {
                    // behavior for unknown errors reported by the web form
                    BCLog.BANDCAMP_LOG.error("Unknown internal error detected within shipping address web form.");

                    pageLoadFailed = true;

                    // Offline, the host is told the load failed; online, the user gets the dialog
                    // and can retry.
                    if (!Platform.getNetwork().isConnected()) {
                        notifyLoadFailed();
                    }
                    else {
                        showErrorDialog();
                    }
                }

                // Returning true cancels the navigation, so the custom scheme is never loaded.
                return true;
            }

            // Every other URL loads normally.
            return false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            // Removing the touch listener also unlocks a form locked by the submitting message.
            if (!pageLoadFailed) {
                ShippingAddressFragment.this.webView.setOnTouchListener(null);
                ShippingAddressFragment.this.webView.setVisibility(View.VISIBLE);

                progressView.setVisibility(View.GONE);

                notifyFormReady();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            // Each new page starts clean, so an error on an earlier load does not hide this one.
            pageLoadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            BCLog.BANDCAMP_LOG.error(error, "Error received from shipping address form: ", error.getDescription());

            try {
                // Only errors for the form URL itself count. Subresource errors are just logged,
                // and exceptions from the comparison, such as URISyntaxException from toURI, are
                // swallowed.
                if (request.getUrl().toString().equals(formUrl.toURI().toString())) {
                    pageLoadFailed = true;

                    if (!Platform.getNetwork().isConnected()) {
                        notifyLoadFailed();
                    }
                    else {
                        showErrorDialog();
                    }
                }
            }
            catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            BCLog.BANDCAMP_LOG.error("HTTP error received from shipping address form, url: ", request.getUrl().toString(), ", status code: ", errorResponse.getStatusCode(), ", reason: ", errorResponse.getReasonPhrase());

            try {
                // A 401 is not treated as a load failure; onReceivedHttpAuthRequest supplies
                // credentials in the staging environment.
                if (errorResponse.getStatusCode() != 401 &&
                    request.getUrl().toString().equals(formUrl.toURI().toString())) {
                    pageLoadFailed = true;

                    if (!Platform.getNetwork().isConnected()) {
                        notifyLoadFailed();
                    }
                    else {
                        showErrorDialog();
                    }
                }
            }
            catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are sent only when the API environment is STAGING.
            API.Environment environment = API.getEnvironment();
            if (environment == API.Environment.STAGING) {
                handler.proceed(API.getHttpAuthUsername(), API.getHttpAuthPassword());
            }
        }
    };

    /**
     * The OK button hides the spinner, calls the page's enableSubmit() and removes the touch lock.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(R.string.shipping_address_fragment_error_title).setMessage(R.string.shipping_address_fragment_error_text).setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressView.setVisibility(View.GONE);
                webView.evaluateJavascript("enableSubmit();", null);
                webView.setOnTouchListener(null);
                // the form never showed, so load it again
                if (webView.getVisibility() != View.VISIBLE) {
                    loadFormUrl();
                }
            }
        }).show();
    }

    /**
     * Delivered only while the host is alive and the fragment still has a view.
     */
    public final void notifyAddressReady(ShippingAddress address, boolean saved) {
        ShippingAddressListener listener = listenerRef.get();
        if (listener != null && getView() != null) {
            listener.onAddressReady(this, address, saved);
        }
    }
}
