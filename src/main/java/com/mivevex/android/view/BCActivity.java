/*
 * Passes a referrer string from one activity to the next through an intent extra, registers the
 * activity with the application while it is resumed, and reports session start and end. onCreate
 * reads the referrer from the launching intent, startTrackingReferrer and stopTrackingReferrer
 * change it, and startActivity writes it into every outgoing intent. onResume and onPause are
 * paired, so session, current-activity and usage tracking calls come in matching start and stop
 * pairs.
 */
package com.mivevex.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mivevex.android.BuildConfig;
import com.mivevex.android.PlayerApplication;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import net.hockeyapp.android.Tracking;

public abstract class BCActivity extends com.mivevex.android.shared.BCActivity {
	private static final BCLog log = BCLog.uiLog;

	private String mReferrer;

	public static final String EXTRA_REFERRER_FROM = "referrer_from";

	PlayerApplication app;

	@Override
	public void startActivity(Intent intent, Bundle options) {
		// every activity should tell the next activity which referrer value this activity is using
		if ((mReferrer != null) || (intent.hasExtra(EXTRA_REFERRER_FROM))) {
			// carry on the referrer value
			intent.putExtra(EXTRA_REFERRER_FROM, mReferrer != null ? mReferrer : intent.getStringExtra(BCActivity.EXTRA_REFERRER_FROM));
		} else {
			intent.removeExtra(EXTRA_REFERRER_FROM);
		}

		super.startActivity(intent, options);
	}

	public PlayerApplication getApp() {
		if (app == null)
			app = (PlayerApplication) getApplication();
		return app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces any earlier referrer with the launching intent's extra, or null when the intent
		// has none.
		trackReferrer();
		// Remove the background to save a layer of overdraw.
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PlayerApplication app = getApp();
		if (app != null) {
			// The application treats this activity as current only between onResume and onPause.
			Controllers.stats().sessionStart();
			app.setCurrentActivity(this);
		}

		// Usage tracking runs only when an app id is configured, and the same check guards the
		// stop call in onPause.
		if (BuildConfig.HOCKEY_APP_ID != null) {
			Tracking.startUsage(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		PlayerApplication app = getApp();
		if (app != null) {
			Controllers.stats().sessionEnd();
			app.clearCurrentActivity(this);
		}

		if (BuildConfig.HOCKEY_APP_ID != null) {
			Tracking.stopUsage(this);
		}
	}

	/**
	 * The value set here is what startActivity passes on to later activities.
	 */
	public void startTrackingReferrer(String referrer) {
		mReferrer = referrer;
		log.i("BCActivity.startTrackingReferrer(", referrer, ")");
	}

	public void stopTrackingReferrer() {
		mReferrer = null;
		log.i("BCActivity.stopTrackingReferrer()");
	}

	public String getReferrerValue() {
		return mReferrer;
	}

	private void trackReferrer() {
		Intent i = getIntent();
		if ((i != null) && (i.getStringExtra(EXTRA_REFERRER_FROM) != null)) {
			mReferrer = i.getStringExtra(EXTRA_REFERRER_FROM);
			log.i("BCActivity.trackReferrer() found referrer:", mReferrer);
		} else {
			mReferrer = null;
		}
	}

	public void hideSoftInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			// Nothing happens when no view has focus, because the window token comes from the
			// focused view.
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
