/*
 * Shows a confirmation screen after signup. onCreateView inflates the layout, binds its views with
 * ButterKnife, and puts the email from the fragment arguments into the message, formatted as HTML.
 * onResume makes the toolbar the activity's action bar. The got-it button forwards to the
 * presenter supplied through setPresenter. The Unbinder kept from binding is released in
 * onDestroyView.
 */
package com.mivevex.android.auth.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.android.view.BaseFragment;

import formatting.TextFormatter;

public class PostSignupFragment extends BaseFragment implements ArtistSignupContract.PostSignupView {
  private ArtistSignupContract.ArtistSignupPresenter presenter;

  @BindView(R.id.message) TextView mMessage;
  @BindView(R.id.toolbar) Toolbar mToolbar;

  private Unbinder unbinder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.post_signup_fragment, container, false);
    unbinder = ButterKnife.bind(this, view);

    // Arguments must have been set on the fragment, because getArguments() returns null otherwise
    // and this line throws.
    String email = getArguments().getString("email");
    mMessage.setText(TextFormatter.formatHtml(getString(R.string.post_signup_message, email)));

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Skips the toolbar setup when there is no view. The host activity must be an
    // AppCompatActivity, or the cast fails.
    if (getView() != null) {
      ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
    }
  }

  @OnClick(R.id.got_it_button) void onGotIt() {
    // presenter starts null, so setPresenter must run before the button can be clicked.
    presenter.gotIt();
  }

  @Override
  public void setPresenter(ArtistSignupContract.ArtistSignupPresenter presenter) {
    this.presenter = presenter;
  }
}
