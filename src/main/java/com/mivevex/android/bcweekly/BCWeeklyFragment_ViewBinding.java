/*
 * Binds BCWeeklyFragment to its layout: the constructor looks up each required view by ID, casts
 * it into the matching fragment field, and attaches a debouncing click listener on the art view
 * that calls onBCWeeklyArtClick. unbind reverses this once, clearing the fields and the listener.
 */
package com.mivevex.android.bcweekly;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.shared.player.widgets.PlayPauseButton;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.shared.player.widgets.SeekBar;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.google.android.material.appbar.AppBarLayout;

public class BCWeeklyFragment_ViewBinding implements Unbinder {
	private BCWeeklyFragment target;

	/**
	 * Kept so unbind can detach the click listener.
	 */
	private View artView;

	public BCWeeklyFragment_ViewBinding(final BCWeeklyFragment target, View source) {
		this.target = target;

		// Each lookup throws if the view is missing or of the wrong type, naming the field in the
		// message.
		target.mAppbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppbar'", AppBarLayout.class);
		target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		target.mDisplay = Utils.findRequiredViewAsType(source, R.id.display, "field 'mDisplay'", RecyclerView.class);
		target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", DelayedProgressOverlay.class);
		View view;
		view = Utils.findRequiredView(source, R.id.bcweekly_art, "field 'mArt' and method 'onBCWeeklyArtClick'");
		target.mArt = Utils.castView(view, R.id.bcweekly_art, "field 'mArt'", ImageView.class);
		artView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(final View clicked) {
				target.onBCWeeklyArtClick();
			}
		});
		target.mArtCloud = Utils.findRequiredViewAsType(source, R.id.bcweekly_art_cloud, "field 'mArtCloud'", ImageView.class);
		target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerView'", PlayerView.class);
		target.mPlayPause = Utils.findRequiredViewAsType(source, R.id.playerview_playpause, "field 'mPlayPause'", PlayPauseButton.class);
		target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.playerview_seekbar, "field 'mSeekBar'", SeekBar.class);
	}

	@Override
	public void unbind() {
		BCWeeklyFragment target = this.target;
		// A second unbind throws; target is cleared first so any later call hits this check.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mAppbar = null;
		target.mToolbar = null;
		target.mDisplay = null;
		target.mProgress = null;
		target.mArt = null;
		target.mArtCloud = null;
		target.mPlayerView = null;
		target.mPlayPause = null;
		target.mSeekBar = null;

		// Removing the listener stops the art view from holding a reference to the fragment.
		artView.setOnClickListener(null);
		artView = null;
	}
}
