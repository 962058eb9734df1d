/*
 * TextView that turns a checkout error code into a localized message and reports, as a pair,
 * whether the caller should ask for authentication (first) and for PayPal (second). Codes are
 * matched in groups: a range of small negative codes, two codes that link to a contact page, a
 * server-error sentinel, and a set of numeric codes with their own strings, ending in a default.
 * Some message resources mark a phrase with "[[" and "]]", and that phrase is made into a
 * clickable link. The constructor shows the message described by the layout attributes.
 */
package com.mivevex.android.purchasing.widget;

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

import androidx.core.util.Pair;

import com.mivevex.android.R;

import app.resources.StyleableIds;

public class PaypalErrorMessage extends TextView {

	/**
	 * Code value that showError handles as an unknown server error; the match is by value, so any
	 * caller passing this number gets that message.
	 */
	public static int serverErrorCode = -99999;

	public PaypalErrorMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0, 0);
	}

	private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray att = getContext().obtainStyledAttributes(attrs, StyleableIds.PAYPAL_ERROR_MESSAGE, defStyleAttr, defStyleRes);

		String errorMessage = att.getString(1);
		// Attribute index 0 is the code, 1 the message, 2 the payment ID and 3 the crash ID. The
		// default code 100 matches no specific branch and falls through to the default message,
		// asking for both authentication and PayPal.
		int errorCode = att.getInt(0, 100);
		String crashId = att.getString(3);
		String paymentId = att.getString(2);
		att.recycle();

		showError(errorMessage, errorCode, crashId, paymentId);
	}

	public Pair<Boolean, Boolean> showError(String errorMessage, int errorCode, String crashId, String paymentId) {
		Resources resources = getContext().getResources();
		// Default flags; each branch below sets the values it needs, and they are returned as
		// Pair(requireAuthentication, requirePayPal).
		boolean requireAuthentication = false;
		boolean requirePayPal = true;
		SpannableStringBuilder text = new SpannableStringBuilder();
		// message-only errors
		if(-7 <= errorCode && errorCode <= -1) {
			text.append(resources.getString(R.string.purchase_flow_error_message_only, errorMessage, errorCode + "", crashId));
			requireAuthentication = false;
			requirePayPal = false;
		}
		else if(errorCode == -10) {
			// link to the contact page
			Uri uri = new Uri.Builder().
				scheme("https").
				authority("store.example").
				appendPath("contact").
				appendQueryParameter("subj", "Checkout Error -10").
				appendQueryParameter("msg", "I ran into an error (-10) while checking out - can you help? My payment ID is " + paymentId).
				build();
			String temp = resources.getString(R.string.purchase_flow_error_10, errorCode + "", crashId);
			// The resource must contain "[[" before "]]", otherwise substring throws. For "Please
			// [[contact us]] now", the shown text is "Please contact us now" with the link span
			// over "contact us".
			int startIndex = temp.indexOf("[[");
			int endIndex = temp.indexOf("]]");
			text.append(temp.substring(0, startIndex));
			int start = text.length();
			text.append(temp.substring(startIndex + 2, endIndex));
			int end = text.length();
			text.append(temp.substring(endIndex + 2));
			URLSpan span = new URLSpan(uri.toString());
			text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Without LinkMovementMethod the URLSpan is drawn but does not respond to taps.
			setMovementMethod(LinkMovementMethod.getInstance());
			requireAuthentication = false;
			requirePayPal = false;
		}
		else if(errorCode == -13) {
			// link to the contact page
			Uri uri = new Uri.Builder().
				scheme("https").
				authority("store.example").
				appendPath("contact").
				appendQueryParameter("subj", "Checkout Error -13").
				appendQueryParameter("msg", "I ran into an error (-13) while checking out - can you help?").
				build();

			// Same marker handling as the -10 branch, but the contact message does not include the
			// payment ID.
			String temp = resources.getString(R.string.purchase_flow_error_13, errorCode + "", crashId);
			int startIndex = temp.indexOf("[[");
			int endIndex = temp.indexOf("]]");
			text.append(temp.substring(0, startIndex));
			int start = text.length();
			text.append(temp.substring(startIndex + 2, endIndex));
			int end = text.length();
			text.append(temp.substring(endIndex + 2));
			URLSpan span = new URLSpan(uri.toString());
			text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setMovementMethod(LinkMovementMethod.getInstance());
			requireAuthentication = false;
			requirePayPal = false;
		}
		// unknown server error
		else if(errorCode == PaypalErrorMessage.serverErrorCode) {
			// Unlike the other branches, this message uses the payment ID instead of the crash ID.
			text.append(resources.getString(R.string.purchase_flow_error_unknown_server_error, errorCode + "", paymentId));
			requireAuthentication = false;
			requirePayPal = false;
		}

		// remaining error codes
		else {
			// Codes in this group ask for PayPal unless their branch sets requirePayPal to false.
			requirePayPal = true;

			if(errorCode == 10411) {
				text.append(resources.getString(R.string.purchase_flow_error_10411, errorCode + "", crashId));
				requireAuthentication = true;
				requirePayPal = false;
			}

			// payment declined
			else if(errorCode == 10417 || errorCode == 10486) {
				String temp = resources.getString(R.string.purchase_flow_error_payment_declined, errorCode + "", crashId);
				int startIndex = temp.indexOf("[[");
				int endIndex = temp.indexOf("]]");
				text.append(temp.substring(0, startIndex));
				int start = text.length();
				text.append(temp.substring(startIndex + 2, endIndex));
				int end = text.length();
				text.append(temp.substring(endIndex + 2));
				// Uses the same "[[ ]]" marker scheme as above, with the link pointing at the
				// PayPal site.
				URLSpan span = new URLSpan("https://www.paypal.com");
				text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setMovementMethod(LinkMovementMethod.getInstance());
				requireAuthentication = true;
				requirePayPal = false;
			}

			else if(errorCode == 10422) {
				text.append(resources.getString(R.string.purchase_flow_error_10422, errorCode + "", crashId));
				// Only authentication is set here, so requirePayPal stays true.
				requireAuthentication = true;
			}

			else if(errorCode == 10445) {
				text.append(resources.getString(R.string.purchase_flow_error_10445, errorCode + "", crashId));
				requireAuthentication = true;
			}
			// artist account not ready
			else if(errorCode == 502 || errorCode == 503 || errorCode == 10448) {
				// Three codes share one message and ask for neither authentication nor PayPal.
				text.append(resources.getString(R.string.purchase_flow_error_artist_not_ready, errorCode + "", crashId));
				requireAuthentication = false;
				requirePayPal = false;
			}

			else if(errorCode == 10101) {
				text.append(resources.getString(R.string.purchase_flow_error_10101, errorCode + "", crashId));
				requireAuthentication = false;
				requirePayPal = false;
			}

			else if(errorCode == 10002) {
				// Shows the same unknown-error string as the default branch but asks only for
				// authentication.
				text.append(resources.getString(R.string.purchase_flow_error_unknown, errorCode + "", crashId));
				requireAuthentication = true;
				requirePayPal = false;
			}

			// default error
			else {
				text.append(resources.getString(R.string.purchase_flow_error_unknown, errorCode + "", crashId));
				// Any code not matched above asks for both authentication and PayPal.
				requireAuthentication = true;
			}
		}

		// Replaces whatever message the view showed before, then returns the flags chosen by the
		// matching branch.
		setText(text);
		return new Pair<>(requireAuthentication, requirePayPal);
	}
}
