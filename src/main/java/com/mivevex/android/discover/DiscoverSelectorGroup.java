/*
 * Keeps a set of discover selector rows (genre, subgenre, location, format) and two follow bars in
 * step with one DiscoverSpec. A tap on a selector item goes to selectorClick, then modifySpec,
 * which copies the current spec and sets one key. setSpec then works out whether to auto-scroll,
 * adds any transient genre or location entry, stores the spec and calls updateControls to select
 * values, colour rows, reveal or hide rows and set the follow bars. setup runs from
 * onFinishInflate and must come first, since every other path reads the selectors and containers
 * it finds. setListView supplies the follow containers that the pinned-follow and scroll-listener
 * code use. Changes are published as events on the shared observable.
 */
package com.mivevex.android.discover;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.DiscoverController;
import com.mivevex.android.model.discover.DiscoverCustomGenre;
import com.mivevex.android.model.discover.DiscoverCustomItem;
import com.mivevex.android.model.discover.DiscoverCustomLocation;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.VerticalRevealAnimation;
import com.mivevex.android.view.SearchTagsActivity;
import com.mivevex.android.widget.BCHorizontalScrollView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.common.eventing.WeakObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverSelectorGroup extends LinearLayout implements DiscoverController.CustomizationUpdateListener {

  /**
   * Turns on extra logging of control updates, spec changes and editor refreshes.
   */
  public static boolean DEBUG_UPDATES = false;
  /**
   * Turns on logging of background colour animation, only for the genre container.
   */
  public static boolean DEBUG_ANIMATION = false;

  /**
   * Called by modifySpec only after the new spec has already been applied and rendered through
   * setSpec, with the single key and value that changed.
   */
  public static interface SelectorChangeHandler {
    public void onSelectorChange(String key, String value, DiscoverSpec newSpec);
  }

  /**
   * Carries UpdatedEvent, the toggle events and FollowButtonPresentedEvent, and is also passed to
   * VerticalRevealAnimation for the reveal rows.
   */
  public WeakObservable observable = new WeakObservable("DiscoverSelectorGroup", true);

  /**
   * Starts as an empty DiscoverSpec at the end of setup and is replaced only by a non-null setSpec
   * argument; modifySpec copies it instead of changing it in place.
   */
  DiscoverSpec mSpec;

  // variations on the theme
  DiscoverSelectorDeux mGenreSelector;
  DiscoverSelector mGenreSelector1;
  DiscoverSelector mGenreSelector2;

  DiscoverSelector mSubgenreSelector;
  DiscoverSelector mLocationSelector;
  DiscoverSelector mFormatSelector;
  /**
   * This button and mFollowContainer are found in setListView, not setup, so they stay null until
   * that call.
   */
  private FollowButton mFollowButton;
  /**
   * The outer follow button and container live in the list view's parent, not inside this group.
   */
  FollowButton mFollowButton2;

  ViewGroup mGenreContainer;
  ViewGroup mSubgenreContainer;
  ViewGroup mLocationContainer;
  ViewGroup mFormatContainer;
  ViewGroup mFollowContainer2;
  private DiscoverSelectorEditContainer mGenreEditContainer;
  private DiscoverSelectorEditContainer mLocationEditContainer;

  /**
   * True while the pinned follow bar inside this group is shown; the scroll listener uses it to
   * choose which bar to display.
   */
  private boolean mPinnedFollowIsVisible;
  private AbsListView mListView;
  private ViewGroup mFollowContainer;

  /**
   * While true, all selections are cleared, customization updates skip updateControls, and the
   * genre row keeps its colour.
   */
  boolean mLimitedInteraction = false;
  /**
   * These two flags are ORed with the spec's own wish in updateControls, so a row the user opened
   * stays open across spec changes.
   */
  boolean mFormatsVisible = false;
  boolean mLocationsVisible = false;
  /**
   * Set by updateControls when the spec is not followable; the scroll listener reads it to keep
   * the outer follow bar gone.
   */
  boolean mFollowHidden = false;
  /**
   * Resource id of the XML list now loaded into the subgenre selector, so updateControls
   * re-imports only when the target list changes.
   */
  private int mRenderedSubgenre = -1;
  /**
   * Request to scroll the selected genre into view. It is passed to selectValue and cleared once
   * the view has a width or after onLayout reruns setSpec.
   */
  private boolean mScrollGenresIntoView = false;
  private boolean mScrollLocationsIntoView;
  /**
   * Three states: null before the first setSpec, true during the first setSpec render, then false;
   * animateBackground animates only when false.
   */
  private Boolean mFirstTimeRender = null;

  LayoutInflater mInflater;
  SelectorChangeHandler mHandler;
  PlayerApplication mApp;

  // transient genre and location entries
  private String mTransientTagBlurb;
  private String mTransientLocation;

  public DiscoverSelectorGroup(Context context) {
    super(context);
  }

  public DiscoverSelectorGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * View.post runs the refresh on the UI thread's queue, whatever thread the controller calls back
   * from.
   */
  @Override
  public void onDiscoverCustomizationsUpdated(DiscoverController dc) {
    post(new Runnable() {
      @Override
      public void run() {
        updateGenres();
        // Skipped while interaction is limited, so the selections cleared by setLimitedInteraction
        // stay cleared.
        if (!mLimitedInteraction) {
          updateControls();
        }
        updateEditors();
      }
    });
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // Runs after the children are inflated, so the findViewById lookups in setup can find them.
    setup();
  }

  public void setHandler(SelectorChangeHandler handler) {
    mHandler = handler;
  }

  /**
   * Enabling clears every selector. Disabling restores nothing at once; selections come back on
   * the next setSpec or reset.
   */
  public void setLimitedInteraction(boolean limited_interaction) {
    mLimitedInteraction = limited_interaction;
    if (mLimitedInteraction) {
      if (mGenreSelector != null) {
        mGenreSelector.selectValue(null);
      }
      if (mSubgenreSelector != null) {
        mSubgenreSelector.selectValue(null);
      }

      if (mLocationSelector != null) {
        mLocationSelector.selectValue(null);
      }

      if (mFormatSelector != null) {
        mFormatSelector.selectValue(null);
      }
    }
  }


  /**
   * setPinnedFollowVisibility and the scroll listener use the follow containers found here, so
   * this must be called before either of them is used.
   */
  public void setListView(AbsListView listView, boolean should_hide_follow) {
    mListView = listView;
    mFollowButton = (FollowButton)findViewById(R.id.discover_follow_button);
    mFollowContainer = (ViewGroup)findViewById(R.id.discover_controls_follow_container);
    ViewParent outerParent = mListView.getParent();
    if (outerParent instanceof ViewGroup) {
      ViewGroup outer_container = (ViewGroup)outerParent;
      mFollowButton2 = (FollowButton)outer_container.findViewById(R.id.discover_follow_buttontoo);
      mFollowContainer2 = (ViewGroup)outer_container.findViewById(R.id.discover_controls_follow_container_too);
      // The listener is installed only when should_hide_follow is true; otherwise any listener on
      // the list is removed.
      if (should_hide_follow) {
        listView.setOnScrollListener(followScrollUpdater);
      }
      else {
        listView.setOnScrollListener(null);
      }
    }
    // The bars get the "all" colour only when no spec is held yet; otherwise updateControls
    // colours them.
    if (mFollowContainer2 != null && mSpec == null) {
      mFollowContainer2.setBackgroundColor(GenreColors.lookup("all", 'o'));
    }
    if (mFollowContainer != null && mSpec == null) {
      mFollowContainer.setBackgroundColor(GenreColors.lookup("all", 'o'));
    }
  }


  public void setPinnedFollowVisibility(boolean visible) {
    if (visible) {
      // Observers are told before the container becomes visible.
      observable.notifyObservers(new FollowButtonPresentedEvent());
      mFollowContainer.setVisibility(VISIBLE);
    }
    else {
      mFollowContainer.setVisibility(View.GONE);
    }

    mPinnedFollowIsVisible = visible;
  }


  public boolean isFollowPinned() {
    return mPinnedFollowIsVisible;
  }


  /**
   * A null spec is ignored. Auto-scroll is requested only when no genre scroll position is saved
   * (X == 0) and one of these holds: a request is already pending, there is no previous spec, the
   * genre or tag changed, or the tag has a parent genre. For example, with saved X 0 and the genre
   * changing from "rock" to "jazz" the flag becomes true; with saved X 240 it becomes false and
   * the posted runnable restores 240.
   */
  public void setSpec(final DiscoverSpec spec) {
    if (spec != null) {
      mScrollGenresIntoView = mApp.discover().getGenreScrollX() == 0 && (
          mScrollGenresIntoView
          || mSpec == null
          || (spec.mGenre != null && !spec.mGenre.equals(mSpec.mGenre))
          || (spec.mTag != null && !spec.mTag.equals(mSpec.mTag))
          || (spec.mTag != null && DiscoverController.getParentGenre(spec.mTag) != null));

      // Same rule for locations, comparing geoname id and location string with the previous spec.
      mScrollLocationsIntoView = mApp.discover().getLocationScrollX() == 0 && (
          mScrollLocationsIntoView
          || mSpec == null
          || (spec.mGeonameId != null && !spec.mGeonameId.equals(mSpec.mGeonameId))
          || (spec.mLocation != null && !spec.mLocation.equals(mSpec.mLocation)));
      // Posted so the saved position is restored after layout, when the container can scroll;
      // clearing the flag lets the restored position win over auto-scroll.
      mGenreContainer.post(new Runnable() {
        @Override
        public void run() {
          if (mApp.discover().getGenreScrollX() > 0) {
            mScrollGenresIntoView = false;
            BCLog2.d("scrollTo:", mApp.discover().getGenreScrollX());
            mGenreContainer.scrollTo(mApp.discover().getGenreScrollX(), 0);
          }
        }
      });

      if (mLocationContainer != null) {
        mLocationContainer.post(new Runnable() {
          @Override
          public void run() {
            if (mApp.discover().getLocationScrollX() > 0) {
              mScrollLocationsIntoView = false;
              mLocationContainer.scrollTo(mApp.discover().getLocationScrollX(), 0);
            }
          }
        });
      }


      // A tag-only spec whose tag the controller marks transient gets its own entry. The genre row
      // is rebuilt before updateControls so the tag has an item to select.
      if (spec.mGenre == null && spec.mTag != null && mApp.discover().isTransientGenre(spec.mTag)) {
        mTransientTagBlurb = spec.mTag + "\t" + mApp.discover().getTagDisplayName(spec.mTag);
        updateGenres();
      }

      mTransientLocation = null;
      // The geoname id is parsed as base 10, so a non-numeric id throws NumberFormatException
      // here.
      if (spec.mGeonameId != null && mApp.discover().isTransientLocation(Long.parseLong(spec.mGeonameId, 10))) {
        mTransientLocation = spec.mGeonameId + "\t" + DiscoverController.getLabel("gn", spec.mGeonameId);
        updateLocations();
      }
      // Assigned only after the comparisons above, which still needed the old spec, and before
      // updateControls reads it.
      mSpec = spec;
      // Only the very first call sees null, so the first render sets colours directly; every later
      // render animates.
      if (mFirstTimeRender == null) {
        mFirstTimeRender = true;
      }
      updateControls();
      updateEditors();
      mFirstTimeRender = false;

      // Observers are notified only after the controls and editors reflect the new spec.
      observable.notifyObservers(new UpdatedEvent(this));
    }
  }

  /**
   * Rebuilds every row from controller state and restores the saved scroll positions at once, not
   * posted. When no position is saved it scrolls to the start.
   */
  public void reset() {
    updateGenres();
    updateControls();
    updateEditors();
    if (mGenreContainer != null) {
      if (mApp.discover().getGenreScrollX() > 0) {
        mScrollGenresIntoView = false;
        BCLog2.d("scrollTo:", mApp.discover().getGenreScrollX());
        mGenreContainer.scrollTo(mApp.discover().getGenreScrollX(), 0);
      }
      else {
        mGenreContainer.scrollTo(0, 0);
      }
    }
    if (mLocationContainer != null) {
      if (mApp.discover().getLocationScrollX() > 0) {
        mScrollLocationsIntoView = false;
        mLocationContainer.scrollTo(mApp.discover().getLocationScrollX(), 0);
      }
      else {
        mLocationContainer.scrollTo(0, 0);
      }
    }
    if (mLimitedInteraction) {
      if (mGenreSelector != null) {
        mGenreSelector.selectValue(null);
      }
      if (mSubgenreSelector != null) {
        mSubgenreSelector.selectValue(null);
      }

      if (mLocationSelector != null) {
        mLocationSelector.selectValue(null);
      }

      if (mFormatSelector != null) {
        mFormatSelector.selectValue(null);
      }
    }
  }

  /**
   * Every selector and container is optional; only those present in the layout are wired. In edit
   * mode, as in a layout preview, mApp stays null and the custom lists stay empty.
   */
  protected void setup() {

    Context c = getContext();

    if (!isInEditMode()) {
      mApp = (PlayerApplication)c.getApplicationContext();
      mApp.discover().addOnDiscoverCustomizationsUpdatedListener(this);
    }

    mInflater = LayoutInflater.from(c);

    View v = findViewById(R.id.discover_controls_genre);
    // The genre selector gets the built-in genre XML under key "g", plus the custom genres passed
    // with the second key "t".
    if (v instanceof DiscoverSelectorDeux) {
      v = (DiscoverSelectorDeux)v;
      mGenreSelector = (DiscoverSelectorDeux)v;
      List<DiscoverCustomItem> custom_genres = new ArrayList<DiscoverCustomItem>();
      if (!isInEditMode()) {
        custom_genres = mApp.discover().getCustomGenres();
      }
      mGenreSelector.importXml(R.xml.discover_genre, "g", mInflater, selectorClick, "t", custom_genres);
    }

    mGenreContainer = (ViewGroup)findViewById(R.id.discover_controls_genre_container);
    if (mGenreContainer != null) {
      mGenreContainer.setBackgroundColor(GenreColors.lookup("all", 'g'));
      // Each horizontal scroll is saved in the controller, so setSpec and reset can restore it
      // after rows are rebuilt.
      if (mGenreContainer instanceof BCHorizontalScrollView) {
        ((BCHorizontalScrollView)mGenreContainer).setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
          @Override
          public void onScroll(int x) {
            mApp.discover().setGenreScrollX(x);
          }
        });
      }
    }

    v = findViewById(R.id.discover_controls_subgenre);
    if (v instanceof DiscoverSelector) {
      v = (DiscoverSelector)v;
      mSubgenreSelector = (DiscoverSelector)v;
      // The subgenre row starts with the acoustic list. Recording its id lets updateControls skip
      // re-importing while the target stays the same.
      mRenderedSubgenre = R.xml.discover_acoustic;
      mSubgenreSelector.importXml(R.xml.discover_acoustic, "u", mInflater, selectorClick);
    }

    mSubgenreContainer = (ViewGroup)findViewById(R.id.discover_controls_subgenre_container);
    if (mSubgenreContainer != null) {
      // Each reveal row is prepared with the shared observable before any apply call in
      // updateControls or showFormats/showLocations.
      VerticalRevealAnimation.prepare(mSubgenreContainer, observable, this);
      mSubgenreContainer.setBackgroundColor(GenreColors.lookup("all", 'u'));
    }

    v = findViewById(R.id.discover_controls_location);
    if (v instanceof DiscoverSelector) {
      v = (DiscoverSelector)v;
      mLocationSelector = (DiscoverSelector)v;
      List<DiscoverCustomItem> custom_locations = new ArrayList<DiscoverCustomItem>();
      if (!isInEditMode()) {
        custom_locations = mApp.discover().getCustomLocations();
      }
      mLocationSelector.importXml(R.xml.discover_location, "gn", mInflater, selectorClick, "gn", custom_locations);
    }
    mLocationContainer = (ViewGroup)findViewById(R.id.discover_controls_location_container);
    if (mLocationContainer != null) {
      VerticalRevealAnimation.prepare(mLocationContainer, observable, this);
      mLocationContainer.setBackgroundColor(GenreColors.lookup("all", 'l'));

      if (mLocationContainer instanceof BCHorizontalScrollView) {
        ((BCHorizontalScrollView)mLocationContainer).setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
          @Override
          public void onScroll(int x) {
            mApp.discover().setLocationScrollX(x);
          }
        });
      }
    }


    v = findViewById(R.id.discover_controls_format);
    if (v instanceof DiscoverSelector) {
      v = (DiscoverSelector)v;
      mFormatSelector = (DiscoverSelector)v;
      mFormatSelector.importXml(R.xml.discover_format, "f", mInflater, selectorClick);
    }

    mFormatContainer = (ViewGroup)findViewById(R.id.discover_controls_format_container);
    if (mFormatContainer != null) {
      VerticalRevealAnimation.prepare(mFormatContainer, observable, this);
      mFormatContainer.setBackgroundColor(GenreColors.lookup("all", 'f'));
    }

    mGenreEditContainer = (DiscoverSelectorEditContainer)findViewById(R.id.discover_genre_edit_wrapper);
    if (mGenreEditContainer != null) {
      mGenreEditContainer.setAddGenreClickListener(addGenreClick);
      mGenreEditContainer.setEditGenresClickListener(editGenresClick);
    }

    mLocationEditContainer = (DiscoverSelectorEditContainer)findViewById(R.id.discover_location_edit_wrapper);
    if (mLocationEditContainer != null) {
      mLocationEditContainer.setAddLocationClickListener(addLocationClick);
      mLocationEditContainer.setEditLocationsClickListener(editLocationClick);
    }

    // Guarantees a non-null spec for modifySpec to copy once setup has run.
    mSpec = new DiscoverSpec();
  }

  /**
   * Derives genre and subgenre from the spec. Genre "rock" with a null tag gives genre "rock" and
   * subgenre "rock". An empty tag with a main genre also gives the genre as subgenre. A null genre
   * with tag "x" gives genre "x" and subgenre null.
   */
  protected void updateControls() {
    DiscoverSpec spec = mSpec;
    if (spec != null) {
      if (DiscoverSelectorGroup.DEBUG_UPDATES) {
        BCLog.d("DiscoverSelectorGroup updating controls for mSpec: " + spec);
      }
      String genre = null;
      String subgenre = null;

      if (spec.mGenre != null && !spec.mGenre.isEmpty()) {
        genre = spec.mGenre;
        subgenre = spec.mTag;
        if (subgenre == null || (subgenre.isEmpty() && DiscoverController.isMainGenre(genre))) {
          subgenre = spec.mGenre;
        }
      }
      else {
        genre = spec.mTag;
      }

      // show and hide and pick the right subgenre variant, if available
      if (mSubgenreSelector != null) {
        // Read only by the debug log below.
        boolean container_was_visible = (mSubgenreContainer.getVisibility() == VISIBLE);
        if (DEBUG_UPDATES) {
          BCLog2.d("mSubgenreContainer visible: ", container_was_visible);
        }
        Integer target_id = null;
        if (genre != null)  {
          // A null genre leaves target_id null, which hides the subgenre row below.
          target_id = mApp.discover().getSubGenreXmlID(genre);
        }

        // Re-imports only when the target list differs, then scrolls back to the start because the
        // items were replaced.
        if (target_id != null && target_id != mRenderedSubgenre) {
          if (DEBUG_UPDATES) {
            BCLog2.d("Setting up subgenre items for ", genre);
          }
          mRenderedSubgenre = target_id;
          mSubgenreSelector.importXml(target_id, "u", mInflater, selectorClick);
          // reset scroll
          mSubgenreContainer.scrollTo(0, 0);
        }
        // The row is revealed only when the genre has a subgenre list.
        VerticalRevealAnimation.apply(mSubgenreContainer, target_id != null, observable, this);
      }

      if (mGenreSelector != null) {
        mGenreSelector.selectValue(genre, mScrollGenresIntoView);
      }
      // With limited interaction the genre row keeps its colour while the other rows still follow
      // the genre.
      if (!mLimitedInteraction && mGenreContainer != null) {
        animateBackground(mGenreContainer, GenreColors.lookup(genre, 'g'));
      }

      if (mSubgenreSelector != null) {
        mSubgenreSelector.selectValue(subgenre, mScrollGenresIntoView);
      }
      if (mSubgenreContainer != null) {
        animateBackground(mSubgenreContainer, GenreColors.lookup(genre, 'u'));
      }

      if (mLocationSelector != null) {
        // Uses the geoname id unless it is null or "0", else the location string; if both are
        // empty the value is "0". For example, mGeonameId "0" with mLocation "" selects "0".
        String value = spec.mGeonameId != null && !spec.mGeonameId.equals("0") ? spec.mGeonameId : spec.mLocation;
        if (value == null || value.isEmpty()) {
          value = "0";
        }

        mLocationSelector.selectValue(value, mScrollLocationsIntoView);
        if (mLocationContainer != null) {
          animateBackground(mLocationContainer, GenreColors.lookup(genre, 'l'));
          // from_action false means no spec change and no follow reset, only the reveal state.
          showLocations(mLocationsVisible || spec.shouldShowLocations(), false);
        }
      }

      if (mFormatSelector != null) {
        String value = spec.mFormat;
        if (value == null || value.isEmpty()) {
          // An empty or missing format selects "all", the same value showFormats sets when hiding.
          value = "all";
        }
        mFormatSelector.selectValue(value, mScrollGenresIntoView);
        if (mFormatContainer != null) {
          animateBackground(mFormatContainer, GenreColors.lookup(genre, 'f'));
          showFormats(mFormatsVisible || spec.shouldShowFormats(), false);
        }
      }

      // Cleared only once the view has a width. Before then, onLayout reruns setSpec so the scroll
      // happens after sizes exist.
      if (mScrollGenresIntoView && getWidth() != 0) {
        mScrollGenresIntoView = false;
      }

      // A non-followable spec hides both bars and sets the flag that keeps the scroll listener
      // from showing them again.
      if (!spec.isFollowable()) {
        mFollowHidden = true;
        if (mFollowContainer2 != null) {
          mFollowContainer2.setVisibility(GONE);
        }
        if (mFollowContainer != null) {
          mFollowContainer.setVisibility(GONE);
        }
      }
      else {
        mFollowHidden = false;
        if (mFollowButton2 != null) {
          mFollowButton2.setFollowable(mApp.discover().getFollowableSpec(spec));
          mFollowButton2.setClickable(true);
        }

        if (mFollowContainer2 != null) {
          // Follow bar colours use spec.mGenre, while the rows use the derived genre, so a
          // tag-only spec looks up a null genre here.
          animateBackground(mFollowContainer2, GenreColors.lookup(spec.mGenre, 'o'));
        }

        if (mFollowButton != null) {
          mFollowButton.setFollowable(mApp.discover().getFollowableSpec(spec));
          mFollowButton.setClickable(true);
          // Each render with a followable spec resets the button to transparent and fades it in
          // over 300 ms after a 1000 ms delay.
          mFollowButton.setAlpha(0);
          mFollowButton.animate().setDuration(300).setStartDelay(1000).alpha(1).start();
        }

        if (mFollowContainer != null) {
          animateBackground(mFollowContainer, GenreColors.lookup(spec.mGenre, 'o'));
        }
      }
    }
  }


  /**
   * If auto-scroll is still pending after layout, setSpec is rerun with the same spec so
   * selectValue can scroll now that sizes are known.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // handle early auto-scrolling in changed value onLayout pass
    if (mScrollGenresIntoView) {
      setSpec(mSpec);
      // Cleared unconditionally so the rerun happens only once, not on every layout pass.
      mScrollGenresIntoView = false;
    }
  }

  /**
   * Rebuilds the genre row, including any transient tag entry.
   */
  protected void updateGenres() {
    if (mGenreSelector != null) {
      mGenreSelector.importXml(R.xml.discover_genre, "g", mInflater, selectorClick, "t",
                               mApp.discover().getCustomGenres(mTransientTagBlurb));
    } else if (mGenreSelector1 != null) {
      mGenreSelector1.importXml(R.xml.discover_genre1, "g", mInflater, selectorClick, "t",
                                mApp.discover().getCustomGenres());
      if (mGenreSelector2 != null) {
        mGenreSelector1.importXml(R.xml.discover_genre2, "g", mInflater, selectorClick);
      }
    }
  }

  /**
   * Rebuilds the location row, including any transient location entry set by setSpec.
   */
  protected void updateLocations() {
    if (mLocationSelector != null) {
      mLocationSelector.importXml(R.xml.discover_location, "gn", mInflater, selectorClick, "gn",
                                  mApp.discover().getCustomLocations(mTransientLocation));
    }
  }

  /**
   * Each edit button is shown only when the controller has custom entries of that kind.
   */
  protected void updateEditors() {
    if (mGenreEditContainer != null) {
      if (DEBUG_UPDATES) {
        BCLog2.d("genre editContainer.showEdit(", mApp.discover().getCustomGenres(), ")");
      }
      mGenreEditContainer.showEdit(mApp.discover().hasCustomGenres());
    }

    if (mLocationEditContainer != null) {
      if (DEBUG_UPDATES) {
        BCLog2.d("location editContainer.showEdit(", mApp.discover().getCustomGenres(), ")");
      }
      mLocationEditContainer.showEdit(mApp.discover().hasCustomLocations());
    }
  }

  /**
   * Works on a copy, so mSpec changes only through setSpec. The handler is called after the new
   * spec is rendered, and receives that same copy.
   */
  protected void modifySpec(String key, String value) {

    DiscoverSpec spec = new DiscoverSpec(mSpec);
    if (DiscoverSelectorGroup.DEBUG_UPDATES) {
      BCLog2.i("modifySpec called with " + key + ", " + value);
    }
    spec.setValue(key, value);

    setSpec(spec);

    if (mHandler != null) {
      mHandler.onSelectorChange(key, value, spec);
    }

  }

  /**
   * Taps on views other than DiscoverSelectorItem are ignored. Each item's key and value go to
   * modifySpec as strings.
   */
  OnClickListener selectorClick = new OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v instanceof DiscoverSelectorItem) {
        CharSequence key = ((DiscoverSelectorItem)v).getKey();
        CharSequence value = ((DiscoverSelectorItem)v).getValue();

        modifySpec(key.toString(), value.toString());
      }
    }
  };


  /**
   * Runs only when the context is an Activity, since the result comes back through
   * startActivityForResult with request code 1.
   */
  OnClickListener addGenreClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Context context = getContext();
      if (context instanceof Activity) {
        mApp.stats().recordEvent("discover_add_custom_genre_tap");
        Activity a = (Activity)getContext();
        Intent intent = new Intent(a, SearchTagsActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        // The "type" extra is 1 here and 2 in addLocationClick.
        intent.putExtra("type", 1);
        a.startActivityForResult(intent, 1);
      }
    }
  };
  /**
   * Opens the custom genre editor for a result with request code 3; editGenres reads the
   * "updated_genres" extra.
   */
  OnClickListener editGenresClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Context context = v.getContext();
      if (context instanceof Activity) {
        mApp.stats().recordEvent("discover_edit_custom_genres_tap");
        Activity a = (Activity)context;
        Intent intent = new Intent(a, EditCustomGenresActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        a.startActivityForResult(intent, 3);
      }
    }
  };

  OnClickListener addLocationClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Context context = getContext();
      if (context instanceof Activity) {
        mApp.stats().recordEvent("discover_add_custom_location_tap");
        Activity a = (Activity)getContext();
        Intent intent = new Intent(a, SearchTagsActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("type", 2);
        mApp.discover().setGenreScrollX(0);
        a.startActivityForResult(intent, 2);
      }
    }

  };

  /**
   * Opens the custom location editor for a result with request code 4; editLocations reads the
   * "updated_locations" extra.
   */
  OnClickListener editLocationClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Context context = v.getContext();
      if (context instanceof Activity) {
        mApp.stats().recordEvent("discover_edit_custom_locations_tap");
        Activity a = (Activity)context;
        Intent intent = new Intent(a, EditCustomLocationsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        a.startActivityForResult(intent, 4);
      }
    }
  };

  /**
   * Parses the "tag" extra as JSON and rethrows a parse failure unchecked. Only when a genre
   * selector exists is the genre stored, the row rebuilt, the genre selected by its normalised
   * name under "t" and the row scrolled back to the start.
   */
  public void addGenre(Intent data) {
    DiscoverCustomGenre genre = null;
    try {
       genre = new DiscoverCustomGenre(new JSONObject(data.getStringExtra("tag")));
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }

    if (DiscoverSelectorGroup.DEBUG_UPDATES) {
      BCLog2.d("addGenre called with result ", genre);
    }
    if (mGenreSelector != null) {
      mApp.discover().addCustomGenre(genre);
      updateGenres();
      modifySpec("t", genre.getNormName());

      // reset scroll
      if (mGenreContainer != null) {
        mGenreContainer.scrollTo(0, 0);
      }
      updateEditors();
    }
  }

  /**
   * Parses the edited list, hands it to the controller and rebuilds the rows first. Then, if the
   * current spec is tag-only and its tag matches an item in the list taken from the update's
   * result, the selection falls back to genre "all".
   */
  public void editGenres(Intent data) {
    List<DiscoverCustomItem> updated_genres = null;
    try {
      updated_genres = DiscoverCustomGenre.fromJSON(new JSONArray(data.getStringExtra("updated_genres")));
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }

    if (DiscoverSelectorGroup.DEBUG_UPDATES) {
      BCLog2.d("editGenres called with result ", updated_genres);
    }
    // The list is taken from the result of updateCustomGenres, and the current tag is matched
    // against the normalised names of its items.
    List<DiscoverCustomItem> deleted_genres = (List<DiscoverCustomItem>) mApp.discover().updateCustomGenres(updated_genres)._0();
    updateGenres();
    updateControls();
    updateEditors();
    boolean current_spec_deleted = false;
    for (DiscoverCustomItem item : deleted_genres) {
      if (item.getNormName().equals(mSpec.mTag)) {
        current_spec_deleted = true;
        break;
      }
    }

    if (mSpec.mTag != null && mSpec.mGenre == null && current_spec_deleted) {
      modifySpec("g", "all");
    }
    // reset scroll
    if (mGenreContainer != null) {
      mGenreContainer.scrollTo(0, 0);
    }

  }

  public void editLocations(Intent data) {
    List<DiscoverCustomItem> updated_locations = null;
    try {
      updated_locations = DiscoverCustomLocation.fromJSON(new JSONArray(data.getStringExtra("updated_locations")));
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }

    if (DiscoverSelectorGroup.DEBUG_UPDATES) {
      BCLog2.d("editLocations called with result ", updated_locations);
    }
    List<DiscoverCustomItem> deleted_locations = (List<DiscoverCustomItem>) mApp.discover().updateCustomLocations(updated_locations)._0();
    updateLocations();
    updateControls();
    updateEditors();

    boolean current_spec_deleted = false;
    for (DiscoverCustomItem item : deleted_locations) {
      // Ids are compared as decimal strings; an item id of 42 matches mGeonameId "42".
      if (("" + item.getId()).equals(mSpec.mGeonameId)) {
        current_spec_deleted = true;
        break;
      }
    }

    if (mSpec.mGeonameId != null && current_spec_deleted) {
      // "0" is the value updateControls selects when the spec has no location.
      modifySpec("l", "0");
    }
    // reset scroll
    if (mLocationContainer != null) {
      mLocationContainer.scrollTo(0, 0);
    }
  }

  /**
   * Parses the "location" extra and rethrows a parse failure unchecked. The row is rebuilt only
   * when addCustomLocation returns true, but the location is selected by id under "gn" either way.
   */
  public void addLocation(Intent data) {
    String loc_json = data.getStringExtra("location");

    DiscoverCustomLocation location;
    try {
      location = new DiscoverCustomLocation(new JSONObject(loc_json));
    }
    catch (JSONException je) {
      throw new RuntimeException(je);
    }

    if (DEBUG_UPDATES && BCLog.on()) {
      BCLog.d("discover: addLocation " + location.getName() + " " + location.getId());
    }
    if (mLocationSelector != null) {
      if (mApp.discover().addCustomLocation(location)) {
        updateLocations();
      }
      modifySpec("gn", "" + location.getId());

      // reset scroll
      if (mLocationContainer != null) {
        mLocationContainer.scrollTo(0, 0);
      }
      updateEditors();
    }
  }

  public boolean showingFormats() {
    return mFormatsVisible;
  }

  /**
   * Returns the visibility after the toggle.
   */
  public boolean toggleFormats() {
    showFormats(!mFormatsVisible, true);
    return mFormatsVisible;
  }

  /**
   * Returns the resulting visibility. Without a format container it returns false and changes
   * nothing. When the state actually changes through a user action, hiding resets the format to
   * "all", showing scrolls to the start, and the pinned follow bar and scroll translation are
   * reset. Observers are notified only on a change.
   */
  public boolean showFormats(boolean show_em, boolean from_action) {
    BCLog2.d("show_em =", show_em, "mFormatsVisible =", mFormatsVisible);
    if (mFormatContainer == null) {
      show_em = false;
    }
    else if (mFormatsVisible != show_em) {
      boolean old_visibility = mFormatsVisible;
      mFormatsVisible = show_em;
      if (mFormatsVisible != old_visibility) {
        VerticalRevealAnimation.apply(mFormatContainer, mFormatsVisible, observable, this);
      }
      if (from_action) {
        if (mFormatsVisible) {
          mFormatContainer.scrollTo(0, 0);
        }
        else {
          modifySpec("f", "all");
        }

        setPinnedFollowVisibility(false);
        followScrollUpdater.reset();
      }
      observable.notifyObservers(new FormatToggleEvent(mFormatsVisible, from_action));
      show_em = mFormatsVisible;
    }
    return show_em;
  }

  public boolean showingLocations() {
    return mLocationsVisible;
  }

  public boolean toggleLocations() {
    showLocations(!mLocationsVisible, true);
    return mLocationsVisible;
  }

  /**
   * Unlike showFormats there is no unchanged-state guard, so every call with a container posts a
   * LocationToggleEvent. The animation still runs only on a change, and hiding through a user
   * action clears the location to "0".
   */
  public boolean showLocations(boolean show_em, boolean from_action) {
    BCLog2.d("show_em =", show_em, "mLocationsVisible =", mLocationsVisible);
    if (mLocationContainer == null) {
      show_em = false;
    }
    else {
      boolean old_visibility = mLocationsVisible;
      mLocationsVisible = show_em;
      if (mLocationsVisible != old_visibility) {
        VerticalRevealAnimation.apply(mLocationContainer, mLocationsVisible, observable, this);
      }
      if (from_action) {
        if (mLocationsVisible) {
          mLocationContainer.scrollTo(0, 0);
        }
        else {
          modifySpec("l", "0");
        }

        setPinnedFollowVisibility(false);
        followScrollUpdater.reset();
      }
      observable.notifyObservers(new LocationToggleEvent(mLocationsVisible, from_action));
      show_em = mLocationsVisible;
    }
    return show_em;
  }

  /**
   * Maps each view to the target colour of the last animation started for it, so repeated calls
   * with the same target do not start another animation.
   */
  HashMap<View, Integer> currentColorForView = new HashMap<View, Integer>();

  void animateBackground(final View v, final int newColor ) {
    // mFirstTimeRender is a Boolean and is null before the first setSpec; then, and during the
    // first setSpec pass when it is true, the colors are set without animating.
    if (mFirstTimeRender == null || mFirstTimeRender) {
      v.setBackgroundColor(newColor);
    }
    else {
      if (v == mGenreContainer && DEBUG_ANIMATION) {

        BCLog2.d("animating background to", Integer.toHexString(newColor));
      }
      // Only a ColorDrawable background can report the current colour to animate from; any other
      // background is replaced directly.
      Drawable bg = v.getBackground();
      if (!(bg instanceof ColorDrawable)) {
        v.setBackgroundColor(newColor);
      }
      else {
        int oldColor = ((ColorDrawable)bg).getColor();
        // Animates only when the shown colour differs and no animation toward this same colour is
        // recorded. For example, going from red to blue starts one ArgbEvaluator animation, and a
        // second call for blue takes the direct-set branch.
        if (oldColor != newColor && (!currentColorForView.containsKey(v) || (currentColorForView.get(v) != newColor))) {
          if (v == mGenreContainer && DEBUG_ANIMATION) {
            BCLog2.d("oldColor != newColor");
          }
          currentColorForView.put(v, newColor);
          ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                                                                oldColor, newColor);
          colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
              v.setBackgroundColor((int)animator.getAnimatedValue());
            }
          });

          colorAnimation.start();
        }
        else {
          v.setBackgroundColor(newColor);
          if (v == mGenreContainer && DEBUG_ANIMATION) {
            BCLog2.d("oldColor = newColor or animating.");
          }
        }
      }
    }
  }


  /*
   * Follows the list's scrolling: slides this group up off the screen and switches between the
   * pinned follow bar and the outer follow bar.
   */
  private class OnScrollListener implements AbsListView.OnScrollListener {

    /**
     * Current vertical translation of the group in pixels, kept between -(height + top margin) and
     * 0.
     */
    private int top = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Maps list position to child top from the previous onScroll pass.
     */
    public SparseIntArray mPositions = null;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // remember the top of each visible child by its list position
      SparseIntArray previous_positions = mPositions;
      // Rebuilt on every pass, so each comparison is against the immediately preceding pass only.
      mPositions = new SparseIntArray();
      for (int i = 0; i < visibleItemCount; i++) {
        View child = view.getChildAt(i);
        mPositions.put(firstVisibleItem + i, child.getTop());
      }

      double followOpacity = 0;

      // the first item visible in both passes gives the scroll distance
      if (previous_positions != null) {
        for (int i = 0; i < previous_positions.size(); i++) {
          int old_pos = previous_positions.keyAt(i);
          int old_top = previous_positions.get(old_pos);
          // Integer.MIN_VALUE marks a position that is no longer visible. For example, item 7 at
          // top 120 before and 90 now gives a delta of -30, moving the group up 30 px.
          Integer new_top = mPositions.get(old_pos, Integer.MIN_VALUE);

          if (new_top != Integer.MIN_VALUE) {
            int scroll_delta = new_top - old_top;
            followOpacity = handleScrolledBy(scroll_delta);
            break;
          }
        }
      }

      // While the pinned bar is on, any opacity above 0 means the group has slid far enough that
      // the outer bar takes over.
      if (mPinnedFollowIsVisible) {
        if (followOpacity > 0) {
          // the pinned copy is offscreen
          mFollowContainer.setVisibility(INVISIBLE);
          mFollowContainer2.setVisibility(VISIBLE);
        }
        else {
          mFollowContainer.setVisibility(VISIBLE);
          mFollowContainer2.setVisibility(INVISIBLE);
        }
      }
      else {
        // The presented event fires only once opacity passes 0.05, not on tiny scrolls.
        if (followOpacity > 0.05) {
          observable.notifyObservers(new FollowButtonPresentedEvent());
        }
        mFollowContainer2.setVisibility(VISIBLE);
      }

      // Checked last so a non-followable spec overrides the visibility set above.
      if (mFollowHidden) {
        mFollowContainer2.setVisibility(GONE);
      }
    }

    /**
     * Puts the group back at its untranslated position and shows the outer bar unless follow is
     * hidden.
     */
    public void reset() {
      top = 0;
      DiscoverSelectorGroup.this.setTranslationY(top);
      mFollowContainer2.setVisibility((mFollowHidden) ? GONE : VISIBLE);
    }

    /**
     * Moves the group by delta within [-totalY, 0]; a move past the lower bound leaves top
     * unchanged. It returns how much of the 45 dp follow height is uncovered. Example: height 300,
     * margin 20 gives totalY 320. At top -280, drawPixels is 20; with a follow height of 90 px the
     * result is (90-20)/90, about 0.78.
     */
    private double handleScrolledBy(int delta) {
      DiscoverSelectorGroup container = (DiscoverSelectorGroup)DiscoverSelectorGroup.this;

      MarginLayoutParams lp = (MarginLayoutParams)container.getLayoutParams();
      // How far off the top is this container?
      int totalY = container.getHeight() + lp.topMargin;
      if (top + delta >= -totalY && top + delta <= 0) {
        top += delta;
      }
      else if (top + delta >= 0) {
        top = 0;
      }
      container.setTranslationY(top);

      // Get the number of pixels the container's bottom edge is showing.
      int drawPixels = top + totalY - lp.topMargin;

      mFollowContainer2.setVisibility(VISIBLE);

      int followHeight = (int)mApp.views().dipToPixels(45);
      // Avoid divide by zero
      return (followHeight == 0) ? 0 : Math.max(followHeight - drawPixels, 0) / (double)followHeight;
    }
  }

  /**
   * The single instance installed by setListView and reset by showFormats and showLocations.
   */
  OnScrollListener followScrollUpdater = new OnScrollListener();

  public static class LocationToggleEvent extends ToggleEvent {
    public LocationToggleEvent(boolean newState, boolean isFromAction) {
      super(newState, isFromAction);
    }
  }

  public static class FormatToggleEvent extends ToggleEvent {
    public FormatToggleEvent(boolean newState, boolean isFromAction) {
      super(newState, isFromAction);
    }
  }

  /**
   * Carries the new visibility and whether it came from a user action rather than a spec render.
   */
  public static class ToggleEvent {
    private final boolean mNewState;
    private final boolean mIsFromAction;

    public ToggleEvent(boolean state, boolean isFromAction) {
      mNewState = state;
      mIsFromAction = isFromAction;
    }

    public boolean getNewState() {
      return mNewState;
    }

    public boolean isFromAction() {
      return mIsFromAction;
    }
  }

  /**
   * Posted when the pinned follow bar is shown or the outer bar's opacity passes 0.05.
   */
  public static class FollowButtonPresentedEvent {
  }

  /**
   * Posted at the end of each non-null setSpec, carrying this group.
   */
  public static class UpdatedEvent {
    private final DiscoverSelectorGroup mGroup;

    public UpdatedEvent(DiscoverSelectorGroup view) {
      mGroup = view;
    }

    public DiscoverSelectorGroup getView() {
      return mGroup;
    }
  }
}
