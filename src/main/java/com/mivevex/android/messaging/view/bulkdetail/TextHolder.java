/*
 * Shows the message body as formatted text whose links can be tapped.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import com.mivevex.android.R;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import textformat.TextFormatter;

public class TextHolder extends BulkItemHolder
{
  @BindView(R.id.message)
  TextView mMessage;
  
  
  public TextHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    mMessage.setText(TextFormatter.formatMessageText(data.getMessageDetails().getMessage(), false));
    // Start alignment follows the layout direction, so right-to-left text lines up on the right.
    mMessage.setGravity(Gravity.START);
    // Without a link movement method, links in the text would be drawn but would not respond to
    // taps.
    mMessage.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
