package com.mivevex.android.shared;

import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * this is the controller that manages
  * the placement of fragments with respect to  the physical UI elements into which
  * they are placed (see subclasses for details).
  *
  * it keeps its own per-stack lists of fragments alongside
  * the fragment manager's backstack, and keeps the activity
  * informed of which stack and fragment are in front.
  */
public abstract class ContainerNavigator implements FragmentManager.OnBackStackChangedListener {

  protected static final BCLog log = BCLog.uiLog;

  // all our tabs of fragments
  private Map<Integer, List<BCFragment>> mFragments = new HashMap<>();


  // base fragment class for each stack ID
  private Map<Integer, Class<? extends BCFragment>> mContainerMap;



  // for fragment transactions
  private FragmentManager mFragmentManager;

  // remember the activity
  private WeakReference<RootActivity> mContainerActivity;

  private boolean mHaveFragments = false;

  // deferred selectStack() caused by being paused
  private int mDeferredSelectStackId = -1;

  // when true, our controlling Activity is paused, so try to avoid doing something that might cause it to blow up badly, while this is true.
  private boolean mActivityPaused;

  /**
   * Only a weak reference to the activity is held, so a navigator that outlives its activity finds
   * null and skips work instead of touching it. It registers itself with the fragment manager
   * here, so every backstack change after construction reaches onBackStackChanged.
   */
  public ContainerNavigator(RootActivity container, Map<Integer, Class<? extends BCFragment>> selectionMap) {
    mContainerActivity = new WeakReference<>(container);
    mContainerMap = selectionMap;

    mFragmentManager = container.getSupportFragmentManager();
    mFragmentManager.addOnBackStackChangedListener(this);
  }

  /**
   * Only one deferred stack id is kept, so a later selectStack() while paused replaces an earlier
   * one. The field is cleared before the replay so that, if selectStack() defers again (for
   * example because the activity is gone), it can stash the id anew without it being wiped
   * afterwards.
   */
  public void setActivityPaused(boolean isPaused) {
    // NB: on app switch pause/resume, our root Activity gets paused; we need to avoid doing fragment transactions while in a paused state to avoid exceptions

    mActivityPaused = isPaused;
    if(mActivityPaused == false && mDeferredSelectStackId != -1) {
      log.d("ContainerNavigator resumed with deferred select stack id:", mDeferredSelectStackId);
      int deferred = mDeferredSelectStackId;
      mDeferredSelectStackId = -1;
      selectStack(deferred);
    }
  }


  /**
   * returns the fragment at the top of the given stack
   */
  public BCFragment frontFragment(int stackID) {
    // Lists are created lazily, so asking for any stack id leaves an entry in mFragments even if
    // that id has no base class.
    List<BCFragment> fragmentStack = mFragments.get(stackID);
    if(fragmentStack == null) {
      // make a stack. this allows the generic stack accessing methods to be called without caring if we have a stack yet or not
      fragmentStack = new ArrayList<>(5);
      mFragments.put(stackID, fragmentStack);
    }

    BCFragment front;
    if(!fragmentStack.isEmpty()) {
      // return top of stack
      BCFragment f = fragmentStack.get(fragmentStack.size() - 1);

      log.v("returning fragment ", f.getClass().getSimpleName(), " from stack id ", stackID);
      front = fragmentStack.get(fragmentStack.size() - 1);
    } else {
      // stack is empty. return base fragment.
      log.v("returning base fragment for stack id ", stackID);
      // This can create and append the base fragment, so it returns null only when no class is
      // mapped for the id or construction failed.
      front = baseFragment(stackID);
    }
    return front;
  }

