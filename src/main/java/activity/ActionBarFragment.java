package activity;

/**
 * Base fragment for screens shown under the host activity's action bar. The action bar itself is
 * handled by BaseFragment; this layer gives subclasses the host as a BaseActivity.
 */
public abstract class ActionBarFragment
        extends BaseFragment
{
    /**
     * The host activity, or null while this fragment is not attached. Unlike getBaseActivity it
     * neither logs nor throws when there is no host, so callers must check for null.
     */
    public BaseActivity getHostActivity() {
        return this.getBaseActivityOrNull();
    }

    /**
     * Same as getHostActivity, under the name some subclasses call.
     */
    public BaseActivity H3() {
        return this.getHostActivity();
    }

    /**
     * Shows the keyboard for whatever has focus in the given fragment's activity; see
     * showKeyboardFrom.
     */
    public void showKeyboard(BaseFragment fragment) {
        this.showKeyboardFrom(fragment);
    }

    /**
     * Same as showKeyboard(BaseFragment), under the name some subclasses call.
     */
    public void T3(BaseFragment fragment) {
        this.showKeyboardFrom(fragment);
    }
}
