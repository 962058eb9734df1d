/*
 * Fills the message header row with the message date and an optional secondary label chosen from
 * the message details.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

import textformat.TextFormatter;

public class HeaderHolder extends BulkItemHolder
{
  @BindView(R.id.container)
  View mContainer;
  @BindView(R.id.message_date)
  TextView mMessageDate;
  @BindView(R.id.secondary_label)
  TextView mSecondaryLabel;


  public HeaderHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }


  @Override
  public void bind(BulkItemData data)
  {
    DeprecatedMessageDetails messageDetails = data.getMessageDetails();

    // The message time is converted from milliseconds to seconds before formatting.
    mMessageDate.setText(TextFormatter.formatMessageDate(itemView.getResources(), messageDetails.getMessageDateMillis() / 1000));

    // The label is hidden first, so a message that is neither exclusive nor a new release shows no
    // label, even if the row showed one before.
    mSecondaryLabel.setVisibility(View.GONE);
    // Exclusivity takes precedence: an exclusive new release shows the exclusive label, not the
    // new-release label.
    if (messageDetails.isSubscriberExclusive()) {
      mSecondaryLabel.setVisibility(View.VISIBLE);
      // The default subscription name selects the subscriber wording; any other name selects the
      // supporter wording.
      if (messageDetails.isSubscriptionDefaultName()) {
        mSecondaryLabel.setText(R.string.subscriber_exclusive);
      }
      else {
        mSecondaryLabel.setText(R.string.supporter_exclusive);
      }
    }

    else if (messageDetails.isNewRelease()) {
      mSecondaryLabel.setVisibility(View.VISIBLE);
      mSecondaryLabel.setText(R.string.new_release);
    }
  }
}
