/*
 * Fragment base that names the action bar title view and supplies defaults: an empty after-create
 * hook and no overflow menu.
 */
package app.ui.common;

import android.os.Bundle;

import activity.ActionBarFragment;
import com.mivevex.android.R;

public class BaseFragment extends ActionBarFragment {
	@Override
	public int getTitleViewId() {
		return R.id.action_bar_title;
	}

	public void onAfterCreate(Bundle savedInstanceState) {}

	public boolean hasOverflowMenu() { return false; }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
