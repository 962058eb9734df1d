/*
 * Shows the latest weekly show as a landing-page card, with a button that opens the show's
 * playlist and starts it playing. On build it renders any show the controller already holds. Each
 * time the window becomes visible it asks the controller for the latest show, showing a loading,
 * error or no-network message only while no show is on screen. While resumed it observes the
 * player and hides the play button when this show's playlist is already playing.
 */
package com.mivevex.android.landing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.BCWeeklyActivity;
import com.mivevex.android.controller.BCWeeklyController;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Utils;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.CachedImageView;

import java.util.Observable;
import java.util.Observer;

public class BCWeeklyModule extends LinearLayout implements Observer, BCLandingModule {

	PlayerApplication app;
	BCWeeklyController.BCWeeklyShow show;

	private View mPlayPause;

	public BCWeeklyModule(Context context) {
		super(context);
		build();
	}
	public BCWeeklyModule(Context context, AttributeSet attrs) {
		super(context, attrs);
		build();
	}
	protected void build() {
		Context c = getContext();
		inflate(c, R.layout.bcweekly_module, this);

		app = (PlayerApplication)c.getApplicationContext();

		// This local shadows the field; the field is set only inside renderShow.
		BCWeeklyController.BCWeeklyShow show = app.bcweekly().latest();
		if (show != null) {
			renderShow(show);
		}

		View v = findViewById(R.id.landing_bcweekly_show);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBCWeekly(false);
			}
		});

		mPlayPause = findViewById(R.id.playpause_back_landing);
		mPlayPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBCWeekly(true);
			}
		});
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility==View.VISIBLE) {
			tryLoading();
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		if (data instanceof Player.StateEvent) {
			Runnable ppVisibility = new Runnable() {
				@Override
				public void run() {
					// The check runs on the main looper, so the button's visibility always changes
					// on the UI thread whatever thread sent the event.
					if(show != null && app.player().isPlayingPlaylist('b', show.id)) {
						mPlayPause.setVisibility(GONE);
					} else {
						mPlayPause.setVisibility(VISIBLE);
					}
				}
			};
			new Handler(Looper.getMainLooper()).post(ppVisibility);
		}



	}

	protected void tryLoading() {
		if (app.network().isConnected()) {
			if (show == null) {
				// A show already rendered stays visible while the refresh runs.
				renderMessage(R.string.landing_label_bcweekly_loading);
			}
			app.bcweekly().loadLatest(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof BCWeeklyController.BCWeeklyShow) {
						renderShow((BCWeeklyController.BCWeeklyShow) msg.obj);
					} else if (msg.obj instanceof Throwable) {
						if (BCLog.on()) {
							BCLog.d("BCWeekly: error loading new show for module: " + msg.obj);
						}
						// Errors replace the card only when no show has been rendered; the message
						// depends on whether the network is connected.
						if (show == null) {
							if (app.network().isConnected()) {
								renderMessage(R.string.landing_label_bcweekly_other_error);
							} else {
								renderMessage(R.string.landing_label_bcweekly_no_network);
							}
						}
					}
				}
			});
		} else if (show == null) {
			renderMessage(R.string.landing_label_bcweekly_no_network);
		}
	}

	/**
	 * Swaps the card for a status text by showing the loading label and hiding the show panel.
	 */
	protected void renderMessage(int messageID) {
		app.views().setText(this, R.id.landing_bcweekly_loading, app, messageID);
		app.views().setVisibility(this, R.id.landing_bcweekly_loading, View.VISIBLE);
		app.views().setVisibility(this, R.id.landing_bcweekly_show, View.GONE);
	}

	protected void renderShow(BCWeeklyController.BCWeeklyShow show) {
		ViewUtils views = app.views();

		// Stored so update and showBCWeekly can match against this show's id.
		this.show = show;

		views.setVisibility(this, R.id.landing_bcweekly_loading, View.GONE);
		views.setVisibility(this, R.id.landing_bcweekly_show, View.VISIBLE);

		CachedImageView artImg = (CachedImageView) findViewById(R.id.bcweekly_art_landing);
		artImg.setImageCache("bcweekly_art");
		artImg.setImageId(show.showImageID);

		View v = findViewById(R.id.playpause_back_landing);
		if (v != null) {
			v.setBackgroundColor(show.color);
		}

		views.setText(this, R.id.landing_bcweekly_showtitle, show.subtitle);
		views.setText(this, R.id.landing_bcweekly_date, Utils.formatUTCDateShort(show.date, false));
		views.setText(this, R.id.bcweekly_duration_landing, Utils.formatDuration(show.duration, false));
		views.setText(this, R.id.bcweekly_desc_landing, show.desc);
		views.setText(this, R.id.bcweekly_credits_landing, Html.fromHtml(show.caption).toString());
	}

	protected void showBCWeekly(boolean autoPlay) {
		// Tapping the card opens the playlist screen with -1 and no autoplay. Only the play button
		// passes the show id, and that needs a rendered show.
		long showId = (autoPlay && show!=null) ? show.id : -1;
		app.views().showPlaylist(getContext(), BCWeeklyActivity.class, 'b', showId, -1, autoPlay);
	}

	// BCLandingModule
	@Override
	public void pauseModule() {
		// Pausing removes this observer, so play-button visibility stops updating until
		// resumeModule adds it back.
		app.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(Player player) {
				player.observable.deleteObserver(BCWeeklyModule.this);
			}
		});
	}

	@Override
	public void resumeModule() {
		app.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(Player player) {
				player.observable.addObserver(BCWeeklyModule.this);
			}
		});
	}

	@Override
	public void destroyModule() {
		app.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(Player player) {
				player.observable.deleteObserver(BCWeeklyModule.this);
			}
		});
	}
}
