/*
 * Shows the app's landing screen and keeps it in step with the activity lifecycle and the player.
 * When application startup succeeded, onCreate inflates the layout, sets up the action bar,
 * applies the launching intent and looks up four landing modules. onResume, onPause and onDestroy
 * then resume, pause and destroy all four modules together. onResume also registers with the
 * monkey controller and adds this activity as an observer of the player, and onPause removes both.
 * Player notifications reach update, which sets the module container's bottom padding to match the
 * now-playing bar. When startup failed, onPostResume shows the error in a dialog instead.
 */
package com.mivevex.android.landing;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.util.ActionBarUtils;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.NowPlaying;

import java.util.Observable;
import java.util.Observer;

public class LandingActivity extends BCActivity
  implements Observer, MonkeyController.IMonkeyHandler
{
  PlayerApplication app;
  ViewUtils views;
  /**
   * Set the first time the weekly module has a latest entry and the window background is cleared,
   * so the background is dropped at most once per activity instance.
   */
  boolean didRemoveBackground = false;
  private View mModuleContainer;
  private NowPlaying mNowPlayingView;
  DiscoverModule mDiscoverModule;
  BCLandingModule mMiniCollection;
  BCLandingModule mMiniFeed;
  BCLandingModule mBCWeekly;
  /**
   * -1 means the container's original left, top and right padding have not been captured yet;
   * update records them on its first run and afterwards only changes the bottom padding.
   */
  private int mModuleContainerPaddingLeft = -1;
  private int mModuleContainerPaddingTop = -1;
  private int mModuleContainerPaddingRight = -1;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.app = (PlayerApplication) this.getApplication();
    final Throwable startupError = this.app.startupError();
    // On a startup error nothing is inflated and every module field stays null; onPause and
    // onDestroy test mDiscoverModule for this, and onPostResume reports the error.
    if (startupError == null) {
      this.views = this.app.views();

      this.setContentView(R.layout.landing_activity);

      final View logo = this.views.setupActionBar(this, R.layout.action_bar_logo);
      this.views.setSecretLongClick(logo);
      final ActionBar ab = this.getActionBar();
      if (ab != null) {
        ab.setDisplayHomeAsUpEnabled(true);
      }

      // The launching intent is kept only when applyIntent reports that the view state changed,
      // the same rule onNewIntent uses; otherwise it is replaced by an empty Intent.
      if (! this.applyIntent(this.getIntent())) {
        this.setIntent(new Intent());
      }

      mModuleContainer = findViewById(R.id.module_container);
      mNowPlayingView = (NowPlaying) findViewById(R.id.nowplaying);
      mDiscoverModule = (DiscoverModule) findViewById(R.id.module_discover);
      mMiniCollection = (BCLandingModule) findViewById(R.id.module_collection);
      mMiniFeed = (BCLandingModule) findViewById(R.id.module_feed);
      mBCWeekly = (BCLandingModule) findViewById(R.id.module_bcweekly);
    }
  }

  @Override protected void onStart()
  {
    super.onStart();
  }

  @Override protected void onResume()
  {
    super.onResume();

    this.stopTrackingReferrer();

    // Gated on the startup error, because onCreate only looks up the modules when startup
    // succeeded.
    if (app.startupError() == null) {

      mDiscoverModule.resumeModule();
      mMiniCollection.resumeModule();
      mMiniFeed.resumeModule();
      mBCWeekly.resumeModule();

      if (( ! this.didRemoveBackground) && (this.app.bcweekly().latest() != null)) {
        this.didRemoveBackground = true;
        this.getWindow().setBackgroundDrawable(null);
      }

      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // Paired with onPause, which unregisters from the monkey controller and removes the player
      // observer.
      this.app.monkey().register(this);

      this.app.settings().setNavDepth(0, true);

      this.getApp().serverInfo().refresh();
      this.getApp().currencies().init();

      // The observer is attached only once the player is ready; from then on each player
      // notification calls update.
      app.getPlayer(new PlayerApplication.OnPlayerReady() {
          @Override public void onReady( final Player player )
          {
            player.observable.addObserver(
              LandingActivity.this);
          }
        });
    }
  }

  @Override protected void onPostResume()
  {
    super.onPostResume();

    final Throwable startupError = this.app.startupError();
    if (startupError != null) {
      Log.e("bandcamp",
            "startup exception: "+startupError.toString(),
            startupError);
      startupError.printStackTrace();
      final String message = getString(R.string.util_launch_sorry)+"\n\n"+startupError.toString();
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
             .setPositiveButton(R.string.dialog_string_ok,
                     new DialogInterface.OnClickListener() {
                         @Override public void onClick( DialogInterface dialog,
                                                        int id )
                         {
                           LandingActivity.this.finish();
                           // The activity is finished first, and then the startup error is
                           // rethrown from the click handler, wrapped in a RuntimeException, on
                           // the main thread.
                           throw new RuntimeException(startupError);
                         }
                       });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  @Override protected void onPause()
  {
    super.onPause();
    this.app.getPlayer(new PlayerApplication.OnPlayerReady() {
        @Override public void onReady( final Player player )
        {
          player.observable.deleteObserver(
            LandingActivity.this);
        }
      });
    this.app.monkey().unregister(this);
    // The four module fields are assigned together in onCreate, so this single null check covers
    // all of them.
    if (mDiscoverModule != null) {
      mDiscoverModule.pauseModule();
      mMiniCollection.pauseModule();
      mMiniFeed.pauseModule();
      mBCWeekly.pauseModule();
    }
  }

  @Override protected void onDestroy()
  {
    if (mDiscoverModule != null) {
      mDiscoverModule.destroyModule();
      mMiniCollection.destroyModule();
      mMiniFeed.destroyModule();
      mBCWeekly.destroyModule();
    }
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean response = true;
    switch (item.getItemId()) {
    // The home button is shown as up by onCreate, but here it opens settings. Other items go to
    // ActionBarUtils first, and super only sees items it did not handle; otherwise the result is
    // true.
    case android.R.id.home:
      this.app.views().showSettings(this);
      break;
    default:
      if (! ActionBarUtils.onOptionsItemSelected(this, item)) {
        response = super.onOptionsItemSelected(item);
      }
    }
    return response;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.landing_options, menu);
      final MenuItem search = menu.findItem(R.id.action_site_search);
      search.setVisible(Constants.SEARCH);
      return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onNewIntent( final Intent intent )
  {
    super.onNewIntent(intent);
    if (BCLog.on()) {
      BCLog.d("LandingActivity new intent "+intent);
    }
    // Only an intent that applyIntent reports as changing state replaces the activity's intent, so
    // getIntent keeps returning the last such intent.
    if (this.applyIntent(intent)) {
      // if our view state changed, we should persist this intent
      if(BCLog.on()) {
        BCLog.d("LandingActivity: saving new intent: " + intent);
      }
      this.setIntent(intent);
    }
  }

  /**
   * Returns true when the intent should be kept. That covers a MAIN launch, and a VIEW whose
   * non-null URI processLaunchUri does not handle. A VIEW with the custom scheme, a VIEW without
   * data, any other action and a null action all give false. Example: a VIEW of an https URI makes
   * processLaunchUri return false, and since the URI is non-null the result is true.
   */
  protected boolean applyIntent( final Intent intent )
  {
    super.onNewIntent(intent);

    boolean response = false;

    if (BCLog.on()) {
      BCLog.d("LandingActivity applying intent "+intent);
    }

    final String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action)) {
      final Uri uri = intent.getData();
      if (! this.processLaunchUri(uri)) {
        if (uri != null) {
          response = true;
          if (BCLog.on()) {
            BCLog.d("LandingActivity: unhandled intent URI: "+uri);
          }
        }
      }
    } else if (Intent.ACTION_MAIN.equals(action)) {
      // launched from the launcher: abandon any login in progress
      if (this.app.api().isLoggingIn()) {
        this.app.api().logout();
      }
      // A MAIN launch is always kept, whether or not a login was abandoned.
      response = true;
    } else if (action != null) {
      if(BCLog.on()) {
        BCLog.d("LandingActivity: unknown intent: " + action + " " + intent.getDataString());
      }
    }

    return response;
  }

  @Override
  public void update(Observable observable, Object data) {
    // Player notifications may arrive off the main thread, so the padding change runs directly on
    // the main thread and is otherwise posted to the container's message queue.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if(mModuleContainerPaddingLeft == -1) {
          mModuleContainerPaddingLeft = mModuleContainer.getPaddingLeft();
          mModuleContainerPaddingTop = mModuleContainer.getPaddingTop();
          mModuleContainerPaddingRight = mModuleContainer.getPaddingRight();
        }
        if (mNowPlayingView.getVisibility() == View.VISIBLE) {
          // While the now-playing bar is visible the bottom padding becomes 50 dp, converted to
          // pixels by views().dipToPixels; otherwise it is 0. The other three sides keep their
          // captured values.
          mModuleContainer.setPadding(mModuleContainerPaddingLeft, mModuleContainerPaddingTop, mModuleContainerPaddingRight, (int) app.views().dipToPixels(50f));
        } else {
          mModuleContainer.setPadding(mModuleContainerPaddingLeft, mModuleContainerPaddingTop, mModuleContainerPaddingRight, 0);
        }
      }
    };

    if(Looper.getMainLooper() == Looper.myLooper()) {
      runnable.run();
    } else {
      mModuleContainer.post(runnable);
    }
  }

  /**
   * Returns true for any non-null URI with the custom scheme checked below, whatever its host, and
   * false for a null URI or any other scheme.
   */
  protected boolean processLaunchUri( Uri uri )
  {
    boolean handled = true;
    if ((uri != null) && uri.getScheme().equals("x-bandcamp")) {

      if (BCLog.on()) {
        BCLog.d("handing x-bandcamp url: " + uri);
      }

      final String host = uri.getHost();
      if ("open".equals(host)) {
        /* handled already; do nothing */;
      }
      else {
        handled = true;
        if (BCLog.on()) {
          BCLog.w("LandingActivity: unknown bandcamp url received: " + uri);
        }

      }
    }
    else {
      handled = false;
    }

    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    BCLog.d("landing activity result: " + String.valueOf(requestCode) + " " + String.valueOf(resultCode) + " " + String.valueOf(data));
    // The discover module sees the result first; super receives it only when the module reports it
    // as not handled.
    if (! mDiscoverModule.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  // Monkey test
  @Override public void monkeyTestAction( MonkeyController monkey )
  {
    if (BCLog.on()) {
      BCLog.d("LandingActivity Monkey");
    }
    // Math.random returns values in [0,1), so about 15% of calls click the collection entry and
    // the rest do nothing.
    final double chance = Math.random();
    if (chance < 0.15) {
      this.findViewById(R.id.landing_collection).performClick();
    }
  }
}
