/*
 * Gives typed handles to the views of the purchase_flow_fragment_trader_details layout: a close
 * image and four text views under a ConstraintLayout root. inflate builds the tree detached,
 * attaches it to parent only when asked, and calls bind. bind requires all five ids, in the order
 * close, title, trader_help, trader_info, trader_name, and throws a NullPointerException naming
 * the first absent one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivevex.android.R;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for purchase_flow_fragment_trader_details.xml layout file.
 */
public final class PurchaseFlowTraderDetailsBinding {
    public final ConstraintLayout root;

    public final ImageView close;

    public final TextView title;

    public final TextView traderHelp;

    public final TextView traderInfo;

    public final TextView traderName;

    /**
     * Stores the arguments without checks; the four TextView parameters are adjacent, so their
     * order must match the call in bind.
     */
    public PurchaseFlowTraderDetailsBinding(ConstraintLayout rootView, ImageView close,
            TextView title, TextView traderHelp, TextView traderInfo, TextView traderName) {
        this.root = rootView;
        this.close = close;
        this.title = title;
        this.traderHelp = traderHelp;
        this.traderInfo = traderInfo;
        this.traderName = traderName;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * parent must be non-null when attachToParent is true, since addView is called on it after
     * inflation.
     */
    public static PurchaseFlowTraderDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.purchase_flow_fragment_trader_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step records the id before its lookup. For example, if trader_info is absent, id holds
     * R.id.trader_info at the break and trader_name is never looked up.
     */
    public static PurchaseFlowTraderDetailsBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.close;
            ImageView close = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.trader_help;
            TextView traderHelp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (traderHelp == null) {
                break missingId;
            }

            id = R.id.trader_info;
            TextView traderInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (traderInfo == null) {
                break missingId;
            }

            id = R.id.trader_name;
            TextView traderName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (traderName == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout here, after all lookups, so a root of another
            // type throws ClassCastException only when every id has been found.
            return new PurchaseFlowTraderDetailsBinding((ConstraintLayout) rootView, close, title,
                    traderHelp, traderInfo, traderName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
