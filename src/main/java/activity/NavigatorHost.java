package activity;

import androidx.fragment.app.FragmentManager;

/**
 * Receives front and stack changes from ContainerNavigator. getSupportFragmentManager is read once, when
 * the navigator is built.
 */
public interface NavigatorHost {
    /**
     * Method to call when selecting an entirely different stack.
     */
    void onStackSelected(int stackId);

    /**
     * Method to call when a fragment is added as the front of the stack.
     */
    void onFrontChanged(BaseFragment front);

    /**
     * Method to call when a fragment is re-shown in the front of the stack.
     */
    void onFragmentShown(BaseFragment fragment);
    void onFragmentHidden(BaseFragment fragment);
    void onFragmentRemoved(BaseFragment fragment);
    FragmentManager getSupportFragmentManager();
}
