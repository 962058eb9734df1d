/*
 * Fullscreen dialog that asks the user to confirm cancelling a subscription and then shows the
 * result. onContentReady looks up the views, and bindSubscription fills in the confirmation text
 * and wires the confirm button. A confirm click asks the subscriptions controller to cancel,
 * showing a progress bar in place of the buttons while the request runs. On success the dialog
 * switches to a canceled state with a resubscribe message and a done button, then notifies the
 * listener. On failure it restores the buttons and shows a toast.
 */
package subscription;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.Controllers;

import app.ui.base.FullscreenDialog;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.SubscriptionInfo;

public class SubscriptionCancelDialog extends FullscreenDialog
{
    /**
     * When true, the dialog opens directly in the canceled state and the confirm flow is hidden.
     */
    private final boolean resubscribeMode;
    private SubscriptionInfo subscription;

    /**
     * Called after a cancel request succeeds. It is not called when resubscribe mode shows the
     * canceled state directly.
     */
    public interface CancelListener
    {
        void onDone();
    }
    private CancelListener listener;


    private Button confirmButton;
    private Button oopsButton;
    private Button doneButton;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView mainTextView;

    @Override
    public int getLayoutId()
    {
        return R.layout.subscription_cancel_dialog;
    }

    @Override
    public int getDismissViewId()
    {
        // The oops button's id is handed to the base class as the dismiss view.
        return R.id.subscription_cancel_oops;
    }

    @Override
    public void onContentReady()
    {
        titleView = ((TextView)findViewById(R.id.subscription_cancel_title));
        mainTextView = ((TextView)findViewById(R.id.subscription_cancel_maintext));
        oopsButton = ((Button)findViewById(R.id.subscription_cancel_oops));
        confirmButton = ((Button)findViewById(R.id.subscription_cancel_confirm));
        progressBar = ((ProgressBar)findViewById(R.id.subscription_cancel_progress));
        doneButton = ((Button)findViewById(R.id.subscription_cancel_done));
        // The done button only closes the dialog. It becomes visible after a successful cancel or
        // in resubscribe mode.
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
    }

    public SubscriptionCancelDialog(final Context context, final SubscriptionInfo subscription) {
        this(context, subscription, false);
    }

    public SubscriptionCancelDialog(final Context context, final SubscriptionInfo subscription, boolean resubscribeMode)
    {
        super(context);
        this.resubscribeMode = resubscribeMode;
        // bindSubscription writes to views that are assigned in onContentReady, so those views
        // must already be set when it runs.
        bindSubscription(subscription);
    }

    private void reset()
    {

    }

    /**
     * Only notifies the listener, if one is set; the caller makes the canceled-state view changes
     * first.
     */
    private void showCanceledState()
    {
        if (listener != null)
        {
            listener.onDone();
        }
    }

    public void setListener(final CancelListener listener)
    {
        this.listener = listener;
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // INVISIBLE keeps the buttons' layout space while the progress bar shows.
            oopsButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            Controllers.getSubscriptionsController().cancelSubscription(subscription)
                .addSuccessListener(new Promise.MainThreadSuccessListener<Void>(){
                    @Override
                    public void onSuccessOnMainThread(final Void result)
                    {
                        // This callback runs on the main thread, so the views are changed
                        // directly. GONE removes the buttons from the layout for the canceled
                        // state.
                        progressBar.setVisibility(View.GONE);
                        oopsButton.setVisibility(View.GONE);
                        confirmButton.setVisibility(View.GONE);

                        String mainTextTemplate = getContext().getString(R.string.subscription_cancel_resub_template);
                        // Every {{band_name}} placeholder is replaced with the first band's name,
                        // so an empty band list throws here.
                        String mainText = mainTextTemplate.replace("{{band_name}}", subscription.getBands().get(0).getName());
                        mainTextView.setText(mainText);
                        doneButton.setVisibility(View.VISIBLE);
                        titleView.setText(getContext().getString(R.string.subscription_cancel_canceled));

                        // The listener is told only after the views show the canceled state.
                        showCanceledState();
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener(){
                    @Override
                    public void onFailureOnMainThread(final String message, final Throwable throwable)
                    {
                        progressBar.setVisibility(View.GONE);
                        // Restores both buttons so the user can retry or back out.
                        oopsButton.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                        showErrorToast();
                        reset();
                    }
                });
        }
    };

    public void bindSubscription(final SubscriptionInfo subscription)
    {
        this.subscription = subscription;
        String areYouSureTemplate= getContext().getString(R.string.subscription_cancel_areyousure_template);
        // Replaces {{band_name}} with the first band's name and {{date}} with the formatted
        // renewal date.
        String areYouSureText = areYouSureTemplate
            .replace("{{band_name}}", subscription.getBands().get(0).getName())
            .replace("{{date}}", Utils.formatDate(subscription.getRenewalDate()));
        mainTextView.setText(areYouSureText);

        confirmButton.setOnClickListener(confirmClickListener);

        // Repeats the success callback's view changes without calling the cancel controller or the
        // listener.
        if (resubscribeMode)
        {
            oopsButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);

            String mainTextTemplate = getContext().getString(R.string.subscription_cancel_resub_template);
            String mainText = mainTextTemplate.replace("{{band_name}}", subscription.getBands().get(0).getName());
            mainTextView.setText(mainText);
            doneButton.setVisibility(View.VISIBLE);
            titleView.setText(getContext().getString(R.string.subscription_cancel_canceled));

        }
    }

    private void showErrorToast()
    {
        Toast toast = Toast.makeText(getContext(), com.mivevex.android.R.string.settings_summary_subscriptionsError, Toast.LENGTH_LONG);
        // getView can return null for a plain text toast on newer Android versions. In that case
        // the message keeps its default alignment.
        final View view = toast.getView();
        if (view != null)
        {
            final TextView message = (TextView) view.findViewById(android.R.id.message);
            message.setGravity(Gravity.CENTER);
        }
        toast.show();
    }
}
