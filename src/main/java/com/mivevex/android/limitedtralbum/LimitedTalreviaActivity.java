/*
 * Shows the limited version of an item page, filled in from a VIEW intent. applyIntent hides the
 * custom action bar's art, title, artist and credit line, then asks the app's info controller to
 * resolve the intent. On success setTalrevia fills those views and the share button. If the
 * failure is an OwnedTalreviaException, the full TalreviaActivity opens for the same item and this
 * activity finishes. onAttachFragment keeps the page fragment, and onStart hooks its list to a
 * scroll listener that slides the art icon into the bar once the first row scrolls away. Monkey
 * test actions drive the fragment at random.
 */
package com.mivevex.android.limitedtralbum;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.controller.TalreviaInfoController;
import com.mivevex.android.model.tralbuminfo.TalreviaInfo;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.DoneAnimatorListener;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.android.widget.CachedImageView;

import java.util.Date;

/**
 * Talrevia page for the limited view. It loads details from a VIEW intent, fills the custom action
 * bar, and redirects to the full TalreviaActivity when the item is owned.
 */
public class LimitedTalreviaActivity extends BCActivity implements
                                                        MonkeyController.IMonkeyTouchHandler,
                                                        MonkeyController.IMonkeyHandler
{
  PlayerApplication mApp;
  ListView mListView;
  LimitedTalreviaFragment mTalreviaFragment;
  /**
   * Art id of the latest loaded item; the scroll listener hides the bar icon while it is null.
   */
  Long mActionBarArtID;
  CachedImageView mActionBarIcon;
  /**
   * Non-null while an icon slide is running. Both scroll branches require it to be null, so a new
   * slide never starts over a running one, and each end listener clears it.
   */
  private ViewPropertyAnimator actionBarIconAnimator;
  private boolean mIsStopped;
  private Date monkeyStartTime;
  /**
   * Added to the resume time in onResume to give monkeyStartTime; at 0, monkey actions may begin
   * right after resume.
   */
  private int monkeyStartDelay = 0;
  private MonkeyController.MonkeyTouchDetector mMonkeyTouchDetector;
  private MonkeyController.MonkeyTouchDetector monkeyTouchDetector;
  /**
   * Static, so it can be set before any instance exists; the next instance to resume runs it once
   * and then clears it.
   */
  private static OnResumeRunnable sOnResumeRunnable;
  private TalreviaInfo mDeets;

  /**
   * Only scroll-state changes move the icon, since onScroll is empty. The icon is therefore
   * checked when scrolling starts, flings or settles, not on every scrolled frame.
   */
  protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    CachedImageView actionBarIcon;
    Bitmap thumb;

    @Override public void onScrollStateChanged( AbsListView view, int scrollState )
    {
      // The icon view is looked up lazily from the custom action bar and cached; while the bar has
      // no such view, the listener does nothing.
      if (actionBarIcon == null) {
        final ActionBar ab = getActionBar();
        if (ab != null) {
          final View titles = ab.getCustomView();
          if (titles != null) {
            final View v = titles.findViewById(R.id.talrevia_navbar_art);
            if (v instanceof CachedImageView) {
              actionBarIcon = (CachedImageView) v;
            }
          }
        }
        if (actionBarIcon == null) {
          return;
        }
      }

      if ((mActionBarArtID == null) ||
          (mListView.getCount() == 0))
      {
        actionBarIcon.setVisibility(View.GONE);
        return;
      }

      // Cache name, thumb size (the layout width) and image id are applied on every state change,
      // before visibility is decided.
      actionBarIcon.setImageCache("ephemeral_art");
      actionBarIcon.setThumbSize(actionBarIcon.getLayoutParams().width);
      actionBarIcon.setImageId(mActionBarArtID);

      final int firstVisible = view.getFirstVisiblePosition();
      // Past the first row with the icon hidden, the icon slides in from the left. Example: with a
      // layout width of 48 px it starts at translationX -48 and alpha 0, then animates to 0 and 1.
      if ((firstVisible > 0) &&
          (actionBarIcon.getVisibility() == View.GONE) &&
          (actionBarIconAnimator == null))
      {
        actionBarIcon.setVisibility(View.VISIBLE);
        actionBarIcon.setAlpha(0);
        actionBarIcon.setTranslationX(-actionBarIcon.getLayoutParams().width);
        actionBarIconAnimator = actionBarIcon.animate().alpha(1).translationX(0);
        actionBarIconAnimator.setListener(new DoneAnimatorListener() {
          @Override public void onAnimationEnd( Animator animation )
          {
            actionBarIconAnimator = null;
          }
        });
      }
      else if ((firstVisible == 0) &&
               (actionBarIcon.getVisibility() == View.VISIBLE) &&
               (actionBarIconAnimator == null))
      {
        actionBarIconAnimator = actionBarIcon.animate().alpha(0).translationX(-actionBarIcon.getLayoutParams().width);
        actionBarIconAnimator.setListener(new DoneAnimatorListener() {
          @Override public void onAnimationEnd( Animator animation )
          {
            actionBarIcon.setVisibility(View.GONE);
            actionBarIconAnimator = null;
          }
        });
      }
    }

    @Override
    public void onScroll( AbsListView view,
                          int firstVisibleItem,
                          int visibleItemCount,
                          int totalItemCount )
    {}
  };

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);
    if (BCLog.on()) {
      BCLog.d("TalreviaActivity created");
    }

    mApp = (PlayerApplication) this.getApplication();

    this.setContentView(R.layout.limited_talrevia_activity);
    this.getWindow().setBackgroundDrawable(null);

    View v;
    final View actionBarItem = mApp.views().setupActionBar(
      this,
      R.layout.talrevia_action_bar);
    if (actionBarItem != null) {
      actionBarItem.setLayoutParams(new ActionBar.LayoutParams(Gravity.LEFT));
      // Tapping the art or the title block jumps the list to its first row; mListView stays unset
      // until onStart finds the fragment's list, hence the null check.
      final View.OnClickListener scrollToTop = new View.OnClickListener() {
        @Override public void onClick( View v )
        {
          if (mListView != null) {
            mListView.setSelection(0);
          }
        }
      };

      v = actionBarItem.findViewById(R.id.talrevia_navbar_art);
      if (v instanceof CachedImageView) {
        mActionBarIcon = (CachedImageView) v;
        mActionBarIcon.setImageCache("collection_art");
        mActionBarIcon.setThumbSize(mActionBarIcon.getLayoutParams().width);
        mActionBarIcon.setOnClickListener(scrollToTop);
      }

      v = actionBarItem.findViewById(R.id.talrevia_navbar_title_container);
      if (v != null) {
        v.setOnClickListener(scrollToTop);
      }
    }

    mMonkeyTouchDetector = new MonkeyController.MonkeyTouchDetector(this);

    // Applied last, so the custom action bar views it hides already exist.
    this.applyIntent(this.getIntent());
  }

  @Override
  public void onAttachFragment( Fragment fragment )
  {
    if (fragment instanceof LimitedTalreviaFragment)
    {
      // The fragment kept here supplies the list in onStart and receives new intents and monkey
      // actions.
      mTalreviaFragment = (LimitedTalreviaFragment) fragment;
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    mIsStopped = false;

    // The list is only reachable once the fragment is attached, and the listener is attached again
    // on every start.
    if (mTalreviaFragment != null)
    {
      mListView = mTalreviaFragment.getListView();
      if (mListView != null) {
        mListView.setOnScrollListener(this.scrollListener);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (mTalreviaFragment != null) {
      mTalreviaFragment.onResume();
    }

    // Monkey actions are skipped until this time; see monkeyTestAction.
    monkeyStartTime = new Date();
    monkeyStartTime.setTime(monkeyStartTime.getTime() + monkeyStartDelay);

    mApp.monkey().register(this);

    if (sOnResumeRunnable != null) {
      sOnResumeRunnable.run(this);
      sOnResumeRunnable = null;
    }
  }

  @Override protected void onPause()
  {
    // Unregistering before super stops monkey actions before the activity pauses.
    mApp.monkey().unregister(this);

    super.onPause();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Stays true between onStop and the next onStart; read through isStopped.
    mIsStopped = true;
  }

  public interface OnResumeRunnable {
    public void run( Context context );
  }
  public static void setOnResumeRunnable( OnResumeRunnable r )
  {
    sOnResumeRunnable = r;
  }

  @Override
  protected void onNewIntent( final Intent intent )
  {
    super.onNewIntent(intent);
    // setIntent comes first so getIntent returns the new intent; then both the action bar and the
    // fragment apply it.
    this.setIntent(intent);
    this.applyIntent(intent);
    if (mTalreviaFragment != null)
    {
      mTalreviaFragment.applyIntent(intent);
    }
  }

  protected void applyIntent( final Intent intent )
  {
    // Only VIEW intents load talrevia data; a null intent or any other action leaves the bar as it
    // is.
    if (
      (intent != null) &&
      Intent.ACTION_VIEW.equals(intent.getAction())
    )
    {

      //Leaving off the art on intent until it's loaded from the API call
      final ActionBar ab = getActionBar();
      if (ab != null) {
        final View titles = ab.getCustomView();
        if (titles != null) {
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_art, View.GONE);
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_title, View.GONE);
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_artist, View.GONE);
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_credit_by, View.GONE);
        }
      }

      // Both listeners run on the main thread. Failures other than OwnedTalreviaException are
      // ignored and leave the bar items hidden.
      mApp.talreviaInfo().intentTalreviaInfo(intent).addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaInfo>() {
        @Override
        public void onSuccessOnMainThread(TalreviaInfo data) {
          setTalrevia(data);
        }
      }).addFailureListener(new Promise.MainThreadFailureListener() {
        @Override
        public void onFailureOnMainThread(String exceptionName, Throwable exception) {
          if(exception instanceof TalreviaInfoController.OwnedTalreviaException) {
            // if a user is looking at an owned purchase page, redirect them to it
            TalreviaInfoController.OwnedTalreviaException ownedException = (TalreviaInfoController.OwnedTalreviaException)exception;
            // Opens the full page for the same type and id, then finishes so this limited page is
            // removed from the back stack.
            startActivity(mApp.views().buildTalreviaIntent(ownedException.talreviaType, ownedException.talreviaId, null, TalreviaActivity.class));
            LimitedTalreviaActivity.this.finish();
          }
        }
      });
    }
  }

  protected void setTalrevia( final TalreviaInfo deets )
  {
    // Stored even when null; a null value returns early and leaves the bar items hidden by
    // applyIntent.
    mDeets = deets;

    if (deets == null) {
      return;
    }

    final ActionBar ab = getActionBar();
    if (ab != null) {
      final View titles = ab.getCustomView();
      if (titles != null) {
        mApp.views().setText(titles, R.id.talrevia_navbar_title, deets.getTitle());
        mApp.views().setVisibility(titles, R.id.talrevia_navbar_title, View.VISIBLE);
        mApp.views().setVisibility(titles, R.id.talrevia_navbar_artist, View.VISIBLE);
        mApp.views().setVisibility(titles, R.id.talrevia_navbar_credit_by, View.VISIBLE);
        mApp.views().setText(titles, R.id.talrevia_navbar_artist, deets.getTalreviaArtist());
        if (mActionBarIcon != null) {
          // Updated only when the icon view exists; the scroll listener also reads it to decide
          // whether to show the icon.
          mActionBarArtID = deets.getArtId();
          if (mActionBarArtID != null) {
            mActionBarIcon.setImageId(mActionBarArtID);
          }
          else {
            mActionBarIcon.setVisibility(View.GONE);
          }
        }
        final View.OnClickListener sharePage = new View.OnClickListener() {
          @Override public void onClick( View v )
          {
            Intent intent = mApp.views().talreviaInfoShareIntent(deets);
            // The chooser opens and the share event is recorded only when a share intent could be
            // built.
            if (intent != null) {
              intent = Intent.createChooser(intent, getString(R.string.util_share_dialog_title));
              startActivity(intent);

              mApp.stats().recordEvent("share_talrevia");
            }
          }
        };
        // The share button appears only when the item has a URL.
        if (deets.getUrl() != null) {
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_share, View.VISIBLE);
          mApp.views().setClickListener(titles, R.id.talrevia_navbar_share, sharePage);
        }
        else {
          mApp.views().setVisibility(titles, R.id.talrevia_navbar_share, View.GONE);
        }
      }
    }
  }

  @Override
  public void monkeyTouch()
  {
    PlayerApplication app = (PlayerApplication) this.getApplication();
    MonkeyController monkey = app.monkey();
    // Each monkey touch toggles the monkey controller on or off.
    monkey.enable(!monkey.enabled());
  }

  @Override
  public boolean dispatchNonMonkeyEvent(MotionEvent ev)
  {
    return dispatchTouchEvent(ev);
  }

  @Override
  public void monkeyTestAction( MonkeyController monkey )
  {
    // One draw picks the action in steps of 0.2: go back, play/pause, scroll, band item or
    // supporter. Example: 0.35 selects play/pause.
    double tryit = Math.random();

    Date now = new Date();
    // Before monkeyStartTime, no action is taken.
    if ((monkeyStartTime != null) && monkeyStartTime.after(now))
      return;

    final Date ignorePlayerUntil = monkey.context.getDate("ignorePlayerUntil");
    boolean ignorePlayer = ((ignorePlayerUntil != null) && ignorePlayerUntil.after(now));

    if (tryit < 0.2)
    {
      monkey.log("go back");
      onBackPressed();
    } else if (tryit < 0.4)
    {
      // About half of the play/pause turns where the player is absent or not playing open a
      // 10-second window. The click still happens this turn because ignorePlayer was read earlier,
      // but later turns skip play/pause until the window ends.
      if (!ignorePlayer && 
          ((Math.random() < 0.5) && ((mApp.player() == null) ||
          !mApp.player().isPlaying())))
      {
        // if this is supposed to be a pause test, don't run a pause test on
        // something that's already paused, because nothing will happen
        Date newIgnoreUntil = new Date();
        // skip the play/pause action for this amount of time
        newIgnoreUntil.setTime(now.getTime() + 10*1000);
        monkey.context.setDate("ignorePlayerUntil", newIgnoreUntil);
      }
      if (!ignorePlayer) {
        monkey.log("playpause limited talrevia");
        mTalreviaFragment.monkeyPlayPauseClick();
      }

    } else if (tryit < 0.6)
    {
      // Scrolls only when monkey.isTimeFor allows it for the "tralbumscroll" key with a 2000
      // interval.
      if (monkey.isTimeFor("tralbumscroll", 2000)) {
        monkey.log("random scroll limited talrevia view");
        mTalreviaFragment.monkeyRandomScroll();
      }
    } else if (tryit < 0.8)
    {
      monkey.log("click band item");
      mTalreviaFragment.monkeyClickRandomBandItem();
    } else if (tryit < 1.0)
    {
      monkey.log("click supporter");
      mTalreviaFragment.monkeyClickRandomSupporter(monkey);
    }
  }

  public boolean isStopped() {
    return mIsStopped;
  }

}
