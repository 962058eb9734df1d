package com.mivevex.android.view;

import android.view.View;

import com.mivevex.android.shared.Switcher;

/**
 * Implemented by tab root fragments that react to repeated switcher taps.
 */
public interface ContainerStartFragment {
	/**
	 * Tells the current tab fragment that the user tapped on the switcher that it was controlling
	 */
	void onSwitcherTappedAgain(Switcher switcher, View switcherView);
}
