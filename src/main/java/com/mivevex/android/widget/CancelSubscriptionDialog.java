/*
 * Full-screen dialog that asks the user to confirm cancelling a subscription and then shows the
 * outcome. The constructor fills the question from string templates with the subscription's first
 * band and its renewal date, or, in resubscribe-only mode, opens straight in the canceled state.
 * Confirming hides the choice buttons, shows a spinner and sends the cancel request. An "ok" reply
 * switches to the canceled state, updates the local subscription store and fires the success
 * listener; a non-ok reply or a failed request shows a toast and brings the buttons back. Done
 * closes the dialog, and Oops is handed to the base dialog as its dismiss button.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.subscriptions.SubscriptionInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;

import org.json.JSONObject;

public class CancelSubscriptionDialog extends FullscreenDialog {
    private final PlayerApplication mApp;
    private Button mOopsButton;
    private Button mYesCancelButton;
    private SubscriptionInfo mSubscription;
    private Button mDoneButton;
    /**
     * Optional callbacks; while null, nothing is notified.
     */
    private OnSuccessListener mOnSuccessListener;
    private ProgressBar mProgress;
    private TextView mTitle;
    private TextView mMainText;
    private OnErrorListener mOnErrorListener;

    /**
     * When true, the dialog shows only the post-cancel message and never offers the confirm step.
     */
    private final boolean mResubMessageOnly;
    public CancelSubscriptionDialog(Context context, SubscriptionInfo subscription) {
        this(context, subscription, false);
    }

    public CancelSubscriptionDialog(Context context, SubscriptionInfo subscription, boolean resubMessageOnly) {
        super(context);
        mApp = (PlayerApplication) this.getContext().getApplicationContext();
        mResubMessageOnly = resubMessageOnly;
        // setSubscription uses mMainText and mYesCancelButton, so onContentViewLoaded must already
        // have assigned them by this point.
        setSubscription(subscription);
    }

    @Override
    public void onContentViewLoaded() {
        mTitle = (TextView) this.findViewById(R.id.subscription_cancel_title);
        mMainText = (TextView) this.findViewById(R.id.subscription_cancel_maintext);

        mOopsButton = (Button) this.findViewById(R.id.subscription_cancel_oops);
        mYesCancelButton = (Button) this.findViewById(R.id.subscription_cancel_confirm);
        mProgress = (ProgressBar) this.findViewById(R.id.subscription_cancel_progress);
        mDoneButton = (Button) this.findViewById(R.id.subscription_cancel_done);
        // Done only becomes visible once the subscription counts as canceled, and it simply closes
        // the dialog.
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelSubscriptionDialog.this.dismiss();
            }
        });
    }

    public void setSubscription(SubscriptionInfo subscription) {
        mSubscription = subscription;

        String areYouSureTemplate = getContext().getString(R.string.subscription_cancel_areyousure_template);
        // Only the first band is named, so getBands() must hold at least one entry. For example,
        // the template "Stop {{band_name}} on {{date}}?" with band "Ash" becomes "Stop Ash on "
        // followed by the formatted renewal date and "?".
        String areYouSure = areYouSureTemplate.replace("{{band_name}}", mSubscription.getBands().get(0).getName());
        areYouSure = areYouSure.replace("{{date}}", Utils.formatDate(mSubscription.getRenewalDate()));
        mMainText.setText(areYouSure);

        mYesCancelButton.setOnClickListener(mOnYesClicked);

        // Resubscribe-only mode overwrites the question just set and reaches the same end state a
        // successful cancel produces: choice buttons gone, resubscribe text, Done shown and the
        // canceled title.
        if (mResubMessageOnly) {
            mOopsButton.setVisibility(View.GONE);
            mYesCancelButton.setVisibility(View.GONE);

            String resubscribeTemplate = getContext().getString(R.string.subscription_cancel_resub_template);
            String resubscribeMsg = resubscribeTemplate.replace("{{band_name}}", mSubscription.getBands().get(0).getName());
            mMainText.setText(resubscribeMsg);
            mDoneButton.setVisibility(View.VISIBLE);
            mTitle.setText(getContext().getString(R.string.subscription_cancel_canceled));
        }
    }

    private View.OnClickListener mOnYesClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE rather than GONE keeps the buttons' space, so the layout doesn't shift
            // while the spinner shows.
            mOopsButton.setVisibility(View.INVISIBLE);
            mYesCancelButton.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mApp.api().cancelSubscription(mSubscription.getId())
                    .done(new Promise.MainThreadDoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDoneMain(JSONObject data) {
                            mProgress.setVisibility(View.GONE);
                            // optBoolean gives false when "ok" is missing or not a boolean, so
                            // such a reply takes the error branch.
                            if (data.optBoolean("ok")) {
                                mOopsButton.setVisibility(View.GONE);
                                mYesCancelButton.setVisibility(View.GONE);

                                String resubscribeTemplate = getContext().getString(R.string.subscription_cancel_resub_template);
                                String resubscribeMsg = resubscribeTemplate.replace("{{band_name}}", mSubscription.getBands().get(0).getName());
                                mMainText.setText(resubscribeMsg);
                                mDoneButton.setVisibility(View.VISIBLE);
                                mTitle.setText(getContext().getString(R.string.subscription_cancel_canceled));


                                // The local subscription state changes only after the server
                                // reports success.
                                mApp.subscriptions().cancelSubscription(mSubscription);

                                fireOnSuccess();
                            } else {
                                // This branch restores the buttons for a retry but does not call
                                // fireOnError; only a failed request does.
                                showError();

                                mOopsButton.setVisibility(View.VISIBLE);
                                mYesCancelButton.setVisibility(View.VISIBLE);
                            }
                        }
                    })
                    .error(new Promise.MainThreadErrorListener() {
                        @Override
                        public void onPromiseErrorMain(String message, Throwable err) {
                            mProgress.setVisibility(View.GONE);
                            mOopsButton.setVisibility(View.VISIBLE);
                            mYesCancelButton.setVisibility(View.VISIBLE);
                            showError();

                            fireOnError();
                        }
                    });
        }
    };

    /**
     * The Oops button is the base dialog's dismiss control, so it needs no listener here.
     */
    @Override
    public int getDismissButtonId() {
        return R.id.subscription_cancel_oops;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.subscription_cancel_dialog;
    }

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    public interface OnSuccessListener {
        void onSuccess();
    }

    private void fireOnSuccess() {
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess();
        }
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public interface OnErrorListener {
        void onError();
    }

    private void fireOnError() {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError();
        }
    }

    /**
     * Shows the subscriptions error as a long toast and centres its text when the toast has a
     * default view; getView() can return null, and the toast is then shown unchanged.
     */
    private void showError() {
        Toast t = Toast.makeText(getContext(), R.string.settings_summary_subscriptionsError, Toast.LENGTH_LONG);
        View toastView = t.getView();
        if (toastView != null) {
            TextView view = (TextView) toastView.findViewById(android.R.id.message);
            view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        t.show();
    }
}
