/*
 * Keeps its own list of BaseFragment for each integer stack id next to the fragment manager's back
 * stack, so several navigation stacks can share one container. Each back stack entry and its
 * fragment share a tag built from the entry count, and topFragment maps the newest entry name back
 * to a fragment with findFragmentByTag. Pushes and stack switches go through commitTransition,
 * which commits, runs pending transactions at once and tells the host the new front. Back presses
 * and back stack changes report the front again. The host is held weakly, and most operations do
 * nothing once it is gone.
 */
package activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the manager's back stack listener in the constructor. Neither the lists in stacks
 * nor the manager's entries update each other, so the methods here must keep them in step.
 */
public abstract class ContainerNavigator implements FragmentManager.OnBackStackChangedListener {
    public static final BCLog log = BCLog.UI_LOG;

    public FragmentManager fragmentManager;
    /**
     * Subclass-supplied id of the view that every replace targets.
     */
    public abstract int getContainerId();
    /**
     * Returns an animation resource. commitTransition asks for all four flag combinations for an
     * open transition and two of them for a close.
     */
    public abstract int getTransition(boolean entering, boolean back);

    /**
     * The fragment manager is read from the host once, here. The host itself is kept only through
     * a weak reference, so the navigator does not keep it reachable.
     */
    public ContainerNavigator(NavigatorHost inHost, Map<Integer, Class<? extends BaseFragment>> baseFragments) {
        host = new WeakReference<>(inHost);
        stackClasses = baseFragments;
        fragmentManager = inHost.getSupportFragmentManager();

        fragmentManager.addOnBackStackChangedListener(this);
    }

    /**
     * Maps a stack id to its fragment list. Position 0 holds the root built from stackClasses and
     * the last position is the top of that stack. Lists are created lazily by createBaseFragment,
     * topOfStack and pushToStack.
     */
    public Map<Integer, List<BaseFragment>> stacks = new HashMap<>();
    public Map<Integer, Class<? extends BaseFragment>> stackClasses;
    public WeakReference<NavigatorHost> host;
    /**
     * While true, selectStack records the requested id in pendingStackId and changes no fragments.
     */
    public boolean paused;
    /**
     * Becomes true after the first commitTransition whose commit does not throw.
     */
    public boolean committed = false;
    public int pendingStackId = -1;

    private static final int UNSET_INDEX = -1;

    /**
     * Returns the existing root when the stack already has one. Otherwise it builds the class
     * registered for this id through its public no-arg constructor, sets the stack id on it and
     * stores it at position 0. A missing class or any construction failure returns null and leaves
     * the list empty, so a later call tries again.
     */
    public final BaseFragment createBaseFragment(int stackId) {
        List<BaseFragment> list = stacks.get(stackId);
        if (list == null) {
            list = new ArrayList<>(5);
            stacks.put(stackId, list);
        }
        if (!list.isEmpty()) {
            return list.get(0);
        }

        Class<? extends BaseFragment> rootClass = stackClasses.get(stackId);
        if (rootClass == null) {
            log.warn("base class not found for id ", stackId);
            return null;
        }

        BaseFragment fragment;
        try {
            Constructor<? extends BaseFragment> c = rootClass.getConstructor();
            fragment = c.newInstance();
        } catch (Exception e) {
            log.error("make fragment for id ", stackId, " failed with ", e);
            return null;
        }
        fragment.setIndex(stackId);
        list.add(fragment);
        return fragment;
    }

