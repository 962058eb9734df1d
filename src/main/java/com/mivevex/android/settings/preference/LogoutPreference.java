/*
 * A preference whose button asks a signed-in user to confirm, then closes the screen and logs out.
 * When logged out, the button is relabelled to a log-in string and clicking it does nothing here.
 */
package com.mivevex.android.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.android.R;
import app.auth.LoginController;
import com.mivevex.android.util.ViewUtils;
import api.Controllers;

// The log out/log in button
public class LogoutPreference
    extends Preference
{

  public LogoutPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public View onCreateView(ViewGroup parent)
  {
    View logout = super.onCreateView(parent);

    final View v = logout.findViewById(R.id.settings_pref_button_logout);

    // In edit mode or without the button, no listener or label is set.
    if (v != null && !v.isInEditMode())
    {
      v.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The login state is read at click time, not when the view was built.
          if (LoginController.isLoggedIn()) {
            Controllers.getViewUtils().showConfirmDialogRes(getContext(), R.string.settings_prompt_logout,
                                             new ViewUtils.ConfirmListener() {
                                               @Override
                                               public void onPositive() {
                                                 ((Activity) getContext()).finish();
                                                 // The context is cast to an Activity and finished
                                                 // before the host logs out, so it must be an
                                                 // Activity.
                                                 Controllers.getTalreviaFragmentHost().logout();
                                               }

                                               @Override
                                               public void onNegative() {
                                               }
                                             }

                                             );
          }
        }
      });

      // Only a Button is relabelled; any other view keeps its layout text.
      if (!LoginController.isLoggedIn() && v instanceof Button) {
        ((Button) v).setText(getContext().getString(R.string.settings_label_log_in));
      }
    }

    return logout;
  }

}