  // return the first fragment found in the selection stack.
  // it may have been added just now, or may have been added in the past.
  private BCFragment baseFragment(int stackID) {
    // @todo: may need some means of out-of-band instantiation if a fragment type needs construction parameters.
    BCFragment f = null;

    List<BCFragment> fragmentStack = mFragments.get(stackID);
    if(fragmentStack == null) {
      // make a stack. this allows the generic stack accessing methods to be called without caring if we have a stack yet or not
      fragmentStack = new ArrayList<>(5);
      mFragments.put(stackID, fragmentStack);
    }

    if(!fragmentStack.isEmpty()) {
      // stack already contains an object. return bottom of stack
      f = fragmentStack.get(0);
    } else {
      // stack is empty. hacky way to instantiate a new something.
      Class<? extends BCFragment> c = mContainerMap.get(stackID);
      // With no mapped class the list stays empty and null is returned, so every later call for
      // this id repeats this path.
      if(c == null) {
        log.w("base class not found for id ", stackID);
      } else {
        try {
          // instantiate the class. all classes must present
          // a default public constructor.
          f = (BCFragment) c.getConstructor().newInstance();
        } catch(Exception e) {
          log.e("make fragment for id ", stackID, " failed with ", e);
          // The exception is swallowed and nothing is added to the list, so the next call for this
          // id tries to construct it again.
          return f;
        }
        f.setStackID(stackID);
        fragmentStack.add(f);
      }
    }
    return f;
  }

  protected BCFragment activeFragment() {
    return getCurrentFragment();
  }

  /**
   * put a new fragment onto the top of the current stack.
   */
  public void pushFragment(BCFragment f) {
    BCFragment curr = getCurrentFragment();
    // The target stack comes from the fragment manager's top backstack entry, so nothing can be
    // pushed before the first fragment has been selected.
    if(curr == null) {
      log.e("Current fragment was null.. we can't push on top of that.");
    } else {
      pushFragment(f, curr.getStackID());
    }
  }

