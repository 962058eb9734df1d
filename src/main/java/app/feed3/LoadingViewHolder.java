/*
 * Footer row that shows a loading animation at the end of the feed after a delay. The constructor
 * loads an animation drawable asynchronously; if the result is null it falls back to a 30 dp
 * platform progress drawable. Each bind hides the progress view and schedules
 * `showProgressRunnable` 500 ms later, so a load that finishes sooner never shows it. `getStory`
 * returns null because the row carries no story.
 */
package app.feed3;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import api.Controllers;
import com.mivevex.android.R;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.home.data.story.Story;

public class LoadingViewHolder extends StoryViewHolder {
	private final View progressView;

	private Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// If the view has detached before this posts, bail.
			if (LoadingViewHolder.this.progressView.getWindowToken() == null) return;
			LoadingViewHolder.this.progressView.setVisibility(View.VISIBLE);
		}
	};

	public LoadingViewHolder(View itemView) {
		super(itemView);

		progressView = itemView.findViewById(R.id.feed_load_more_progress);

		Controllers.getViewUtils().loadMonimation().addSuccessListener(new Promise.MainThreadSuccessListener<Drawable>() {
			@Override
			public void onSuccessOnMainThread(Drawable drawable) {
				// A null result means no animation is available; the view then uses the platform
				// `progress_horizontal` drawable at a fixed 30 by 30 dp.
				if (drawable != null) {
					LoadingViewHolder.this.progressView.setBackground(drawable);
					((AnimationDrawable) LoadingViewHolder.this.progressView.getBackground()).start();
				} else {
					LoadingViewHolder.this.progressView.setBackgroundResource(android.R.drawable.progress_horizontal);
					ViewGroup.LayoutParams params = LoadingViewHolder.this.progressView.getLayoutParams();
					ViewUtils viewUtils = Controllers.getViewUtils();
					params.width = (int) viewUtils.dpToPx(30);
					params.height = (int) viewUtils.dpToPx(30);
					LoadingViewHolder.this.progressView.setLayoutParams(params);
				}
			}
		});
	}

	@Override
	public Story getStory() {
		return null;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story s, boolean isAnimated, View.OnClickListener clickListener) {
		// Removing the pending runnable first makes each bind restart the 500 ms delay instead of
		// queuing a second show.
		progressView.removeCallbacks(showProgressRunnable);
		progressView.setVisibility(View.GONE);
		progressView.postDelayed(showProgressRunnable, 500);
	}
}
