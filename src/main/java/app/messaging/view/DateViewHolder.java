/*
 * Shows the message date and at most one label beside it. bind formats the date from the details,
 * then picks the subscriber-exclusive label over the new-release label when both apply.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class DateViewHolder extends MessageViewHolder {

    public View container;
    public TextView dateText;
    public TextView labelText;

    public DateViewHolder(View view) {
        super(view);

        bindViews(view);
    }

    private void bindViews(View view) {
        container = view.findViewById(R.id.container);
        dateText = (TextView) view.findViewById(R.id.message_date);
        labelText = (TextView) view.findViewById(R.id.secondary_label);
    }

    @Override
    public void bind(MessageRow row) {
        DeprecatedMessageDetails details = row.getDetails();
        // Milliseconds become seconds for formatDate: 1,700,000 ms becomes 1,700 s.
        dateText.setText(Utils.formatDate(itemView.getResources(), details.getMessageDateMillis() / 1000, false));
        // The label is hidden first, so a recycled holder drops a label left over from an earlier
        // row; only the branches below show it again.
        labelText.setVisibility(View.GONE);

        if (details.isSubscriberExclusive()) {
            labelText.setVisibility(View.VISIBLE);
            // Which exclusive string shows depends on whether the subscription uses its default
            // name.
            labelText.setText(details.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
        } else if (details.isNewRelease()) {
            labelText.setVisibility(View.VISIBLE);
            labelText.setText(R.string.new_release);
        }
    }
}