  // put a new fragment onto the top of the given stack ID.
  private void pushFragment(BCFragment f, int stackID) {
    List<BCFragment> fragmentStack = mFragments.get(stackID);
    if(fragmentStack == null) {
      // make a stack. this allows the generic stack accessing methods to be called without caring if we have a stack yet or not
      fragmentStack = new ArrayList<>(5);
      mFragments.put(stackID, fragmentStack);
    }
    // A duplicate is only logged; the fragment is still appended, so it can sit in the list twice.
    if(fragmentStack.contains(f)) {
      log.e("error, fragment ", f, " already in stack id ", stackID);
    }
    f.setStackID(stackID);
    log.d("adding fragment ", f.getClass().getSimpleName(), " to stack id ", stackID);
    fragmentStack.add(f);

    selectFragment(f, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    if(mFragmentManager.isStateSaved()) {
      forgetFragment(f);
    }
  }

  /**
   * get rid of the top of the stack corresponding to the given fragment
   */
  private void popFragment(BCFragment f) {
    int id = f.getStackID();
    log.w("called on fragment", f, "with tag", f.getTag(), f, "and tag", id);
    List<BCFragment> fragmentStack = mFragments.get(id);
    if(fragmentStack == null) {
      log.w("popFragment ", f, " id ", id, " not found");
    } else {
      int i = fragmentStack.indexOf(f);
      if(i == -1) {
        log.w("popFragment ", f, " not found in stack id ", id);
      } else if(i == 0) {
        log.w("popFragment ", f, " can't be popped, it's the bottom of stack id ", id);
      } else {
        // the fragment below the one being popped
        BCFragment newF = fragmentStack.get(i - 1);
        if(newF == null) {
          log.w("popFragment got unexpected null fragment from stack id ", id);
        } else {
          // pop the fragmentmanager back to the fragment below
          log.w("calling popBackStackImmediate with tag", newF.getTag());
          // With flags 0, every entry above the one named by the lower fragment's tag is popped
          // and that entry stays. This works because selectFragment() names each backstack entry
          // after its fragment's tag.
          boolean didPopBackStack = mFragmentManager.popBackStackImmediate(newF.getTag(), 0);
          log.w("popBackStackImmediate did something?:", didPopBackStack);
          // The immediate pop may already have changed the list through other callbacks, so the
          // size is checked before each removal. Index i and everything above it leave the list.
          while(fragmentStack.size() > i) {
            // remove fragment from our data structure and from the fragmentmanager
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            BCFragment fr = fragmentStack.remove(i);
            ft.remove(fr);
            log.w("with index", i, " removed fragment from fragmentManager:", fr, "with tag:", fr.getTag());
            ft.commit();
          }
        }
      }
    }
  }

  /**
   * blow away everything down to the bottom of the given stack.
   * @return BCFragment the root fragment on the given stack, or null if there is no such stack.
   */
  @Nullable
  public BCFragment popAllFragments(int id) {
    BCFragment f;
    // back to root of given stack
    List<BCFragment> fragmentStack = mFragments.get(id);
    if(fragmentStack == null) {
      log.w("id ", id, " not found");
      f = null;
    } else if(fragmentStack.size() < 2) {
      log.d("id ", id, " already at base");

      // This branch is reached with an empty or one-element list; a single fragment is already the root.
      f = fragmentStack.isEmpty() ? null : fragmentStack.get(0);
    } else {
      // Popping the second entry takes the fragment manager back to the root's backstack entry.
      f = fragmentStack.get(1);
      popFragment(f);
      f = fragmentStack.get(0);
    }
    return f;
  }

  /**
   * gratuitously fire fragment from whatever stack it lives on
   */
  public void forgetFragment(BCFragment f) {
    // This only edits our list and leaves the fragment manager untouched. Entries are compared by
    // identity, and only the topmost occurrence is removed.
    int id = f.getStackID();
    List<BCFragment> fragmentStack = mFragments.get(id);
    if(fragmentStack == null) {
      log.w("", f, " id ", id, " not found");
    } else {
      // search from top of stack, not bottom
      int l = fragmentStack.size();
      for(int index = l - 1; index >= 0; index--) {
        if(fragmentStack.get(index) == f) {
          log.i("", f, " id ", id, " removed at index ", index);
          fragmentStack.remove(index);
          return;
        }
      }
    }
  }

  private String nextFragmentTag() {
    // The tag is derived from the backstack depth, so with 3 entries the next tag is "tag3". The
    // same string then becomes the backstack entry name.
    return fragmentTagAt(mFragmentManager.getBackStackEntryCount());
  }

  private String fragmentTagAt(int index) {
    return "tag" + Integer.toString(index);
  }

  private BCFragment getFragmentAt(int index) {
    // With an empty backstack the caller passes -1, which lands here and yields null.
    if(index < 0 || index > mFragmentManager.getBackStackEntryCount() - 1) {
      log.w("stack appears empty");
      return null;
    }
    BCFragment fragment;
    FragmentManager.BackStackEntry be = mFragmentManager.getBackStackEntryAt(index);
    log.v("stack top entry tag: ", be.getName());
    // Entry names are fragment tags (see selectFragment), so looking up the name finds the
    // fragment.
    fragment = (BCFragment) mFragmentManager.findFragmentByTag(be.getName());
    return fragment;
  }

  /**
   * @return the visible fragment according to our fragmentmanager
   */
  @Nullable
  private BCFragment getCurrentFragment() {

    // The current fragment is whatever the fragment manager's top backstack entry names, not the
    // top of one of our lists.
    BCFragment f = getFragmentAt(mFragmentManager.getBackStackEntryCount() - 1);
    if(f != null) {
      log.v("seeing", mFragmentManager.getBackStackEntryCount(), "back entries, returning", f, "with tag", f.getTag());

    } else {
      log.v("seeing null");
    }
    return f;
  }

  private void dumpBackStack(String logtag) {
    log.d(logtag, "current backstack:");
    for(int i = mFragmentManager.getBackStackEntryCount(); i > 0; i--) {
      FragmentManager.BackStackEntry e = mFragmentManager.getBackStackEntryAt(i - 1);
      log.d(logtag, "dumpstack entry", i, e);
    }
  }

  /**
   * remove the current fragment from the current stack.
   * @return boolean true if we popped the current stack (i.e. without exiting the app)
   */
  public boolean popCurrentStack() {
    BCFragment frag = getCurrentFragment();
    if(frag == null) {
      log.i("- none active, can't pop");
      return false;
    }
    popFragment(frag);
    return true;
  }

  /**
   * handle back press.
   * only pops the fragment manager's backstack if there is more than the base fragment in it.
   * @return boolean true if we handled the back press (i.e. without exiting the app)
   */
  public boolean handleBack() {
    log.d("ContainerNavigator.onBackPressed");

    List<Fragment> fs = mFragmentManager.getFragments();
    Fragment f1 = null;
    if(fs != null && !fs.isEmpty()) {
      f1 = fs.get(fs.size() - 1);
    }
    if(f1 != null) {
      if(log.on(BCLog.Level.VERBOSE)) {
        log.v("current list front ", f1.getClass().getSimpleName(), " tag ", f1.getTag());
      }
    }
    BCFragment front = getCurrentFragment();
    if(log.on(BCLog.Level.VERBOSE)) {
      if(front != null) {
        log.v("current front ", front.getClass().getSimpleName(), " tag ", front.getTag());
      } else {
        log.v("- no current front");
      }
    }

    try {
      RootActivity activity = mContainerActivity.get();


      if(activity == null) {
        log.w("from activity, ignoring back press.");
        // we don't know what to do, so let the superclass handle it
        return false;
      } else {
        // The bottom backstack entry is never popped here, so the last remaining fragment is left
        // in place and the back press goes to the activity.
        if(mFragmentManager.getBackStackEntryCount() > 1) {

          // FragmentManager docs say "return true if one or more fragments were popped",
          // in which case we should do nothing further.
          if(mFragmentManager.popBackStackImmediate()) {
            log.v("handled by fragment manager");
            BCFragment front1 = getCurrentFragment();
            if(front1 != null) {
              if(log.on(BCLog.Level.VERBOSE)) {
                log.d("- new current front", front1.getClass().getSimpleName(), " tag ", front1.getTag());
              }
              // scroll the tabstrip appropriately
              activity.stackSelected(front1.getStackID());
              activity.fragmentSelected(front1);
            } else {
              log.v("- no current front");
            }
            // done.
            return true;
          }
        }

        // we don't know what to do, so let the superclass handle it
        log.v("calling Activity superclass");
        return false;
      }
    } catch(IllegalStateException ise) {
      // popBackStackImmediate throws IllegalStateException once the activity's state has been
      // saved; here that means "not handled".
      log.e(ise, "exception: Maybe we tried to press back after going through a cycle?");

      // we don't know what to do, so let the superclass handle it
      return false;
    }
  }

  /**
   * when the fragmentmanager messes with the backstack
   * without telling us, i.e. when fragments
   * come and go, let's make sure the tabstrip
   * remains selected in the right place.
   */
  @Override
  public void onBackStackChanged() {
    // skip if there is no fragment manager or its backstack is empty.
    if(mFragmentManager == null || mFragmentManager.getBackStackEntryCount() == 0) {
      // An empty backstack has no front fragment, so the activity keeps its previous selection.
      return;
    }

    BCFragment front = getCurrentFragment();
    if(log.on(BCLog.Level.VERBOSE)) {
      log.v("entry: ",
        mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1)
          .toString());
      if(front != null) {
        log.v("current front ", front.getClass().getSimpleName());
      } else {
        log.v("- no current front");
      }
    }

    RootActivity activity = mContainerActivity.get();
    // This keeps the activity's tab and fragment selection in line with backstack changes the
    // navigator did not start itself, such as system back pops.
    if(activity != null && front != null) {

      activity.stackSelected(front.getStackID());
      activity.fragmentSelected(front);
    }
  }

