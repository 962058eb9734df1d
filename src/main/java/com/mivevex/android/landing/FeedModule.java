/*
 * Landing-screen view for a mini feed summary, shown only when Constants.FEED is on and the API
 * reports a login. On resume it posts a full sync, skipped within a minute of the last completed
 * one, then refreshes at once and starts a runnable that reposts itself every 60 seconds until
 * pause. The mini-feed sync is given this object as its Callable, and call() hands updateMiniFeed
 * to the main thread. Pausing stops the controller's polling and the refresh loop.
 */
package com.mivevex.android.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.MiniFeed;
import com.mivevex.android.nufeed.FeedActivity;
import com.mivevex.android.nufeed.FeedAdapter;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.widget.feed.MiniFeedView;

import java.util.concurrent.Callable;

public class FeedModule extends LinearLayout implements BCLandingModule, Callable<Boolean> {

  PlayerApplication app;

  /*
   * Boilerplate constructors so the view can be part of a layout.
   */
  public FeedModule(Context context) {
    super(context);
    init();
  }

  public FeedModule(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FeedModule(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    Context c = getContext();
    app = (PlayerApplication) c.getApplicationContext();

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The layout is inflated only here, so with FEED off mMiniFeedView stays null and the module
    // stays hidden.
    if (Constants.FEED) {
      build();
    } else {
      setVisibility(View.GONE);
    }
  }

  protected void build() {
    inflate(getContext(), R.layout.feed_module, this);
    mMiniFeedView = (MiniFeedView) findViewById(R.id.mini_feed);
    // Logged out hides the module but still wires the click listener, so it works once the module
    // is shown again.
    if (!app.api().loggedIn()) {
      setVisibility(View.GONE);
    }

    if (mMiniFeedView != null) {
      mMiniFeedView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Context c = getContext();
          PlayerApplication app = (PlayerApplication) c.getApplicationContext();

          Intent out = new Intent(c, FeedActivity.class);
          out.setAction(Intent.ACTION_VIEW);
          c.startActivity(out);
        }
      });
    }
  }

  public void updateMiniFeed() {

    MiniFeed feed = app.feed().getMiniFeedModel();

    if (!app.api().loggedIn()) {
      setVisibility(View.GONE);
    } else if (feed.stories.size() <= 0 && feed.messages.size() <= 0) {
      setVisibility(View.GONE);
    } else {
      if (mMiniFeedView != null) {
        mMiniFeedView.setMiniFeed(feed);
      }
      setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void resumeModule() {
    if (BCLog.on())
      BCLog.i("FeedModule: resumed");

    // With Constants.FEED false the module was hidden at inflation and stays so, syncing nothing.
    if (!Constants.FEED) {
      return;
    }

    if (app.api().loggedIn()) {
      if (BCLog.on())
        BCLog.i("FeedModule: visible, logged in, posting sync runnable.");
      // lastSync starts at 0, so the first resume always syncs. With lastSync at 10:00:00 and a
      // resume at 10:00:30, the sum is 10:01:00, which is later than now, so the sync is skipped.
      if (lastSync + 60000 < System.currentTimeMillis()) {
        postDelayed(syncFeed, 1000);
      }
      setVisibility(View.VISIBLE);
    } else {
      if (BCLog.on())
        BCLog.i("FeedModule: visible, not logged in, setting invisible.");

      setVisibility(View.GONE);
    }
    updateMiniFeed();
    startUpdating();
  }

  private void startUpdating() {
    // The flag keeps a second resume without a pause from starting another loop.
    if (!mDoUpdates) {
      mDoUpdates = true;
      mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
          // Checking the flag on each run lets stopUpdating end the loop at its next firing
          // without removing queued callbacks.
          if (mDoUpdates) {
            updateMiniFeed();
            postDelayed(mUpdateRunnable, 60 * 1000);
          }
        }
      };
      post(mUpdateRunnable);
    }
  }

  private void stopUpdating() {
    mDoUpdates = false;
  }

  @Override
  public void pauseModule() {
    if (BCLog.on())
      BCLog.i("FeedModule: paused");

    app.feed().stopPolling();
    stopUpdating();
  }

  @Override
  public void destroyModule() {

  }

  Runnable syncFeed = new Runnable() {
    @Override
    public void run() {
      if (BCLog.on())
        BCLog.i("FeedModule: sync runnable called");
      app.feed().syncMiniFeed(FeedModule.this);
      app.feed().syncFeed(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          // lastSync is set only when the full sync's callback runs, so a sync that never
          // completes leaves the one-minute throttle open.
          lastSync = System.currentTimeMillis();
          if (BCLog.on())
            BCLog.i("Precaching the first story's images for the feed.");
          FeedAdapter.precacheFeedImages(getContext(), app.feed().getFeedModel(), 0, 1);
          return true;
        }
      }, false);

      // The suggested-fan feed is synced only until the controller reports its first-time run
      // finished.
      if (!app.feed().isFirstTimeFinished()) {
        app.feed().syncSuggestedFanFeed(null, false);
      }
      app.feed().startPolling();
    }
  };

  private MiniFeedView mMiniFeedView;
  private Runnable mUpdateRunnable;
  private boolean mDoUpdates = false;
  private long lastSync = 0;

  @Override
  public Boolean call() throws Exception {
    if (BCLog.on())
      BCLog.i("FeedModule: Sync called .call");
    // call() may arrive off the main thread, so the view update is posted to the main looper; it
    // returns true without waiting for that update.
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        updateMiniFeed();
      }
    };

    mainHandler.post(myRunnable);
    return true;
  }
}
