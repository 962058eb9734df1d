package app.navigation;

import android.app.Application;

import com.mivevex.android.R;

import java.util.Map;

import activity.BaseFragment;
import activity.ContainerNavigator;
import activity.NavigatorHost;

/**
 * The root activity's navigator: one fragment stack per switcher button, shown in the window
 * container. It gives ContainerNavigator's stack operations the names the root activity uses.
 */
public class RootStackNavigator extends ContainerNavigator {

    public final Application application;

    public RootStackNavigator(Application application, NavigatorHost host, Map<Integer, Class<? extends BaseFragment>> stackClasses) {
        super(host, stackClasses);
        this.application = application;
    }

    @Override
    public int getContainerId() {
        return R.id.window_container;
    }

    /**
     * Entering fragments fade in and leaving ones fade out, whether pushed or popped.
     */
    @Override
    public int getTransition(boolean entering, boolean back) {
        return entering ? android.R.anim.fade_in : android.R.anim.fade_out;
    }

    public int getCurrentStackId() {
        return currentStackId();
    }

    /**
     * The front fragment of the given stack, creating the stack's root when it is empty.
     */
    public BaseFragment getFrontFragment(int stackId) {
        return topOfStack(stackId);
    }

    public BaseFragment showStack(int stackId) {
        return selectStack(stackId);
    }

    /**
     * Returns false when nothing could be popped, so the caller can leave.
     */
    public boolean pop() {
        return onBackPressed();
    }

    public boolean navigateUp() {
        return popFront();
    }

    /**
     * Pops the stack back to its root and returns the root.
     */
    public BaseFragment popToRoot(int stackId) {
        return resetStack(stackId);
    }

    /**
     * A fragment that closed itself leaves the screen and its stack.
     */
    public void onFragmentHidden(BaseFragment fragment) {
        dismissFragment(fragment);
    }

    public void onFragmentRemoved(BaseFragment fragment) {
        removeFromStack(fragment);
    }
}