    // remove a fragment from stack matching its index
    public void removeFromStack(BaseFragment thisFragment) {
        // The fragment's own index picks the list. If that index names another stack, the fragment
        // is not found and nothing changes.
        int stackId = thisFragment.getIndex();
        List<BaseFragment> list = stacks.get(stackId);
        if (list == null) {
            log.warn("", thisFragment," id ", stackId, " not found");
            return;
        }
        // iterate BACKWARDS to find the fragment and delete it
        for (int i = list.size() -1; i >= 0; --i) {
            // Comparison is by identity, so only this exact instance is removed. Scanning from the
            // end removes its latest occurrence if it was added twice.
            if  (list.get(i) == thisFragment) {
                log.info("", thisFragment, " id ", stackId, " removed at index ", i);
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the newest fragment of the stack and falls back to building its root when the list
     * is empty, so null comes only from a root that cannot be built.
     */
    public BaseFragment topOfStack(int stackId) {
        List<BaseFragment> list = stacks.get(stackId);
        if (list == null) {
            list = new ArrayList<>(5);
            stacks.put(stackId, list);
        }
        if (!list.isEmpty()) {
            log.verbose("returning fragment ", list.get(list.size() - 1).getClass().getSimpleName(), " from stack id ", stackId);
            return list.get(list.size() - 1);
        }

        log.verbose("returning base fragment for stack id ", stackId);
        return createBaseFragment(stackId);
    }

    /**
     * Reads the manager's newest back stack entry rather than the lists in stacks, so the result
     * reflects what was last committed.
     */
    public final BaseFragment topFragment() {

        // if the fragment manager entry stack is empty this result will be null.
        BaseFragment fragment = fragmentAt(fragmentManager.getBackStackEntryCount() - 1);
        if (fragment != null) {
            log.verbose("seeing", fragmentManager.getBackStackEntryCount(), "back entries, returning", fragment, "with tag", fragment.getTag());
        } else {
            log.verbose("seeing null");
        }
        return fragment;
    }

    /**
     * Returns the stack id of the fragment the manager shows, or -1 when its back stack is empty
     * or the tag lookup finds nothing.
     */
    public int currentStackId() {
        BaseFragment current = topFragment();
        if (current != null){
            return current.getIndex();
        }
        return UNSET_INDEX;
    }

    /**
     * Accepts indexes from 0 through count-1; any other index logs and returns null. The entry
     * name can serve as the fragment tag because commitTransition passes the same tag to replace
     * and to addToBackStack.
     */
    public final BaseFragment fragmentAt(int index) {
        if (index >= 0 && index <= fragmentManager.getBackStackEntryCount() - 1) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            log.verbose("stack top entry tag: ", entry.getName());
            return (BaseFragment) fragmentManager.findFragmentByTag(entry.getName());
        }
        log.warn("stack appears empty");
        return null;
    }

    /**
     * Example: with entries tag0 and tag1 on the back stack the count is 2, so the next fragment
     * gets tag2.
     */
    public final String nextTag() {
        //  since this is called right before adding a fragment onto the stack, fragments on the
        // stack will be 1 index below this point.
        return tagForId(fragmentManager.getBackStackEntryCount());
    }

    public final String tagForId(int id) {
        return "tag" + Integer.toString(id);
    }

    /**
     * Returns true only when the manager popped an entry; false means the activity should handle
     * back itself.
     */
    public boolean onBackPressed() {
        log.debug("ContainerNavigator.onBackPressed");

        // this tells us the situation right before backing up
        List<Fragment> front = fragmentManager.getFragments();
        if (front != null) {
            if (front.size() - 1 >= 0){
                Fragment f = front.get(front.size() - 1);
                if (f != null && log.isLoggable(BCLog.Level.VERBOSE)) {
                    log.verbose("current list front ", f.getClass().getSimpleName(), " tag ", f.getTag());
                }
            }
        }
        Fragment current = topFragment();
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            if (current != null) {
                log.verbose("current front ", current.getClass().getSimpleName(), " tag ", current.getTag());
            } else {
                log.verbose("- no current front");
            }
        }

        try {
            NavigatorHost navigator = host.get();
            if (navigator == null) {
                log.warn("from activity, ignoring back press.");
                return false;
            }

            // Requires more than one entry, so the first entry is never popped here; with a single
            // entry the method returns false. popBackStackImmediate pops synchronously, so the
            // topFragment call that follows already sees the new front.
            if (fragmentManager.getBackStackEntryCount() > 1 && fragmentManager.popBackStackImmediate()) {
                log.verbose("handled by fragment manager");
                BaseFragment newCurrent = topFragment();
                if (newCurrent != null) {
                    if (log.isLoggable(BCLog.Level.VERBOSE)) {
                        log.debug("- new current front",
                                newCurrent.getClass().getSimpleName(), " tag ", newCurrent.getTag());
                    }
                    // The host is told directly here, in addition to any onBackStackChanged
                    // callback the pop causes.
                    navigator.onStackSelected(newCurrent.getIndex());
                    navigator.onFrontChanged(newCurrent);
                } else {
                    log.verbose("- no current front");
                }
                return true;
            } else {
                log.verbose("calling Activity superclass");
                return false;
            }
        } catch (IllegalStateException e){
            // Popping after the state was saved throws IllegalStateException, which is logged and
            // reported as unhandled.
            log.errorException(e, "exception: Maybe we tried to press back after going through a cycle?");
            return false;
        }
    }

    public BaseFragment getCurrent() {
        return topFragment();
    }

    // -----------------------------------------------------------------------------------------------------------------------

    // called when we want to replace top-of-stack with a stack selection..
    public BaseFragment resetStack(int stackId) {
        // Returns null for an unknown or empty stack. A stack holding only its root is left as it
        // is, and the root is returned.
        List<BaseFragment> list = stacks.get(stackId);
        if (list == null || list.size() == 0) {
            log.warn("id ", stackId, " not found");
            return null;
        }
        if (list.size() < 2) {
            log.debug("id ", stackId, " already at base");
            // our current behavior is to not pop back when selecting
            // current top level
            return list.get(0);
        }
        // Example: a list [A, B, C] pops B and everything above it, leaving [A], and A is
        // returned.
        popFragment(list.get(1));
        return list.get(0);
    }

    /**
     * Pops the fragment the manager currently shows out of its own stack. The return value only
     * reports that a front fragment existed; popFragment leaves a root in place.
     */
    public boolean popFront() {
        BaseFragment fragment = topFragment();
        if (fragment == null) {
            return false;
        }
        popFragment(fragment);
        return true;
    }

    // called to remove all or part of a fragment stack
    public final void popFragment(BaseFragment fragment) {
        // The root (list position 0) is never popped. The manager is popped back to the previous
        // fragment's entry; flag 0 keeps that named entry. Then the given fragment and those above
        // it leave our list.
        log.warn("called on fragment", fragment, "with tag", fragment.getTag(),fragment,"and tag",fragment.getIndex());
        int stackId = fragment.getIndex();
        List<BaseFragment> stack = stacks.get(stackId);
        if (stack == null) {
            log.warn("popFragment ", fragment," id ", stackId, " not found");
            return;
        }

        // find this fragment on the stack
        int index = stack.indexOf(fragment);
        if (index == -1) {
            log.warn("popFragment ", fragment, " not found in stack id ", stackId);
            return;
        } else if (index == 0) {
            log.warn("popFragment ", fragment, " can't be popped, it's the bottom of stack id ", stackId);
            return;
        }
        // The entry to pop back to belongs to the fragment just below the given one in its own
        // list, and is found by that fragment's tag.
        BaseFragment newTop = stack.get(index -1);
        if (newTop == null) {
            log.warn("popFragment got unexpected null fragment from stack id ", stackId);
            return;
        }

        // pop stuff from the fragment manager stack:
        log.warn("calling popBackStackImmediate with tag", newTop.getTag());
        // Example: list [A, B, C] and fragment B. The manager pops every entry above A's, and A's
        // entry stays. C and B are then dropped from the list, and B is removed from the manager.
        // The list is trimmed even when didSomething is false.
        boolean didSomething = fragmentManager.popBackStackImmediate(newTop.getTag(), 0);
        log.warn("popBackStackImmediate did something?:", didSomething);

        // remove the requested fragment from our stack using a real transaction
        if (stack.size() > index) {
            // The removal uses a transaction with no animation and no addToBackStack, so it adds
            // no entry.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            // Drops everything above the fragment first, so the removal at index takes the
            // fragment itself.
            while (stack.size() > index + 1) {
                stack.remove(stack.size() - 1);
            }
            fragment = stack.remove(index);

            // hide and remove the fragment - the fragment manager needs to know about it
            // on order for the fragment to have proper state.
            transaction.remove(fragment);

            log.warn("with index", index, " removed fragment from fragmentManager:", fragment,
                    "with tag:", fragment.getTag());
            // This commit is asynchronous, unlike the pop above.
            transaction.commit();
        }
    }

    /**
     * Pushes onto the stack of the fragment currently shown. With an empty back stack there is no
     * current stack, so the push is dropped.
     */
    public void push(BaseFragment fragment) {
        BaseFragment topFragment = topFragment();
        if (topFragment == null) {
            log.error("Current fragment was null.. we can't push on top of that.");
            return;
        }
        int stackId = topFragment.getIndex();
        pushToStack(fragment, stackId);
    }

    public final void pushToStack(BaseFragment fragment, int stackId) {
        List<BaseFragment> stack = stacks.get(stackId);
        if (stack == null) {
            stack = new ArrayList<>(5);
            stacks.put(stackId, stack);
        }
        // A duplicate is only logged and is still added again.
        if (stack.contains(fragment)) {
            log.error("error, fragment ", fragment, " already in stack id ", stackId);
        }
        // setIndex ties the fragment to this stack, which is how removeFromStack and popFragment
        // find it later.
        fragment.setIndex(stackId);
        log.debug("adding fragment ", fragment.getClass().getSimpleName(), " to stack id ", stackId);
        stack.add(fragment);

        commitTransition(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Once state is saved, commit throws and commitTransition catches the error, so the
        // fragment never reached the manager. It is taken back off the list to keep both in step.
        if (fragmentManager.isStateSaved()) {
            removeFromStack(fragment);
        }
    }

    /**
     * Runs after each back stack change. An empty back stack is ignored, so the host is not told
     * when the last entry goes.
     */
    @Override
    public void onBackStackChanged() {
        if (fragmentManager == null) {
            return;
        }

        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return;
        }

        BaseFragment newFront = topFragment();
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("entry: ", fragmentManager.getBackStackEntryAt(count - 1).toString());
            if (newFront != null) {
                log.verbose("current front ", newFront.getClass().getSimpleName());
            } else {
                log.verbose("- no current front");
            }
        }

        NavigatorHost navigator = host.get();
        if (navigator == null) {
            return;
        }

        if (newFront != null) {
            navigator.onStackSelected(newFront.getIndex());
            navigator.onFrontChanged(newFront);
        }
    }

