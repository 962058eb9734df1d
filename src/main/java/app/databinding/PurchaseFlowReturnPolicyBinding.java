/*
 * Gives typed handles to the views of the purchase_flow_fragment_return_policy layout: a close
 * image, a title and its container, a progress frame, an offline message view and a web view,
 * under a RelativeLayout root. inflate builds the tree detached, attaches it only when asked, and
 * calls bind. bind looks up each view by id and throws a NullPointerException naming the first one
 * that is absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.ui.BCWebView;
import com.mivevex.android.widget.OfflineMessageView;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for purchase_flow_fragment_return_policy.xml layout file.
 */
public final class PurchaseFlowReturnPolicyBinding {
    public final RelativeLayout root;

    public final ImageView close;

    public final OfflineMessageView offline;

    public final FrameLayout progress;

    public final TextView title;

    public final FrameLayout titleContainer;

    public final BCWebView webview;

    public PurchaseFlowReturnPolicyBinding(RelativeLayout rootView, ImageView close,
            OfflineMessageView offline, FrameLayout progress, TextView title,
            FrameLayout titleContainer, BCWebView webview) {
        this.root = rootView;
        this.close = close;
        this.offline = offline;
        this.progress = progress;
        this.title = title;
        this.titleContainer = titleContainer;
        this.webview = webview;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * When attachToParent is true, parent must be non-null; the root is added to it before bind
     * runs, so it stays attached even if bind throws.
     */
    public static PurchaseFlowReturnPolicyBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.purchase_flow_fragment_return_policy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Sets id before every lookup, so a break leaves the failing id in place. For example, if
     * title is absent, close, offline and progress are found, and the exception names the resource
     * for R.id.title.
     */
    public static PurchaseFlowReturnPolicyBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.close;
            ImageView close = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.offline;
            OfflineMessageView offline = (OfflineMessageView) ViewBindings.findChildViewById(rootView, id);
            if (offline == null) {
                break missingId;
            }

            id = R.id.progress;
            FrameLayout progress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.title_container;
            FrameLayout titleContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (titleContainer == null) {
                break missingId;
            }

            id = R.id.webview;
            BCWebView webview = (BCWebView) ViewBindings.findChildViewById(rootView, id);
            if (webview == null) {
                break missingId;
            }

            // The root is cast only here, after all six lookups, so a wrong root type surfaces as
            // ClassCastException only once every id has been found.
            return new PurchaseFlowReturnPolicyBinding((RelativeLayout) rootView, close, offline,
                    progress, title, titleContainer, webview);
        }
        // Reached only through a break from the labeled block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
