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
}
