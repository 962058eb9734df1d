package app.checkout;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivevex.android.R;
import com.mivevex.shared.platform.Platform;

import app.databinding.PurchaseFlowReturnPolicyBinding;
import app.ui.common.BaseBottomSheetFragment;

/**
 * Bottom sheet showing the seller's return policy page. The page loads behind the progress view;
 * when offline, or when the load fails, the offline message is shown instead.
 */
public class ReturnPolicyFragment extends BaseBottomSheetFragment {

    public String policyUrl;
    public PurchaseFlowReturnPolicyBinding binding;
    /**
     * Set by a load error and cleared at the start of loadPage.
     */
    public boolean loadFailed;

    /** For the fragment manager when it recreates the sheet; onCreate restores the page's address. */
    public ReturnPolicyFragment() {
    }

    public ReturnPolicyFragment(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            policyUrl = savedInstanceState.getString("policy_url");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("policy_url", policyUrl);
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PurchaseFlowReturnPolicyBinding.inflate(inflater, container, false);

        binding.webview.setWebViewClient(new PolicyWebViewClient());
        binding.close.setOnClickListener(view -> dismiss());

        loadPage();
        return binding.getRoot();
    }

    public void loadPage() {
        loadFailed = false;

        if (Platform.getNetwork().isConnected()) {
            binding.webview.setVisibility(View.GONE);
            binding.progress.setVisibility(View.VISIBLE);
            binding.offline.setVisibility(View.GONE);
            binding.webview.loadUrl(policyUrl);
        } else {
            showErrorView();
        }
    }

    public final void showErrorView() {
        binding.webview.setVisibility(View.GONE);
        binding.progress.setVisibility(View.GONE);
        binding.offline.setVisibility(View.VISIBLE);
    }

    public class PolicyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (loadFailed) {
                showErrorView();
            } else {
                binding.progress.setVisibility(View.GONE);
                binding.webview.setVisibility(View.VISIBLE);
                binding.offline.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the page itself counts; a failed image or script does not.
            if (request.isForMainFrame()) {
                loadFailed = true;
            }
        }
    }
}
