/*
 * Shows a full-screen prompt to confirm cancelling a subscription, with text filled from string
 * templates using the first band's name and the renewal date. Pressing the confirm button hides
 * the choices, shows a spinner and asks the subscriptions controller to cancel. On success the
 * dialog shows the resubscribe message, the canceled title and the Done button; on failure it
 * restores the buttons, shows a toast and calls the error listener. Built with resubMessageOnly
 * set, it opens straight in that post-cancel state, and the Oops button serves as the dialog's
 * dismiss button.
 */
package com.mivevex.android.subscriptions.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.FullscreenDialog;
import com.mivevex.tellato.bootstrap.data.SubscriptionInfo;
import com.mivevex.generated.Controllers;

public class CancelSubscriptionDialog extends FullscreenDialog {

    private TextView mTitle;
    private TextView mMainText;
    private Button mDoneButton;
    private Button mOopsButton;
    private Button mYesCancelButton;
    private ProgressBar mProgress;
    private SubscriptionInfo mSubscription;
    private final boolean mResubMessageOnly;

    public interface OnSuccessListener {
        void onSuccess();
    }
    public interface OnErrorListener {
        void onError();
    }
    private OnSuccessListener mOnSuccessListener;
    private OnErrorListener mOnErrorListener;

    public CancelSubscriptionDialog(Context context, SubscriptionInfo subscription) {
        this(context, subscription, false);
    }

    /**
     * resubMessageOnly is stored before setSubscription runs, because that call reads it to decide
     * which state the views start in.
     */
    public CancelSubscriptionDialog(Context context, SubscriptionInfo subscription,
                                    boolean resubMessageOnly) {
        super(context);
        mResubMessageOnly = resubMessageOnly;
        // setSubscription writes to the views bound in onContentViewLoaded, so they must already
        // be bound by this point.
        setSubscription(subscription);
    }

    /**
     * Binds the views by id. Only Done gets a click handler here: the confirm button's handler is
     * attached in setSubscription, and the Oops id is reported as the dismiss button.
     */
    @Override
    public void onContentViewLoaded() {
        mTitle = (TextView) findViewById(R.id.subscription_cancel_title);
        mMainText = (TextView) findViewById(R.id.subscription_cancel_maintext);
        mOopsButton = (Button) findViewById(R.id.subscription_cancel_oops);
        mYesCancelButton = (Button) findViewById(R.id.subscription_cancel_confirm);
        mProgress = (ProgressBar) findViewById(R.id.subscription_cancel_progress);
        mDoneButton = (Button) findViewById((R.id.subscription_cancel_done));
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelSubscriptionDialog.this.dismiss();
            }
        });
    }

    /**
     * Every {{band_name}} and {{date}} placeholder is replaced, always using the first band in the
     * list, so the subscription must have at least one band.
     */
    public void setSubscription(SubscriptionInfo subscription) {
        mSubscription = subscription;

        String areYouSureTemplate = getContext().getString(
            R.string.subscription_cancel_areyousure_template
            );
        String areYouSure = areYouSureTemplate.replace(
            "{{band_name}}",
            mSubscription.getBands().get(0).getName()
            );
        areYouSure = areYouSure.replace(
            "{{date}}",
            Utils.formatDate(mSubscription.getRenewalDate())
        );
        mMainText.setText(areYouSure);
        // Attaching again on each call leaves a single handler, because a view holds only one
        // click listener.
        mYesCancelButton.setOnClickListener(mOnYesClicked);

        // Resub-only mode overwrites the text just set and hides both choices, giving the same end
        // state that a successful cancel leads to.
        if (mResubMessageOnly) {
            mOopsButton.setVisibility(View.GONE);
            mYesCancelButton.setVisibility(View.GONE);
            String resubscribeTemplate = getContext().getString(
                R.string.subscription_cancel_resub_template
            );
            String resubscribeMsg = resubscribeTemplate.replace(
                "{{band_name}}",
                mSubscription.getBands().get(0).getName()
            );
            mMainText.setText(resubscribeMsg);
            mDoneButton.setVisibility(View.VISIBLE);
            mTitle.setText(getContext().getString(R.string.subscription_cancel_canceled));
        }

    }

    /**
     * Set by a field initializer, which runs before the constructor body, so the listener already
     * exists when the constructor calls setSubscription.
     */
    private View.OnClickListener mOnYesClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // INVISIBLE rather than GONE keeps the buttons' space in the layout while the spinner
            // is showing.
            mOopsButton.setVisibility(View.INVISIBLE);
            mYesCancelButton.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            Controllers.subscriptions().cancelSubscription(mSubscription).done(
                new Promise.MainThreadDoneListener<Void>() {
                    @Override
                    public void onPromiseDoneMain(Void data) {
                        // Matches the resub-only branch of setSubscription, then informs the
                        // success listener.
                        mProgress.setVisibility(View.GONE);
                        mOopsButton.setVisibility(View.GONE);
                        mYesCancelButton.setVisibility(View.GONE);
                        String resubscribeTemplate = getContext().getString(
                            R.string.subscription_cancel_resub_template
                        );
                        String resubscribeMsg = resubscribeTemplate.replace(
                            "{{band_name}}",
                            mSubscription.getBands().get(0).getName()
                        );
                        mMainText.setText(resubscribeMsg);
                        mDoneButton.setVisibility(View.VISIBLE);
                        mTitle.setText(getContext().getString(R.string.subscription_cancel_canceled));
                        fireOnSuccess();
                    }
                }).error(new Promise.MainThreadErrorListener() {
                    @Override
                    public void onPromiseErrorMain(String message, Throwable err) {
                        // Brings both choices back so the user can retry or back out, then reports
                        // the error by toast and through the listener.
                        mProgress.setVisibility(View.GONE);
                        mOopsButton.setVisibility(View.VISIBLE);
                        mYesCancelButton.setVisibility(View.VISIBLE);
                        showError();
                        fireOnError();
                    }
                });
        }
    };

    @Override
    public int getDismissButtonId() {
        // The Oops button's id is the one given to the base dialog as its dismiss button, so it
        // gets no handler in this class.
        return R.id.subscription_cancel_oops;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.subscription_cancel_dialog;
    }

    /**
     * Only one listener is held: a later call replaces it, and null turns notification off.
     */
    public void setOnSuccessListener(CancelSubscriptionDialog.OnSuccessListener listener) {
        mOnSuccessListener = listener;
    }

    private void fireOnSuccess() {
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess();
        }
    }

    /**
     * Follows the same single-slot rule as the success listener.
     */
    public void setOnErrorListener(CancelSubscriptionDialog.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void fireOnError() {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError();
        }
    }

    // visual error indicator
    private void showError() {
        // Centring the text assumes the toast's view, where there is one, contains a TextView with
        // android.R.id.message.
        Toast t = Toast.makeText(getContext(), R.string.settings_summary_subscriptionsError, Toast.LENGTH_LONG);
        // getView can return null, and in that case the toast is shown without centring.
        View toastView = t.getView();
        if (toastView != null) {
            TextView v = (TextView) toastView.findViewById(android.R.id.message);
            v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        t.show();
    }
}
