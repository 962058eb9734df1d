/*
 * Shows an offline error screen inside the purchase flow. It sets the action bar title, inflates
 * the offline layout and binds its two text views. The transaction-failed line is shown only when
 * setTransactionFailed(true) was called before the view was created. Tapping the go-back prompt
 * finishes the hosting activity, and onDestroyView releases the bindings made in onCreateView.
 */
package com.mivevex.android.purchasing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;

import api.Controllers;

import app.ui.common.BaseFragment;

public class PurchaseFlowOfflineFragment extends BaseFragment {

    @BindView(R.id.offline_message_action_prompt) TextView goBackText;
    @BindView(R.id.offline_message_secondary_title) TextView transactionFailedMessage;

    private Unbinder unbinder;
    private boolean transactionFailed = false;

    /**
     * Read only in onCreateView, so calling this after the view exists changes nothing until the
     * view is recreated.
     */
    public void setTransactionFailed(boolean transactionFailed) {
        this.transactionFailed = transactionFailed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Show the connection error title in the action bar
        Controllers.getViewUtils().setupActionBar((AppCompatActivity) getActivity(), R.layout.action_bar_text, "Connection Error");
        final View root =
            inflater.inflate(R.layout.purchase_flow_fragment_offline, container, false);
        // The bound fields are usable only after this; the Unbinder is kept so onDestroyView can
        // clear them.
        unbinder = ButterKnife.bind(this, root);

        transactionFailedMessage.setVisibility(transactionFailed ? View.VISIBLE : View.GONE);

        goBackText.setText(Utils.formatLinkText(
            getContext().getString(R.string.util_label_offline_go_back_text),
            null,
            ContextCompat.getColor(getContext(), R.color.bcLink)));
        goBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity, not just this fragment.
                requireActivity().finish();
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Depends on onCreateView having set unbinder, and each view creation makes a new one.
        unbinder.unbind();
    }
}
