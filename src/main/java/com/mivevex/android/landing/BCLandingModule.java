package com.mivevex.android.landing;

/**
 * A unit that can appear on the landing page.
 */
public interface BCLandingModule {

	/**
	 * What resumeModule sets up, pauseModule should undo.
	 */
	void pauseModule();
	void resumeModule();
	void destroyModule(); // observer unregistrations for app, etc.

}
