/*
 * Base activity that passes its stop and resume on to registered Dehydratable objects in
 * registration order. onStop calls onDehydrate, and onResume calls onHydrate only if a dehydrate
 * has happened; mDehydrated keeps either transition from running twice in a row. The work runs
 * through two runnables that hold the activity weakly and walk the shared set, each stopping early
 * if the flag flips mid-walk. The class also tracks window attachment, sets up a toolbar as the
 * action bar, treats Up as back by default, and empties the registered set when back or a consumed
 * Up leaves.
 */
package com.mivevex.android.shared;

import android.content.Intent;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.mivevex.android.shared.util.Dehydratable;
import com.mivevex.android.shared.util.DehydratableContext;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;

public abstract class BCActivity extends AppCompatActivity implements Dehydratable, DehydratableContext
{
    protected static final BCLog log = BCLog.uiLog;
    public static boolean DEBUG_LIFETIME = false;
    public static boolean DEBUG_MEMORY = false;

    /**
     * Keeps registration order for the walks and ignores a second add of the same object.
     */
    private LinkedHashSet<Dehydratable> mDehydratables = new LinkedHashSet<>(20);
    /**
     * Set by the window attach and detach callbacks; isDetached reports it.
     */
    private boolean mIsDetached;
    private boolean mDehydrated;
    private Runnable dehydrator = new DehydratorRunnable(this);
    private Runnable hydrator = new HydratorRunnable(this);

    @Override
    protected void onResume() {
        super.onResume();
        // The flag starts false, so the first resume after creation notifies nobody.
        if (mDehydrated) {
            onHydrate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.onPause for "+this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.onStop for "+this);
        }
        if (!mDehydrated) {
            onDehydrate();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mIsDetached = false;
    }

    public boolean isDetached()
    {
        return mIsDetached;
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mIsDetached = true;
    }

    @Override
    public void onBackPressed()
    {

        // If the default back handling throws IllegalStateException, the activity is finished
        // instead.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }
        // Cleared after either path, so a later onStop or onResume notifies none of the objects
        // registered before.
        mDehydratables.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // By default Up behaves exactly like back, including the clear in onBackPressed;
            // subclasses return false from shouldGoBackOnUp to keep the default Up handling.
            if (shouldGoBackOnUp())
            {
                onBackPressed();
                return true;
            }
            else
            {
                boolean consumed = super.onOptionsItemSelected(item);
                // The set is emptied only if the default handling consumed the item.
                if (consumed)
                {
                    mDehydratables.clear();
                }
                return consumed;
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    public boolean shouldGoBackOnUp()
    {
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (DEBUG_MEMORY && log.on(BCLog.Level.DEBUG)) {
            log.w("BCActivity.onTrimMemory level "+level+" for activity "+this);
        }
    }

    public void setupToolbar(int toolbarViewID, boolean enableBack)
    {
        Toolbar toolbar = (Toolbar)findViewById(toolbarViewID);

        // Returns without touching the action bar when the layout has no view with that ID.
        if (toolbar == null)
        {
            BCLog.uiLog.d("no toolbar for activity "+getClass().getSimpleName());
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert(actionBar != null);
        BCLog.uiLog.d("setupToolbar found actionBar", actionBar, "for", getClass().getSimpleName());
        actionBar.setDisplayHomeAsUpEnabled(enableBack);
    }

    @Override
    public void addDehydratable(Dehydratable d) {
        mDehydratables.add(d);
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.addDehydratable mDehydratables size " + mDehydratables.size());
        }
    }

    @Override
    public void removeDehydratable(Dehydratable d) {
        mDehydratables.remove(d);
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.removeDehydratable mDehydratables size " + mDehydratables.size());
        }
    }

    @Override
    public void onDehydrate() {
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.onDehydrate for "+this);
        }
        if (!mDehydrated) {
            // The flag is set before the walk because DehydratorRunnable keeps going only while it
            // stays true; an onHydrate during the walk flips it and skips the remaining objects.
            mDehydrated = true;
            dehydrator.run();
        }
    }

    @Override
    public void onHydrate() {
        if (DEBUG_LIFETIME && log.on(BCLog.Level.DEBUG)) {
            log.d("BCActivity.onHydrate for "+this);
        }
        if (mDehydrated) {
            // Cleared first for the same reason: HydratorRunnable continues only while the flag is
            // false.
            mDehydrated = false;
            hydrator.run();
        }
    }

    /**
     * Holds the activity weakly and does nothing once it has been collected.
     */
    private static class HydratorRunnable implements Runnable {
        private final WeakReference<BCActivity> mActivity;
        public HydratorRunnable(BCActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            BCActivity activity = mActivity.get();
            if (activity == null) return;
            Iterator<Dehydratable> iter = activity.mDehydratables.iterator();
            while (iter.hasNext() && !activity.mDehydrated) {
                Dehydratable d = iter.next();
                d.onHydrate();
            }
        }
    };
    private static class DehydratorRunnable implements Runnable {
        private final WeakReference<BCActivity> mActivity;
        public DehydratorRunnable(BCActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            BCActivity activity = mActivity.get();
            if (activity == null) return;
            Iterator<Dehydratable> iter = activity.mDehydratables.iterator();
            while (iter.hasNext() && activity.mDehydrated) {
                Dehydratable d = iter.next();
                d.onDehydrate();
            }
        }
    };
}
