/*
 * Activity base that keeps a referrer string, follows network, download and playlist events, and
 * shows snackbars for them. It observes the network monitor, the audio cache events and the
 * playlist updates only between onResume and onPause. update hands work to the main thread before
 * acting on it. The referrer is read from the launch intent's referrer_from extra in onCreate and
 * written into each intent passed to startActivity(Intent, Bundle).
 */
package app.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import activity.BaseActivity;
import api.Controllers;
import app.collection.model.ItemIds;
import events.DownloadItemEvent;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import platform.NetworkMonitor;

import java.util.Observable;
import java.util.Observer;

// base class for any activity that needs to stay up to date with certain events
public abstract class TrackingActivity extends BaseActivity implements Observer {
	public static final BCLog log = BCLog.UI_LOG;

	/**
	 * Null when no referrer is tracked; set from the launch intent or by startTrackingReferrer,
	 * and cleared by stopTrackingReferrer.
	 */
	public String referrer;
	/**
	 * Whether the network was connected at the latest check. It is refreshed in onCreate, onResume
	 * and on each platform event.
	 */
	public boolean networkConnected = true;


	public String getReferrerValue() {
		return referrer;
	}

	/**
	 * REMOVED shows the removed snackbar for a non-query key, or for a query key whose playlist
	 * entry still exists. DOWNLOADED shows the complete snackbar, and other types do nothing.
	 */
	public void handleDownloadEvent(DownloadItemEvent event) {
		String key = event.getKey();
		switch (event.getType()) {
			case REMOVED:
				if (!ItemIds.isQueryId(key) || ModelController.getInstance().hasPlaylistEntry(key)) {
					showDownloadRemovedSnackbar();
				}
				break;

			case DOWNLOADED:
				showDownloadCompleteSnackbar(key);
				break;

			default:
				break;
		}
	}

