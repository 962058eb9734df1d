/*
 * Renders a checkout error as styled text and decides which recovery buttons go with it.
 * updateErrorMessage picks a string resource by error number and fills in the number and phase,
 * plus the caller's message for some codes. For a few codes it turns a [[ ]]-marked part of the
 * text into a link. It returns the pair (showRetryButton, showPayPalButton) for the caller to
 * apply to buttons it owns. The XML constructors read the same four values from layout attributes
 * and run this path once at inflation.
 */
package com.mivevex.android.widget.purchasing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.common.datastructures.Tuple2;

public class PaypalErrorMessage extends TextView {
    public PaypalErrorMessage(Context context) {
        // Skips init, so the text stays empty until updateErrorMessage is called.
        super(context);
    }

    public PaypalErrorMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PaypalErrorMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public PaypalErrorMessage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaypalErrorMessage, defStyleAttr, defStyleRes);

        // The indexes are positions in the R.styleable.PaypalErrorMessage array, so they must
        // follow its attribute order. An absent error number defaults to 100, which no case
        // matches, so it yields the unknown-error text with both buttons shown.
        String message = a.getString(0);
        int errorNo = a.getInt(1, 100);
        String phase = a.getString(2);
        String paymentId = a.getString(3);

        // The values are copied out before recycling, since the TypedArray must not be read
        // afterwards.
        a.recycle();

        updateErrorMessage(message, errorNo, phase, paymentId);
    }

    /**
     * Each call rebuilds the text from scratch. The tuple's first value is the retry flag and the
     * second is the PayPal flag. Both start true, and each case turns off what it should not show.
     * Codes -10, -1 to -7, 10101, 10448, 502 and 503 hide both buttons. Codes 10002, 10411, 10417
     * and 10486 keep only retry. Codes 10422, 10445 and any other number keep both.
     */
    public Tuple2<Boolean, Boolean> updateErrorMessage(String message, int errorNo, String phase, String paymentId) {
        Resources res = getContext().getResources();
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        boolean showRetryButton = true;
        boolean showPayPalButton = true;
        if (errorNo == -10) {
            showRetryButton = false;
            showPayPalButton = false;
            // Builds a contact-page link whose query carries a prefilled subject and a message
            // that includes the payment ID; Uri.Builder encodes these values.
            Uri uri = new Uri.Builder()
                    .scheme("https")
                    .authority("mivevex.com")
                    .appendPath("contact")
                    .appendQueryParameter("subj", "Checkout Error -10")
                    .appendQueryParameter("msg", "I ran into an error (-10) while checking out " +
                            "- can you help? My payment ID is " + paymentId)
                    .build();
            String rawText = res.getString(R.string.purchase_flow_error_10, "" + errorNo, phase);

            // The link text is marked with [[ ]] in the string resource
            int l = rawText.indexOf("[[");
            // Both markers must be present, with [[ first, or a substring call below throws.
            // Example: for "Please [[contact us]] now", l is 7 and r is 19, giving the prefix
            // "Please ", the link text "contact us" and the suffix " now".
            int r = rawText.indexOf("]]");

            String prefix = rawText.substring(0, l);
            String toBeSpanned = rawText.substring(l + 2, r);
            String suffix = rawText.substring(r + 2);

            ssb.append(prefix);
            // start and end are offsets into ssb after the markers are dropped, so in the example
            // above the span covers 7 to 17.
            int start = ssb.length();
            ssb.append(toBeSpanned);
            int end = ssb.length();
            ssb.append(suffix);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
            ssb.setSpan(new URLSpan(uri.toString()),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without a link movement method the URLSpan is drawn but does not react to taps. The
            // method stays set on later calls that show plain text.
            setMovementMethod(LinkMovementMethod.getInstance());
        } else if (errorNo == -7) {
            showRetryButton = false;
            showPayPalButton = false;
            // Only -7 and -1 to -6 pass the caller's message into the format string; the other
            // resources get just the number and phase.
            ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
        } else {
            switch (errorNo) {
                case -1:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case -2:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case -3:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case -4:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case -5:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case -6:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_message_only, message, "" + errorNo, phase));
                    break;
                case 10002:
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_unknown, "" + errorNo, phase));
                    break;
                case 10101:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_10101, "" + errorNo, phase));
                    break;
                case 10411:
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_10411, "" + errorNo, phase));
                    break;
                case 10417:
                case 10486:
                    showPayPalButton = false;
                    // Uses the same marker parsing as the -10 case, but the link points at the
                    // PayPal site.
                    String rawText = res.getString(R.string.purchase_flow_error_payment_declined, "" + errorNo, phase);

                    int l = rawText.indexOf("[[");
                    int r = rawText.indexOf("]]");

                    String prefix = rawText.substring(0, l);
                    String toBeSpanned = rawText.substring(l + 2, r);
                    String suffix = rawText.substring(r + 2);

                    ssb.append(prefix);
                    int start = ssb.length();
                    ssb.append(toBeSpanned);
                    int end = ssb.length();
                    ssb.append(suffix);

                    ssb.setSpan(new URLSpan("https://www.paypal.com"),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                case 10422:
                    ssb.append(res.getString(R.string.purchase_flow_error_10422, "" + errorNo, phase));
                    break;
                case 10445:
                    ssb.append(res.getString(R.string.purchase_flow_error_10445, "" + errorNo, phase));
                    break;
                case 10448:
                // Codes 10448, 502 and 503 share one message and hide both buttons.
                case 502:
                case 503:
                    showRetryButton = false;
                    showPayPalButton = false;
                    ssb.append(res.getString(R.string.purchase_flow_error_artist_not_ready, "" + errorNo, phase));
                    break;
                default:
                    ssb.append(res.getString(R.string.purchase_flow_error_unknown, "" + errorNo, phase));
            }
        }

        // Replaces any earlier text, including a link span set by a previous call.
        setText(ssb);

        return new Tuple2<>(showRetryButton, showPayPalButton);
    }

}