  /**
   * indicate that the given stack ID should now be the active stack,
   * but don't select any particular fragment on said stack-- just use the last
   * one that was placed on that stack.
   * creates the first fragment on that stack if none exists.
   */
  @Nullable
  public BCFragment selectStack(int stackID) {
    RootActivity activity = mContainerActivity.get();

    BCFragment f = null;
    // While paused, no fragment transaction is attempted and null is returned. The id is replayed
    // by setActivityPaused(false).
    if(activity == null || mActivityPaused) {
      log.d("ContainerNavigator selectStack() while paused or deallocated; stashing stack id", stackID);
      mDeferredSelectStackId = stackID;
    } else {
      f = frontFragment(stackID);
      if(f == null) {
        log.w("no front fragment found for selectStack id ", stackID);
      } else if(f != getCurrentFragment()) {
        log.d("selectStack: inserting", stackID, "fragment", f.getClass().getSimpleName());
        selectFragment(f, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      } else {
        log.d("selectStack:", stackID, "fragment", f.getClass().getSimpleName(), "already at front");
        // Selecting the tab that is already in front is reported as a reselect rather than
        // re-adding the fragment.
        mContainerActivity.get().fragmentReselected(f);
      }
    }
    return f;
  }

  /**
   * @return id of active stack, determined by which fragment is being shown
   */
  public int getCurrentStackID() {
    BCFragment frag = getCurrentFragment();
    return frag != null ? frag.getStackID() : -1;
  }

  /**
   * adjust tabstrip selection for the given fragment and add it to the fragmentManager
   */
  private void selectFragment(BCFragment f, int transitionType) {
    // precondition: f is in the right place on the right stack
    RootActivity activity = mContainerActivity.get();

    if(activity != null) {

      // When the activity is gone, nothing is committed and the activity is not notified.
      FragmentTransaction ft = mFragmentManager.beginTransaction();

      // @todo: make a less wtf numbering scheme for all this, and allow the fragment base class to override this numbering:
      switch(transitionType) {
        // The four setCustomAnimations arguments are enter, exit, popEnter and popExit.
        case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
          // "advance"
          ft.setCustomAnimations(
            slideAnimationID(true, true), slideAnimationID(false, false),
            slideAnimationID(true, false), slideAnimationID(false, true)
          );
          break;
        case FragmentTransaction.TRANSIT_FRAGMENT_FADE:
          // switching tabs or switching the backstack:
          ft.setTransition(transitionType);
          break;
        case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
          // "retreat"
          ft.setCustomAnimations(
            slideAnimationID(true, false), slideAnimationID(false, true)
          );
          break;
        default:
          break;
      }

      String tag = f.getTag();
      // assure that the fragment is added
      if(f.isAdded()) {
        // already added, just show it
        log.d("fragment already added, just showing it:", f, "with tag", tag);
        ft.show(f);
      } else {
        if(tag == null) {
          tag = nextFragmentTag();
          log.d("replacing fragment in container", rootContainerID(), ":", f, "with new tag", tag);
          ft.replace(rootContainerID(), f, tag);
        } else {
          log.d("replacing fragment in container", rootContainerID(), ":", f, "with existing tag", tag);
          // A fragment that already has a tag keeps it, so its backstack name and lookup tag stay
          // the same.
          ft.replace(rootContainerID(), f);
        }
      }

      // Close transitions are not recorded on the backstack, so back cannot replay them.
      if(transitionType != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
        log.d("adding fragment to backstack with tag", tag);
        ft.addToBackStack(tag);
      }
      try {
        ft.commit();
        // Executing at once makes getCurrentFragment() and isAdded() reflect this transaction as
        // soon as commit returns.
        mFragmentManager.executePendingTransactions();
        if(mHaveFragments == false) {
          mHaveFragments = true;
        }

        activity.stackSelected(f.getStackID());
        activity.fragmentSelected(f);
      } catch(IllegalStateException ise) {
        // commit throws IllegalStateException after the activity's state has been saved; the
        // selection is then dropped and the activity is not notified.
        log.e(ise,
          "Attempted to commit a fragment transaction after onStaveInstanceState was called. We are doing nothing, rather than crashing. The intended fragment was:",
          f, "transition type:", transitionType);
      }
    }
  }

  /**
   * This only touches the fragment manager; the per-stack lists still hold the fragment.
   */
  public void removeFragment(BCFragment f) {

    FragmentTransaction ft = mFragmentManager.beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    ft.remove(f);
    ft.commit();
  }


  /**
   * identify the physical container ID that should be used for full-screen
   * fragments within our current context.
   * @return the resource ID of a layout container within this activity.
   */
  protected abstract int rootContainerID();

  /**
   * identify the animation to use when pushing or popping fragments.
   * @see androidx.fragment.app.FragmentTransaction#setCustomAnimations(int, int, int, int)
   * @param push boolean true if we are pushing fragment onto stack, false if popping
   * @param active boolean true if animating the active fragment, false if animating the inactive fragment
   * @return integer resource ID of an animation
   */
  protected abstract int slideAnimationID(boolean push, boolean active);
}
