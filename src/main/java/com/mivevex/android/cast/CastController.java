/*
 * Tracks Cast connection state for the whole app through one shared instance. The Cast SDK calls
 * onCastStateChanged(), which commits a new state at once, except NO_DEVICE_AVAILABLE, which waits
 * on a two-second timer. commitState() stores the state, switches the player between cast and
 * local output, and pushes a CastState object to every observer of the shared WeakObservable.
 * startMonitoring() registers the listener and commits the SDK's current state; stopMonitoring()
 * removes the listener. Button clicks open the route chooser or the controller dialog, depending
 * on the SDK's live state.
 */
package com.mivevex.android.cast;

import android.content.Context;
import android.os.CountDownTimer;

import com.mivevex.android.R;
import com.mivevex.tellato.player.Player;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;

import app.stats.StatsController;

/**
 * State integers passed to onCastStateChanged() and returned by getCastState() are compared
 * directly with the CastState constants, so those values must stay in step.
 */
public class CastController implements CastStateListener {

	public static final BCLog LOG = BCLog.DATA_LOG;

	/**
	 * Timer, flags and observable are per instance, so callers share state only through this
	 * object.
	 */
	public static final CastController INSTANCE = new CastController();

	/**
	 * Observable wrapper for CastState.
	 */
	public static class CastState {

		public static final int NO_DEVICE_AVAILABLE = 1;
		public static final int NOT_CONNECTED = 2;
		public static final int CONNECTING = 3;
		public static final int CONNECTED = 4;

		public final int state;
		public final String deviceName;

		public CastState(int state) {
			this.state = state;
			deviceName = null;
		}

		/**
		 * Rejects CONNECTED without a name, so any CONNECTED object carries a non-null deviceName;
		 * other states may have a null name.
		 */
		public CastState(int state, String deviceName) {
			if (state == CastState.CONNECTED && deviceName == null) {
				throw new IllegalStateException("device name must be specified for CONNECTED events");
			}
			this.state = state;
			this.deviceName = deviceName;
		}

		@Override
		public String toString() {
			switch (state) {
				case NO_DEVICE_AVAILABLE:
					return "NO_DEVICE_AVAILABLE";
				case NOT_CONNECTED:
					return "NOT_CONNECTED";
				case CONNECTING:
					return "CONNECTING";
				case CONNECTED:
					return "CONNECTED to " + deviceName;
				// Unknown values print as NO_DEVICE_AVAILABLE, whereas createState() maps unknown
				// values to NOT_CONNECTED.
				default:
					return "NO_DEVICE_AVAILABLE";
			}
		}
	}

	public CastContext castContext = null;
	/**
	 * Last committed state. It is written by commitState() and, after a failed start, directly by
	 * startMonitoring() without notifying observers.
	 */
	public int state;
	/**
	 * Set once NOT_CONNECTED is committed and never cleared in this class; from then on
	 * commitState() rewrites NO_DEVICE_AVAILABLE to NOT_CONNECTED.
	 */
	public boolean devicesSeen = false;
	/**
	 * These two flags make each analytics event fire at most once per controller instance.
	 */
	public boolean connectedReported = false;
	public boolean availableReported = false;

	public static BCLog getLogger() {
		return LOG;
	}

	public static CastController getInstance() {
		return INSTANCE;
	}

	// converts the SDK's state integers to CastState objects
	public final CastState createState(int state) {
		switch (state) {
			case CastState.NO_DEVICE_AVAILABLE:
				return new CastState(CastState.NO_DEVICE_AVAILABLE);
			case CastState.NOT_CONNECTED:
				return new CastState(CastState.NOT_CONNECTED);
			case CastState.CONNECTING:
				return new CastState(CastState.CONNECTING);
			case CastState.CONNECTED:
				// Only CONNECTED looks up a name; passing true makes the no-session path return a
				// placeholder, so the constructor's name check passes.
				return new CastState(CastState.CONNECTED, getDeviceName(true));
			default:
				// Unknown SDK values fall back to a nameless NOT_CONNECTED; for example, 7 gives
				// NOT_CONNECTED.
				return new CastState(CastState.NOT_CONNECTED);
		}
	}

	public String getDeviceName(boolean fillInUnknown) {
		// Reads the SDK's shared context rather than the castContext field; the null check covers
		// no shared instance being returned.
		CastContext ctx = CastContext.getSharedInstance();
		if (ctx != null) {
			CastSession sess = ctx.getSessionManager().getCurrentCastSession();
			if (sess != null && sess.getCastDevice() != null) {
				return sess.getCastDevice().getFriendlyName();
			}
		}
		// With false the caller gets null when there is no session or device; with true it gets
		// the literal placeholder name.
		return fillInUnknown ? "Unknown Device" : null;
	}

	/**
	 * Interval equals total time and onTick() does nothing, so this works as a single delay:
	 * onFinish() commits the held state after 2000 ms.
	 */
	public class CastStateTimer extends CountDownTimer {
		public final int state;
		public CastStateTimer(int state) {
			super(2000, 2000);
			this.state = state;
			getLogger().debug("CastController - timer created for state", state);
		}

		public void cancelTimer() {
			// Clears the controller's timer field, so a cancelled timer is no longer treated as
			// pending.
			timer = null;
			this.cancel();
			getLogger().debug("CastController - timer cancelled state", state);
		}

