/*
 * Gives typed handles to the views of the purchase_flow_fragment_security_code_verification
 * layout: a close image, a title, a progress bar, a web view, and an offline container with a
 * retry text, under a ConstraintLayout root. inflate builds the tree detached, attaches it to
 * parent only when asked, then binds. bind requires all six ids and reports the first absent one
 * by name in a NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.BCWebView;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for purchase_flow_fragment_security_code_verification.xml layout file.
 */
public final class PurchaseFlowSecurityCodeVerificationBinding {
    public final ConstraintLayout root;

    public final ImageView close;

    /**
     * A plain LinearLayout here, whereas PurchaseFlowReturnPolicyBinding types its offline view as
     * OfflineMessageView; the retry control is held in a separate field.
     */
    public final LinearLayout offline;

    public final TextView offlineRetry;

    public final ProgressBar progress;

    public final TextView title;

    public final BCWebView webView;

    public PurchaseFlowSecurityCodeVerificationBinding(ConstraintLayout rootView, ImageView close,
            LinearLayout offline, TextView offlineRetry, ProgressBar progress, TextView title,
            BCWebView webView) {
        this.root = rootView;
        this.close = close;
        this.offline = offline;
        this.offlineRetry = offlineRetry;
        this.progress = progress;
        this.title = title;
        this.webView = webView;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * parent must be non-null when attachToParent is true; if bind then fails, the root is left
     * already attached.
     */
    public static PurchaseFlowSecurityCodeVerificationBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.purchase_flow_fragment_security_code_verification, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order close, offline, offline_retry, progress, title, web_view; id always
     * holds the id being checked, so a break reports the first one that is absent.
     */
    public static PurchaseFlowSecurityCodeVerificationBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.close;
            ImageView close = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.offline;
            LinearLayout offline = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (offline == null) {
                break missingId;
            }

            id = R.id.offline_retry;
            TextView offlineRetry = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (offlineRetry == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.web_view;
            BCWebView webView = (BCWebView) ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The ConstraintLayout cast of the root happens only after all lookups have succeeded.
            return new PurchaseFlowSecurityCodeVerificationBinding((ConstraintLayout) rootView,
                    close, offline, offlineRetry, progress, title, webView);
        }
        // getResourceName converts the saved id into its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
