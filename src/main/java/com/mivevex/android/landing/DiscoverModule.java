/*
 * Landing-screen view that inflates the discover layout and, when that layout holds a
 * DiscoverSelectorGroup, makes itself the group's change handler with limited interaction turned
 * on. Any selector change takes the user straight into discover with a single genre or tag.
 * Activity results for request codes 1 and 3 are passed to the selector group to add or edit
 * genres. Resuming resets the selectors, while the observer callback, pause and destroy do
 * nothing.
 */
package com.mivevex.android.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverSelectorGroup;
import com.mivevex.android.model.discover.DiscoverSpec;

import java.util.Observable;
import java.util.Observer;

public class DiscoverModule extends LinearLayout implements Observer, BCLandingModule, DiscoverSelectorGroup.SelectorChangeHandler {

	PlayerApplication mApp;
	DiscoverSelectorGroup mSelectors;

  /*
   * Boilerplate constructors so the view can be part of a layout.
   */
  public DiscoverModule(Context context) {
		super(context);
		build();
	}
  public DiscoverModule(Context context, AttributeSet attrs){
		super(context, attrs);
		build();
	}

	protected void build() {
		Context c = getContext();
		inflate(c, R.layout.discover_module, this);

		mApp = (PlayerApplication)c.getApplicationContext();

		View v = findViewById(R.id.discover_controls);
		// If the view is some other type, mSelectors stays null, which is why the later uses check
		// it first.
		if(v instanceof DiscoverSelectorGroup) {
			mSelectors = (DiscoverSelectorGroup) v;
			mSelectors.setHandler(this);
			mSelectors.setLimitedInteraction(true);
		}
	}

	// Handle return from genre picker.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;

		// The result counts as handled only when it is OK, a selector group exists and the request
		// code is 1 or 3, so the caller can send any other result elsewhere.
		if(resultCode == Activity.RESULT_OK && mSelectors != null)
		{
			handled = true;
			switch(requestCode)
			{
			case 1:
				mSelectors.addGenre(data);
				break;
			case 3:
				mSelectors.editGenres(data);
				break;
			default:
				handled = false;
			}
		}

		return handled;
	}

	/*
	 * Observer : nothing to update.
	 */
	@Override public void update(Observable observable, Object data) {

	}

	/*
	 * DiscoverSelector.SelectorChangeHandler :
	 * go directly to Discover with one genre, and that's it.
	 */
	@Override public void onSelectorChange(String key, String value, DiscoverSpec spec) {
		// Genre wins over tag: an empty genre with tag "jazz" opens discover with "jazz"; if both
		// are null, null is passed on.
		String tag = spec.mGenre;
		if(tag == null || tag.isEmpty())
			tag = spec.mTag;

		mApp.discover().openWithGenre(getContext(), tag);
	}

  @Override
  public void resumeModule() {
		if(mSelectors != null)
			mSelectors.reset();
  }

	@Override
  public void pauseModule() {
  }

  @Override
  public void destroyModule() {
  }
}