		@Override
		public void onFinish() {
			getLogger().debug("CastController - timer firing state", state);
			// Goes through commitState(), so the devicesSeen rewrite still applies to a delayed
			// NO_DEVICE_AVAILABLE.
			commitState(this.state);
			timer = null;
		}

		@Override
		public void onTick(long millisUntilFinished) {};
	}

	public CastStateTimer timer;

	public final WeakObservable observable = new WeakObservable("cast-controller");

	public WeakObservable getObservable() {
		return observable;
	}

	public void initialize(Context context) {
		try {
			// On failure castContext stays null, which makes onCastButtonClicked() return early
			// and lets startMonitoring() repeat the lookup.
			castContext = CastContext.getSharedInstance(context);
		} catch (RuntimeException e) {
			getLogger().errorException(e, "CastController - can't initialize");
		}
	}

	@Override
	public void onCastStateChanged(int cs) {
		getLogger().debug("CastController - state changed: ", cs);
		// Every change cancels a pending delayed commit. Example: NO_DEVICE_AVAILABLE at 0 s
		// starts the timer; NOT_CONNECTED at 1 s cancels it and commits at once, so the brief loss
		// never reaches observers.
		if (timer != null) {
			timer.cancelTimer();
		}
		// losing all devices is only committed after a delay
		if (cs == CastState.NO_DEVICE_AVAILABLE) {
			timer = new CastStateTimer(cs);
			timer.start();
		} else {
			commitState(cs);
		}

		// analytics events, each reported once
		if (cs == CastState.NOT_CONNECTED && !availableReported) {
			// Checked against the raw SDK value, not the rewritten state, so the first
			// NOT_CONNECTED callback records availability.
			availableReported = true;
			StatsController.getInstance().recordEvent("chromecast_available");
		}
		if (cs == CastState.CONNECTED && !connectedReported) {
			connectedReported = true;
			StatsController.getInstance().recordEvent("chromecast_connected");
		}
	}

	public void startMonitoring(Context context) {
		getLogger().debug("CastController - starting monitoring");
		try {
			if (castContext == null) {
				castContext = CastContext.getSharedInstance(context);
			}
			castContext.addCastStateListener(this);
			// Committing the current state sets observers and the player type without waiting for
			// the first callback.
			commitState(castContext.getCastState());
		} catch (RuntimeException e) {
			getLogger().errorException(e, "CastController - failed to start monitoring state");
			// taint internal state so we don't have any castUI options when there's a problem
			if (castContext != null) {
				try {
					castContext.removeCastStateListener(this);
				} catch (IllegalStateException e2) {
					getLogger().errorException(e2, "CastController - can't even unwind after initialize");
				}
			}
			// Set directly rather than through commitState(), so observers are not notified and
			// the player type is left unchanged.
			state = CastState.NO_DEVICE_AVAILABLE;
		}

	}

	public void stopMonitoring() {
		getLogger().debug("CastController - stopping monitoring");
		try {
			// If initialize never succeeded, castContext is null and this does nothing.
			if (castContext != null) {
				castContext.removeCastStateListener(this);
			}
		} catch (RuntimeException e) {
			getLogger().errorException(e, "CastController - attempted to stop, context is unavailable");
		}
	}

	public final void commitState(int cs) {
		// Example: after NOT_CONNECTED is committed, devicesSeen is true, so a later
		// NO_DEVICE_AVAILABLE is stored and sent as NOT_CONNECTED.
		if (cs == CastState.NO_DEVICE_AVAILABLE && devicesSeen) {
			getLogger().info("CastController - had devices available, rewriting state");
			// devices were seen before, so keep reporting them as available
			cs = CastState.NOT_CONNECTED;
			state = cs;
		} else if (cs == CastState.NOT_CONNECTED) {
			devicesSeen = true;
			state = cs;
		} else {
			state = cs;
		}
		// Only CONNECTED selects the cast player; CONNECTING and the rest select local. Player
		// type and observers are updated on every commit, even when the state is unchanged.
		Player.PlayerType target = (cs == CastState.CONNECTED) ? Player.PlayerType.CAST : Player.PlayerType.LOCAL;
		PlayerController.getInstance().setPlayerType(target);
		// Built from the stored state, so a CONNECTED event carries the device name looked up at
		// this moment.
		observable.notifyObservers(createState(state));
	}

	public CastState getState() {
		// Returns a new object each call; for CONNECTED this repeats the device-name lookup.
		return createState(state);
	}

	public void onCastButtonClicked(Context context) {
		if (castContext == null) {
			return;
		}
		// Decides from the SDK's live state, not the stored one, so delayed or rewritten states do
		// not affect the choice.
		if (castContext.getCastState() == CastState.CONNECTED) {
			showLegacyDialog(context);
		} else {
			showMediaRouteDialog(context);
		}
	}

	public final void showMediaRouteDialog(Context context) {
		// Offers only routes that support the remote playback control category.
		MediaRouteSelector selector = new MediaRouteSelector.Builder()
				.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();

		MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(context, R.style.CastDialogTheme);
		dialog.setRouteSelector(selector);
		dialog.show();
	}

	public final void showLegacyDialog(Context context) {
		MediaRouteControllerDialog rb = new MediaRouteControllerDialog(context, R.style.CastDialogTheme);
		rb.show();
	}
}
