/*
 * Shows a message's body text, rendered from markup and aligned to the start, with tappable links.
 */
package app.messaging.view;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class MessageTextViewHolder extends MessageViewHolder {

    public TextView messageView;

    public MessageTextViewHolder(View view) {
        super(view);
        bindViews(view);
    }

    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.message);
    }

    @Override
    public void bind(MessageRow row) {
        DeprecatedMessageDetails details = row.getDetails();
        messageView.setText(Utils.formatMarkup(details.getMessage(), false));
        messageView.setGravity(Gravity.START);
        // LinkMovementMethod passes taps on link spans in the formatted text to those spans;
        // without it the links display but do nothing when tapped.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