    /**
     * Removes the fragment from the fragment manager in its own transaction, without a transition.
     */
    public void detachFragment(BaseFragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Returns before building any transaction if the host is gone. OPEN and FADE transitions add a
     * back stack entry named by the fragment's tag; CLOSE does not. Any other transition type gets
     * no animation.
     */
    public final void commitTransition(BaseFragment targetFragment, int transitionType) {
        NavigatorHost navigator = host.get();
        if (navigator == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch(transitionType) {
            // setCustomAnimations takes enter, exit, popEnter and popExit in that order. So
            // getTransition(true, true) animates entry, (false, false) exit, (true, false) entry
            // on pop and (false, true) exit on pop.
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                int push = getTransition(true, true);
                int pop = getTransition(false, false);
                int entering = getTransition(true, false);
                int exiting = getTransition(false, true);
                transaction.setCustomAnimations(push, pop, entering, exiting);
                break;
            // FADE uses the platform transition rather than getTransition.
            case FragmentTransaction.TRANSIT_FRAGMENT_FADE:
                transaction.setTransition(transitionType);
                break;
            // Only enter and exit animations are set; there are no pop animations.
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
                int entering_shallow = getTransition(true, false);
                int exiting_shallow = getTransition(false, true);
                transaction.setCustomAnimations(entering_shallow, exiting_shallow);
                break;
        }

        String tag = targetFragment.getTag();
        // A fragment that is already added is only shown, not replaced, but it still gets a new
        // back stack entry named by its existing tag.
        if (targetFragment.isAdded()) {
            // we're not ADDING a new fragment we're showing one that's already on the stack
            log.debug("fragment already added, just showing it:",targetFragment,"with tag", tag);
            transaction.show(targetFragment);
        } else {
            // A fragment that never had a tag gets the next one. The same tag names both the
            // fragment and its back stack entry, which fragmentAt relies on.
            if (tag == null) {
                tag = nextTag();
                log.debug("replacing fragment in container", getContainerId(), ":", targetFragment,
                        "with new tag", tag);
                transaction.replace(getContainerId(), targetFragment, tag);
            } else {
                // we're adding a fragment previously in our tree
                // but temporarily not on the stack
                log.debug("replacing fragment in container", getContainerId(), ":", targetFragment,
                        "with existing tag", tag);
                // No tag is passed, so the fragment keeps the tag it already carries, and that tag
                // also names the entry.
                transaction.replace(getContainerId(), targetFragment);
            }
        }

        if (transitionType != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            log.debug("adding fragment to backstack with tag", tag);
            transaction.addToBackStack(tag);
        }

        try {
            // executePendingTransactions applies the change before the host callbacks below run,
            // so they see the new front.
            transaction.commit();

            // process the updates above right away
            this.fragmentManager.executePendingTransactions();

            if (!this.committed) {
                committed = true;
            }
            int stackId = targetFragment.getIndex();
            navigator.onStackSelected(stackId);
            navigator.onFrontChanged(targetFragment);
        } catch (IllegalStateException e) {
            // Committing after the state was saved throws IllegalStateException. The transition is
            // dropped and the host is not notified.
            log.errorException(e, "Attempted to commit a fragment transaction" +
                    " after onStaveInstanceState was called. We are doing nothing," +
                    " rather than crashing. The intended fragment was:", targetFragment,
                    "transition type:", transitionType);
        }

    }

    /**
     * Shows the top of the requested stack and builds its root if needed. Returns that fragment,
     * or null when paused, when the host is gone or when no root can be built.
     */
    public BaseFragment selectStack(int stackId) {
        NavigatorHost navigator = this.host.get();
        // Only pendingStackId changes in this case.
        if (navigator == null || paused) {
            log.debug("ContainerNavigator selectStack() while paused or deallocated; stashing stack id", stackId);
            pendingStackId = stackId;
            return null;
        }
        BaseFragment fragment = topOfStack(stackId);
        if (fragment == null) {
            log.warn("no front fragment found for selectStack id ", stackId);
            return fragment;
        }

        Fragment frontFragment = topFragment();

        // An identity comparison with the manager's current front decides whether any transaction
        // is needed.
        boolean fragmentAlreadyInFront = (fragment == frontFragment);

        if (!fragmentAlreadyInFront) {
            log.debug("selectStack: inserting", stackId, "fragment", fragment.getClass().getSimpleName());
            commitTransition(fragment, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            log.debug("selectStack:", stackId, "fragment", fragment.getClass().getSimpleName(), "already at front");

            // no transaction happens, so tell the host the front fragment is shown again
            navigator.onFragmentShown(fragment);
        }

        return fragment;
    }

    /**
     * Pops the manager only when this fragment is its current front; otherwise the back stack is
     * untouched. In both cases the fragment is then removed from the manager and from its stack
     * list.
     */
    public void dismissFragment(BaseFragment fragment) {
        // pop the fragment *if* it's in the top of fragmentManager stack
        if (topFragment() == fragment)
            fragmentManager.popBackStackImmediate();

        // regardless, detach the fragment and take it off our stack list
        detachFragment(fragment);
        removeFromStack(fragment);
    }
}
