/*
 * Shows an admin screen with a single reset control. Tapping that control asks the shared
 * ModelController to delete all unowned stats.
 */
package com.mivevex.android.settings;

import android.os.Bundle;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;

import activity.BaseActivity;
import api.Controllers;

public class PlayLimitAdminActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    setContentView(R.layout.playlimit_activity);

    Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_text, R.string.playlimit_activity_title);

    findViewById(R.id.playlimit_reset).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Runs on every tap, with no confirmation step and nothing on screen updated afterwards.
        ModelController.getInstance().deleteAllUnownedStats();
      }
    });
  }
}
