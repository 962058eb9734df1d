/*
 * Bottom sheet that loads a server-built security-code form into a WebView and reports the result
 * to a weakly held CvvListener. onCreate builds the URL, onCreateView attaches the web client and
 * starts loadPage, and the client switches between the progress, page and offline views. The form
 * reports back by navigating to a "bc-cvv" URL that the client intercepts. loadFailed is shared
 * between loadPage and the client callbacks, so an error seen during one load keeps the offline
 * view up until the next retry. setListener must run before the close button, a cancel or a
 * callback URL, because listenerRef is read without a null check.
 */
package app.checkout;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.discover.widget.DiscoverSelector;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Map;

import app.databinding.PurchaseFlowSecurityCodeVerificationBinding;
import app.ui.common.BaseBottomSheetFragment;
import checkout.CardFormHelper;

/**
 * Bottom sheet with a web form that validates the card's security code
 */
public class CvvVerificationDialog extends BaseBottomSheetFragment {

    public URL url = null;
    public PurchaseFlowSecurityCodeVerificationBinding binding;
    public WebViewClient webViewClient;
    /**
     * Weak, so the dialog does not keep the listener alive; once it is collected, close does
     * nothing and callbacks are skipped.
     */
    public WeakReference<CvvListener> listenerRef;
    /**
     * Set by any error callback and cleared by each new loadPage call; onPageFinished reads it to
     * choose the offline view over the page.
     */
    public boolean loadFailed;
    /**
     * Failed checks since the view was created; the third one closes the dialog.
     */
    public int errorCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, before onCreateView, because loadPage and the HTTP error check both read it.
        url = API.getInstance().buildUrl(CardFormHelper.getCvvFormUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PurchaseFlowSecurityCodeVerificationBinding.inflate(inflater, container, false);

        webViewClient = new CvvWebViewClient(binding.progress);
        binding.webView.setWebViewClient((CvvWebViewClient) webViewClient);
        // Retry reruns loadPage, which clears loadFailed before loading again.
        binding.offlineRetry.setOnClickListener(view -> loadPage());

        loadPage();

        errorCount = 0;
        binding.close.setOnClickListener(view -> {
            // Close only reports and dismisses while the sheet is cancelable, so it is ignored
            // after a verification has started.
            if (listenerRef.get() != null) {
                if (isCancelable()) {
                    listenerRef.get().onCancel();
                    dismiss();
                }
            }
        });

        setCancelable(true);
        return binding.getRoot();
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    public void loadPage() {
        // Cleared first so errors from an earlier attempt do not hide this load.
        loadFailed = false;

        // Offline goes straight to the error view without trying to load.
        if (Platform.getNetwork().isConnected()) {
            binding.webView.setVisibility(View.GONE);
            binding.progress.setVisibility(View.VISIBLE);
            binding.offline.setVisibility(View.GONE);
            AsyncTask.execute(() -> {
                // headers are fetched off the UI thread, the page is loaded on it
                final Map<String, String> headers = API.getInstance().getHeaders(url.toString());
                Platform.getDispatcher().post(() -> binding.webView.loadUrl(url.toString(), headers));
            });
        } else {
            showErrorView();
        }
    }

    public void setListener(CvvListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Example: the first and second calls show the error inside the form; the third toasts the
     * message and dismisses instead.
     */
    public void showCvvError(String toastMessage) {
        ++errorCount;

        if (errorCount >= 3) {
            showErrorAndDismiss(toastMessage);
            return;
        }

        binding.progress.setVisibility(View.GONE);
        binding.webView.setVisibility(View.VISIBLE);
        // Runs the page's own script functions to show the error and re-enable its submit button.
        binding.webView.loadUrl("javascript:showCVVValidationError()");
        binding.webView.loadUrl("javascript:enableSubmit()");
        // Undoes the lock set when the form reported verified, so the user can close again.
        setCancelable(true);
    }

    public final void showErrorView() {
        binding.webView.setVisibility(View.GONE);
        binding.progress.setVisibility(View.GONE);
        binding.offline.setVisibility(View.VISIBLE);
    }

    public void showErrorAndDismiss(String errorMessage) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Swipe or back cancellation reaches the listener too, not only the close button.
        super.onCancel(dialog);

        if (listenerRef.get() != null) {
            listenerRef.get().onCancel();
        }
    }

    public class CvvWebViewClient extends WebViewClient {
        public final View loadingView;

        public CvvWebViewClient(View loadingView) {
            this.loadingView = loadingView;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap picture) {
            super.onPageStarted(view, url, picture);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DiscoverSelector.log.debug("onPageFinished, url is: " + url);

            // An error callback during this load wins over the finished page.
            if(loadFailed) {
                showErrorView();
            } else {
                loadingView.setVisibility(View.GONE);
                binding.webView.setVisibility(View.VISIBLE);
                binding.offline.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            DiscoverSelector.log.debug(uri);

            // Returning false lets the WebView keep loading, but the error view is already up, and
            // loadFailed holds it there when the page finishes.
            if(!Platform.getNetwork().isConnected()) {
                loadFailed = true;
                showErrorView();
                return false;
            } else if (loadFailed) {
                showErrorView();
                return false;
            }

            // A URL with no path is left to the WebView to load normally.
            if (uri.getPath() == null) {
                return false;
            }

            final String scheme = uri.getScheme();

            // handle callback to app
            if (scheme.equals("bc-cvv")) {

                // Only the "verified" authority counts as success; any other bc-cvv authority is
                // treated as an error.
                if(uri.getAuthority().equals("verified")) {
                    if(listenerRef.get() != null) {
                        // The sheet stays open on the spinner and cannot be cancelled while the
                        // listener finishes the purchase.
                        setCancelable(false);
                        listenerRef.get().onVerified();
                        binding.progress.setVisibility(View.VISIBLE);
                        binding.webView.setVisibility(View.GONE);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Toasts, dismisses, then also reports a cancel, so the caller is not left
                    // waiting.
                    showErrorAndDismiss(getString(R.string.security_code_form_unknown_error));
                    if (listenerRef.get() != null) {
                        listenerRef.get().onCancel();
                    }
                    return true;
                }
            }

            // Only the staging environment lets other navigations load in the WebView.
            if(API.getEnvironment() == API.Environment2.STAGING) {
                binding.progress.setVisibility(View.GONE);
                binding.webView.setVisibility(View.VISIBLE);
                return false;
            }

            // Every other navigation is blocked: true tells the WebView the app handled it.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Fires for any failed resource, not only the main page.
            loadFailed = true;
            showErrorView();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // Only a status of 400 or more for the form URL itself counts; failing sub-resources
            // are ignored, and any exception from the check is dropped.
            try {
                if ((errorResponse.getStatusCode() >= 400) && request.getUrl().toString().equals(url.toURI().toString())) {
                    loadFailed = true;
                    showErrorView();
                }
            } catch (Exception e) { }
        }
    }
}
