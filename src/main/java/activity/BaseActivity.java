/*
 * Base activity that keeps a dehydrated flag across the stop/resume lifecycle and passes each
 * change on to a set of TextStateListener objects. onStop calls onDehydrate and onResume calls
 * onHydrate. Each of those sets the flag first, then runs a runnable that walks the listeners in
 * insertion order and stops early if the flag flips back partway through. Back and up navigation
 * empty the listener set. The class also sets up the toolbar and logs lifecycle events when the
 * static switches allow it.
 */
package activity;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;

import app.text2.TextStateListener;

/**
 * Base activity that passes dehydrate and hydrate events on to its registered listeners.
 */
public abstract class BaseActivity extends AppCompatActivity implements TextStateListener {
    /**
     * Static switch shared by every instance; when true, lifecycle callbacks log at debug level,
     * provided the logger allows it.
     */
    public static boolean debugLogging;
    /**
     * Separate static switch that controls only the onTrimMemory log line.
     */
    public static boolean trimLogging;

    public static final BCLog LOG = BCLog.UI_LOG;
    /**
     * Insertion-ordered, so listeners are notified in the order they were added, and adding a
     * listener twice keeps one entry. Adding or removing listeners while a runnable iterates would
     * trip the fail-fast LinkedHashSet iterator.
     */
    public LinkedHashSet<TextStateListener> listeners = new LinkedHashSet<>(20);
    /**
     * Set true in onDetachedFromWindow and false in onAttachedToWindow; nothing inside this class
     * reads it.
     */
    public boolean detached;
    /**
     * True from onDehydrate until onHydrate. Both methods check it, so repeated
     * calls do not notify listeners a second time.
     */
    public boolean dehydrated;
    /**
     * Each runnable holds the activity weakly, so keeping a runnable does not keep the activity
     * alive; once the activity is collected, run does nothing.
     */
    public Runnable dehydrateRunnable = new DehydrateRunnable(this);
    public Runnable hydrateRunnable   = new HydrateRunnable  (this);

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BaseActivity.debugLogging) {
            if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                LOG.debug("BCActivity.onPause for " + this);
            }
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        // Listeners are restored only if onStop dehydrated them; a pause without a stop leaves the
        // flag false, so resuming does nothing here.
        if (dehydrated) {
            this.onHydrate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (BaseActivity.debugLogging) {
            if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                LOG.debug("BCActivity.onStop for " + this);
            }
        }
        // Stop is the point where listeners are told to dehydrate; onResume reverses it.
        if (!dehydrated) {
            this.onDehydrate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // If the super implementation throws IllegalStateException, the activity is finished
        // directly instead. In both cases the listener set is emptied afterwards, so a later stop
        // notifies no one.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            this.finish();
        }
        listeners.clear();
    }

    @Override
    public void onDetachedFromWindow () {
        super.onDetachedFromWindow();

        detached = true;
    }

    // Dehydrates this activity and then its listeners
    @Override
    public void onDehydrate() {
        if (BaseActivity.debugLogging) {
            if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                LOG.debug("BCActivity.onDehydrate for " + this);
            }
        }
        if (dehydrated) {
            return;
        }
        // The flag is set before running because DehydrateRunnable keeps iterating only while
        // isDehydrated is true; a listener that calls onHydrate during the walk ends it.
        dehydrated = true;
        dehydrateRunnable.run();
    }

    // Hydrates this activity and then its listeners
    @Override
    public void onHydrate() {
        if (BaseActivity.debugLogging) {
            if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                LOG.debug("BCActivity.onHydrate for " + this);
            }
        }
        if (!dehydrated) {
            return;
        }
        // Cleared before running for the same reason: HydrateRunnable stops as soon as the flag
        // becomes true again, for example when a listener triggers onDehydrate.
        dehydrated = false;
        hydrateRunnable.run();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // canNavigateUp defaults to true, so the home button normally acts as back, which also
            // clears the listeners. When a subclass returns false, the listeners are cleared only
            // if the super implementation consumed the item.
            if (this.canNavigateUp()) {
                this.onBackPressed();
                return true;
            } else {
                boolean used = super.onOptionsItemSelected(item);
                if (used) {
                    listeners.clear();
                }
               return used;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (BaseActivity.trimLogging) {
            if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                LOG.warn("BCActivity.onTrimMemory level " + level + " for activity " + this);
            }
        }
    }

    /**
     * Subclasses return false to send the home button to the default menu handling instead of
     * onBackPressed.
     */
    public boolean canNavigateUp() {
        return true;
    }

    public void setupToolbar(int id, boolean showUpAffordance) {
        setupToolbar((Toolbar)findViewById(id), showUpAffordance);
    }

    /**
     * For a page whose toolbar shares its id with the toolbar of a page beneath it.
     */
    public void setupToolbar(Toolbar toolbar, boolean showUpAffordance) {
        if (toolbar != null) {
            // After setSupportActionBar, getSupportActionBar returns the bar backed by this
            // toolbar. A null toolbar, for example from an id that is not found, is only logged.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            LOG.debug("setupToolbar found actionBar", actionBar, "for", this.getClass().getSimpleName());
            actionBar.setDisplayHomeAsUpEnabled(showUpAffordance);

        } else {
            LOG.debug("no toolbar for activity " + this.getClass().getSimpleName());
        }
    }

    public static boolean isDehydrated(BaseActivity activity) {
        return activity.dehydrated;
    }

    public static LinkedHashSet<TextStateListener> getListeners(BaseActivity activity) {
        return activity.listeners;
    }

    public static class HydrateRunnable implements Runnable {
        public final WeakReference<BaseActivity> activityRef;

        public HydrateRunnable(BaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            BaseActivity activity = activityRef.get();
    		if (activity != null) {
                Iterator<TextStateListener> iterator = getListeners(activity).iterator();
                // Checked on every step so that a listener which dehydrates the activity stops the
                // remaining hydrate calls.
                while (iterator.hasNext() && !isDehydrated(activity)) {
                    iterator.next().onHydrate();
                }
            }
        }
    }

    public static class DehydrateRunnable implements Runnable {
        public final WeakReference<BaseActivity> activityRef;

        public DehydrateRunnable(BaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                Iterator<TextStateListener> iterator = getListeners(activity).iterator();
                // Mirrors the hydrate loop: it stops once the activity is hydrated again.
                while (iterator.hasNext() && isDehydrated(activity)) {
                    iterator.next().onDehydrate();
                }
            }
        }
    }
}
