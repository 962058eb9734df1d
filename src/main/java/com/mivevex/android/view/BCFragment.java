/*
 * Base fragment that supplies the action bar title view id, hands each destroyed fragment to the
 * leak watcher, keeps navigation shown and ignores argument updates by default.
 */
package com.mivevex.android.view;

import android.os.Bundle;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.squareup.leakcanary.RefWatcher;

public class BCFragment extends com.mivevex.android.shared.BCFragment {

	@Override
	protected int actionBarTitleID() {
		return R.id.action_bar_title;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RefWatcher refWatcher = PlayerApplication.getRefWatcher();
		refWatcher.watch(this);
	}

	public boolean shouldHideNavigation() {
		return false;
	}

	public void	updateArguments(Bundle args) {

	}
}
