/*
 * Binds MessageTextHolder's message text view and passes its clicks, with the clicked view, to
 * onClick. unbind removes that listener and clears the field.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class MessageTextHolder_ViewBinding implements Unbinder {
  private MessageTextHolder target;

  private View viewMessage;

  public MessageTextHolder_ViewBinding(final MessageTextHolder target, View source) {
    this.target = target;

    View view;
    // The message view is both a field and a click source, so it is found once and then cast to
    // TextView.
    view = Utils.findRequiredView(source, R.id.message, "field 'mMessageText' and method 'onClick'");
    target.mMessageText = Utils.castView(view, R.id.message, "field 'mMessageText'", TextView.class);
    viewMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MessageTextHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageText = null;

    // Removing the listener also drops the listener's reference to the holder.
    viewMessage.setOnClickListener(null);
    viewMessage = null;
  }
}
