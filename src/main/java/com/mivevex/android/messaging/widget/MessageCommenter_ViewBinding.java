/*
 * Wires a MessageCommenter to the views of its layout. The constructor looks up each required
 * view, stores it in the target's fields, and attaches listeners that forward clicks and text
 * changes to the target; unbind reverses all of it. The private view fields keep the views that
 * got listeners, so unbind can detach them after the target's own fields are cleared.
 */
package com.mivevex.android.messaging.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class MessageCommenter_ViewBinding implements Unbinder {
  private MessageCommenter target;

  private View commentFieldView;

  /**
   * Held so unbind can remove this exact instance, since removeTextChangedListener matches by
   * reference.
   */
  private TextWatcher commentWatcher;

  private View setImageButtonView;

  private View postButtonView;

  public MessageCommenter_ViewBinding(final MessageCommenter target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from source, and castView throws when the view
    // has another type, so a layout missing any of these views fails here rather than later.
    target.inputModeView = Utils.findRequiredView(source, R.id.input_mode, "field 'mInputModeContainer'");
    target.noPhotoModeView = Utils.findRequiredView(source, R.id.no_photo_mode, "field 'mNoPhotoModeContainer'");
    target.photoUploadProgressView = Utils.findRequiredView(source, R.id.photo_upload_progress_mode, "field 'mPhotoUploadProgressContainer'");
    view = Utils.findRequiredView(source, R.id.comment_field, "field 'mCommentField', method 'onCommentFieldFocusChanged', and method 'onTextChanged'");
    target.commentField = Utils.castView(view, R.id.comment_field, "field 'mCommentField'", EditText.class);
    commentFieldView = view;
    // The debouncing listener ignores further clicks until the main thread runs a posted reset, so
    // a quick double tap reaches the target once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCommentFieldClicked();
      }
    });
    // Only onTextChanged forwards, passing the current text; the other two callbacks do nothing.
    commentWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onCommentTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(commentWatcher);
    target.userImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'mUserImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.set_profile_image_button, "field 'mSetImageButton' and method 'onSetProfileImageClicked'");
    target.setProfileImageLabel = Utils.castView(view, R.id.set_profile_image_button, "field 'mSetImageButton'", TextView.class);
    setImageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.post_comment_button, "field 'mPostButton' and method 'onPostButtonClicked'");
    target.postCommentButton = Utils.castView(view, R.id.post_comment_button, "field 'mPostButton'", Button.class);
    postButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.postComment();
      }
    });
  }

  @Override
  public void unbind() {
    MessageCommenter target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputModeView = null;
    target.noPhotoModeView = null;
    target.photoUploadProgressView = null;
    target.commentField = null;
    target.userImage = null;
    target.setProfileImageLabel = null;
    target.postCommentButton = null;

    // The anonymous listeners hold the target, so detaching them stops the views from calling into
    // it after unbind.
    commentFieldView.setOnClickListener(null);
    ((TextView) commentFieldView).removeTextChangedListener(commentWatcher);
    commentWatcher = null;
    commentFieldView = null;
    setImageButtonView.setOnClickListener(null);
    setImageButtonView = null;
    postButtonView.setOnClickListener(null);
    postButtonView = null;
  }
}
