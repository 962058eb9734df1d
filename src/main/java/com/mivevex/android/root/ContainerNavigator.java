/*
 * Specialises the shared container navigator for the root activity: screens fade rather than
 * slide, and fragments live in the root container view. Every push, stack switch, pop-to-root and
 * back press records where the user now is. The record goes to the log and to two Crashlytics
 * keys, so crash reports carry the active fragment and the class mapped to the current stack.
 */
package com.mivevex.android.root;

import android.content.Context;
import android.support.annotation.Nullable;

import com.mivevex.android.R;
import com.mivevex.android.shared.BCFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

class ContainerNavigator extends com.mivevex.android.shared.ContainerNavigator {
    /**
     * Only isOpening matters: opening always fades in and closing always fades out, whatever the
     * direction.
     */
    protected int slideAnimationID(boolean isOpening, boolean direction) {
        return isOpening ? R.anim.fade_in : R.anim.fade_out;
    }

    protected int rootContainerID() {
        return R.id.root_container;
    }

    @Override
    public void pushFragment(BCFragment frag) {
        super.pushFragment(frag);
        logCurrentPosition();
    }

    @Nullable
    @Override
    public BCFragment selectStack(int stackID) {
        BCFragment frag = super.selectStack(stackID);
        logCurrentPosition();
        return frag;
    }

    @Nullable
    @Override
    public BCFragment popAllFragments(int stackID) {
        BCFragment frag = super.popAllFragments(stackID);
        logCurrentPosition();
        return frag;
    }

    @Override
    public boolean handleBack() {
        boolean res = super.handleBack();
        logCurrentPosition();
        return res;
    }

    /**
     * Looks up the current stack's class in the same map given to the superclass. When the stack
     * has no mapping or no fragment is active, both keys are set to null, so names from an earlier
     * screen don't linger in crash reports.
     */
    private void logCurrentPosition() {
        Class<? extends BCFragment> clz = mContainerMapLocal.get(getCurrentStackID());
        BCFragment fragment = activeFragment();

        if (fragment != null && clz != null) {
            String stackName = clz.getSimpleName();
            String fragmentName = fragment.getClass().getSimpleName();
            log.i("current fragment:", fragment, "current stack:", stackName);
            Crashlytics.setString("current_fragment", fragmentName);
            Crashlytics.setString("current_stack", stackName);
        } else {
            Crashlytics.setString("current_fragment", null);
            Crashlytics.setString("current_stack", null);
        }
    }

    ContainerNavigator(Context ctx, RootActivity activity, Map<Integer, Class<? extends BCFragment>> containerMap) {
        super(activity, containerMap);
        mContainerMapLocal = containerMap;
    }

    /**
     * Kept here because logCurrentPosition needs the stack-to-class map.
     */
    private final Map<Integer, Class<? extends BCFragment>> mContainerMapLocal;
}