	/**
	 * Does nothing when no view has focus.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hide keyboard from the view that has the current focus.
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		trackReferrer();
		getWindow().setBackgroundDrawable(null);
		// Read here so networkConnected holds a current value from creation, before the first
		// onResume.
		networkConnected = Platform.getNetwork().isConnected();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Removing the three observers added in onResume stops update from running while the
		// activity is paused.
		Platform.getNetwork().removeObserver(this);
		AudioCache.getInstance().getObservableEvents().deleteObserver(this);
		ModelController.getInstance().getPlaylistUpdates().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed here because network changes during the pause were not observed.
		networkConnected = Platform.getNetwork().isConnected();
		Platform.getNetwork().addObserver(this);
		AudioCache.getInstance().getObservableEvents().addObserver(this);
		ModelController.getInstance().getPlaylistUpdates().addObserver(this);
	}

	/**
	 * The message form depends on what the key yields. A title and an artist give the full
	 * message, a title alone gives the title-only message, and a null key or an empty title gives
	 * the fallback. A key whose entry is missing logs a warning and shows nothing.
	 */
	public void showDownloadCompleteSnackbar(String key) {
		View snackbarHook = findViewById(R.id.snackbar_hook);

		// With neither hook view present, no snackbar is shown.
		if (snackbarHook == null) {
			// fall back to the root container
			snackbarHook = findViewById(R.id.root_container);
			if (snackbarHook == null) {
				return;
			}
		}

		String downloadTitle = "";
		String downloadArtist = "";
		// A query id is looked up as a playlist and gives only a title, so the artist stays empty.
		if (ItemIds.isQueryId(key)) {
			CollectionEntry playlist = ModelController.getInstance().getPlaylistEntry(key);
			if (playlist == null) {
				log.warn("showDownloadCompleteSnackbar: playlist item not found for key", key);
				return;
			}

			downloadTitle = playlist.getTitle();
		} else if (key != null) {
			CollectionEntry item = ModelController.getInstance().getCollectionEntry(key);
			if (item == null) {
				log.warn("showDownloadCompleteSnackbar: collection item not found for key", key);
				return;
			}

			downloadTitle = item.getTitle();
			downloadArtist = item.getArtist();
		}
		String msg;
		if (downloadArtist != null && !downloadArtist.isEmpty() &&
				downloadTitle != null && !downloadTitle.isEmpty()) {
			msg = getString(R.string.label_snackbar_download_complete, downloadTitle, downloadArtist);
		} else if (downloadTitle != null && !downloadTitle.isEmpty()) {
			msg = getString(R.string.label_snackbar_download_complete_title_only, downloadTitle);
		} else {
			msg = getString(R.string.label_snackbar_download_complete_fallback);
		}

		Snackbar downloadCompleteSnackbar = Snackbar.make(
				snackbarHook,
				msg,
				BaseTransientBottomBar.LENGTH_INDEFINITE
		);
		View snackbarView = downloadCompleteSnackbar.getView();
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setLineSpacing(6f, 1f);
		textView.setTextSize(14);
		// Overrides the indefinite length given to make, so the bar closes after 7 seconds.
		downloadCompleteSnackbar.setDuration(7000); // ms
		downloadCompleteSnackbar.setActionTextColor(getResources().getColor(R.color.shared_bc_aqua));
		// The downloads action opens the collection's secondary tab.
		downloadCompleteSnackbar.setAction("downloads", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TellaTo.getInstance().openCollectionSecondaryTab();
			}
		});
		downloadCompleteSnackbar.show();
	}

	@SuppressLint("WrongConstant")
	public void showDownloadRemovedSnackbar() {
		View snackbarHook = findViewById(R.id.snackbar_hook);

		if (snackbarHook == null) {
			// fall back to the root container
			snackbarHook = findViewById(R.id.root_container);
			if (snackbarHook == null) {
				return;
			}
		}

		Snackbar downloadRemovedSnackbar = Snackbar.make(
				snackbarHook,
				R.string.label_snackbar_download_removed,
				Snackbar.LENGTH_SHORT
		);
		View snackbarView = downloadRemovedSnackbar.getView();
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextSize(14);
		downloadRemovedSnackbar.setDuration(4000); // ms
		downloadRemovedSnackbar.show();
	}

	/**
	 * An empty name shows as Playlist in the message.
	 */
	public void showPlaylistDeletedSnackbar(String name) {
		View snackbarHook = findViewById(R.id.snackbar_hook);
		if (snackbarHook == null) {
			// fall back to the root container
			snackbarHook = findViewById(R.id.root_container);
			if (snackbarHook == null) {
				return;
			}
		}

		String playlistName;
		if (name.isEmpty()) {
			playlistName = "Playlist";
		} else {
			playlistName = name;
		}
		String msg = getString(R.string.label_snackbar_playlist_deleted, playlistName);
		Snackbar playlistDeletedSnackbar = Snackbar.make(
				snackbarHook,
				msg,
				BaseTransientBottomBar.LENGTH_SHORT
		);
		View snackbarView = playlistDeletedSnackbar.getView();
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextSize(14);
		playlistDeletedSnackbar.setDuration(4000); // ms

		playlistDeletedSnackbar.show();
	}

	public void startTrackingReferrer(String referrer) {
		this.referrer = referrer;
		log.info("BCActivity.startTrackingReferrer(", referrer, ")");
	}

	/**
	 * The condition reduces to: a referrer is tracked, or the intent already has one. For example,
	 * tracking "feed" overwrites an intent's "search" with "feed". When nothing is tracked, the
	 * intent keeps its own value. When neither exists, the extra is removed.
	 */
	@Override
	public void startActivity(Intent intent, Bundle bundle) {
		// if we are currently tracking a referrer and the intent doesn't explicitly declare a referrer or
		// if the intent does not declare a referrer, but we are currently tracking one
		// then set the referrer (which could be null if the intent explicitly clears it)
		if ((referrer != null && !intent.hasExtra("referrer_from")) || intent.hasExtra("referrer_from")) {
			intent.putExtra("referrer_from", referrer != null ? referrer : intent.getStringExtra("referrer_from"));
		} else {
			// if no referrer and new intent doesn't explicitly declare one then
			// clear any existing explicit referrers
			intent.removeExtra("referrer_from");
		}
		super.startActivity(intent, bundle);
	}

	public void stopTrackingReferrer() {
		referrer = null;
		log.info("BCActivity.stopTrackingReferrer()");
	}

	/**
	 * Final, so subclasses cannot change how onCreate picks up the referrer; a missing extra
	 * clears it.
	 */
	public final void trackReferrer() {
		Intent intent = getIntent();
		if (intent != null && intent.getStringExtra("referrer_from") != null) {
			referrer = intent.getStringExtra("referrer_from");
			log.info("BCActivity.trackReferrer() found referrer:", referrer);
		} else {
			referrer = null;
		}
	}

	/**
	 * UI work is posted to the main looper so it runs on the main thread whichever thread sent the
	 * notification. A network event refreshes networkConnected and shows the offline snackbar only
	 * when offline; regaining the connection shows nothing.
	 */
	@Override
	public void update(Observable observable, final Object event) {
		if (event instanceof NetworkMonitor.PlatformEvent) {
			networkConnected = Platform.getNetwork().isConnected();
			if (!networkConnected) {
				(new Handler(Looper.getMainLooper())).post(new Runnable() {
					@Override
					public void run() {
						Controllers.getViewUtils().showOfflineSnackbar(TrackingActivity.this);
					}
				});

				return;
			}
		} else if (event instanceof DownloadItemEvent) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					handleDownloadEvent((DownloadItemEvent)event);
				}
			});
		} else if (event instanceof ModelController.PlaylistDeletedEvent) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					ModelController.PlaylistDeletedEvent deletedEvent = (ModelController.PlaylistDeletedEvent) event;
					// Only a playlist deleted here, not by a server change, gets the deleted
					// snackbar, named by its title.
					if (!deletedEvent.isServerChange()) {
						String name = deletedEvent.getTitle();
						showPlaylistDeletedSnackbar(name);
					}
				}
			});
		}
	}
}
