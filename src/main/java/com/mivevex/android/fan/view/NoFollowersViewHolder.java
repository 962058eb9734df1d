/*
 * Placeholder row for an empty follow list. Every bind variant first runs the base
 * FollowViewHolder binding, then calls setup. Setup hides the login call to action when someone is
 * logged in, and otherwise shows it as link-styled text that starts login when tapped.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.widget.LoginClickListener;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.fan.data.FollowedBand;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;

/**
 * Subclasses FollowViewHolder so the adapters, which are typed to FollowViewHolder, can return it
 * from onCreateViewHolder.
 */
class NoFollowersViewHolder extends FollowViewHolder {

  public static final int LAYOUT = R.layout.no_followers_holder;
  public static final int VIEW_TYPE = R.id.no_followers_holder;

  NoFollowersViewHolder(View itemView) {
    super(itemView, false);
  }

  @Override
  public void bind(Context context, FollowedFollowingFan fan, boolean isForLoggedInUser, boolean isNew) {
    super.bind(context, fan, isForLoggedInUser, isNew);
    setup(context);
  }

  @Override
  public void bind(Context context, boolean isForLoggedInUser) {
    // The base method does nothing, so setup does all the work for placeholder rows.
    super.bind(context, isForLoggedInUser);
    setup(context);
  }

  @Override
  public void bind(Context context, FollowedBand band, boolean isForLoggedInUser) {
    super.bind(context, band, isForLoggedInUser);
    setup(context);
  }

  private void setup(Context context) {
    // when logged out, show a call to action to log in
    TextView loginCallToAction = (TextView) itemView.findViewById(R.id.login_call_to_action);
    // The link color comes from R.color.bcLink.
    CharSequence templatizedText = Utils.formatLinkText(context.getString(R.string.login_call_to_action), null,
        ContextCompat.getColor(context, R.color.bcLink));
    if (LoginController.loggedIn()) {
      loginCallToAction.setVisibility(View.GONE);
    } else {
      loginCallToAction.setVisibility(View.VISIBLE);
      loginCallToAction.setText(templatizedText);
      loginCallToAction.setOnClickListener(new LoginClickListener());
    }
  }

}
