/*
 * Wires the email change dialog manager's view fields to views found under a given root view, and
 * routes clicks on the edit button to its onEditEmailClicked. unbind reverses this by nulling
 * those fields and removing the listener, and works once only: a second call finds target already
 * cleared and throws.
 */
package com.mivevex.android.auth.widget;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DialogFlowStarter$EmailChangeDialogManager_ViewBinding implements Unbinder {
  private DialogFlowStarter.EmailChangeDialogManager target;

  private View clickedView;

  public DialogFlowStarter$EmailChangeDialogManager_ViewBinding(
      final DialogFlowStarter.EmailChangeDialogManager target, View source) {
    this.target = target;

    target.mEmailViewContainer = Utils.findRequiredView(source, R.id.email_view_container, "field 'mEmailViewContainer'");
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.email_change_dialog_message, "field 'mMessage'", TextView.class);
    target.mEmailView = Utils.findRequiredViewAsType(source, R.id.email_view, "field 'mEmailView'", TextView.class);
    target.mEmailEntry = Utils.findRequiredViewAsType(source, R.id.email_entry, "field 'mEmailEntry'", EditText.class);
    // One lookup serves both the field and the click handler, so the description names both in
    // case the view is missing.
    View view = Utils.findRequiredView(source, R.id.edit_email_button, "field 'mEditEmailButton' and method 'onEditEmailClicked'");
    target.mEditEmailButton = Utils.castView(view, R.id.edit_email_button, "field 'mEditEmailButton'", Button.class);
    clickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onEditEmailClicked();
      }
    });
  }

  @Override
  public void unbind() {
    DialogFlowStarter.EmailChangeDialogManager target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailViewContainer = null;
    target.mMessage = null;
    target.mEmailView = null;
    target.mEmailEntry = null;
    target.mEditEmailButton = null;

    // clickedView is kept so the listener can be removed here after target's fields are cleared.
    clickedView.setOnClickListener(null);
    clickedView = null;
  }
}
