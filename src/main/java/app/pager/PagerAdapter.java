package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter that supplies the pages of a pager and notifies observers when its data changes.
 */
public abstract class PagerAdapter {
    /**
     * Registered observers. notifyDataSetChanged tells them of a change only after the single
     * observer.
     */
    public final DataSetObservable observable = new DataSetObservable();
    /**
     * Single observer set through setObserver and told of a change before any registered one. Null
     * means none.
     */
    public DataSetObserver observer;

    /**
     * Return the number of views available.
     */
    public abstract int getCount();

    /**
     * Create, and return an appropriate Object to represent a page within this adapter.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Return {@code true} if {@code view} is from {@code object}, {@code false} otherwise.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Remove an individual page from the pager.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Start an interaction with the adapter. Does nothing by default.
     *
     * @param container The containing View which is displaying this adapter's page views.
     *
     * @deprecated use {@link #startUpdate(ViewGroup)}.
     */
    @Deprecated
    public void startUpdateLegacy(View container) {}

    /**
     * Start an interaction with the adapter. Forwards to {@link #startUpdateLegacy(View)} by default.
     *
     * @param container The containing View which is displaying this adapter's page views.
     *
     */
    public void startUpdate(ViewGroup container) {
        //noinspection deprecation
        startUpdateLegacy(container);
    }

    /**
     * Return the position of the given page object; -1 by default.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * Title of the page at the given position; none by default.
     */
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Width of the page at the given position relative to a full page; 1 by default.
     */
    public float getPageWidth(int position) {
        return 1.0f;
    }

    @Deprecated
    public void destroyItemLegacy(View container, int position, Object object) {}

    /**
     * Forwards to destroyItemLegacy, so a subclass that overrides only the legacy form still
     * receives the call.
     */
    public void destroyItemAt(ViewGroup container, int position, Object object) {
        //noinspection deprecation
        destroyItemLegacy(container, position, object);
    }

    /**
     * Does nothing by default. saveState returns null, so there is no state to restore unless a
     * subclass overrides both.
     */
    public void restoreState(Parcelable state, ClassLoader cl) {}

    public Parcelable saveState() {
        return null;
    }

    /**
     * Set the single observer that is notified before the registered ones.
     */
    public void setObserver(DataSetObserver observer) {
        // Same lock that notifyDataSetChanged holds while calling the observer, so a replacement
        // on another thread waits until any running onChanged has returned.
        synchronized(this) {
            this.observer = observer;
        }
    }

    /**
     * End an interaction with the adapter. Does nothing by default.
     *
     * @param container The containing View which is displaying this adapter's page views.
     *
     * @deprecated use {@link #finishUpdate(ViewGroup)}.
     */
    @Deprecated
    public void finishUpdateLegacy(View container) {}

    /**
     * End an interaction with the adapter. Forwards to {@link #finishUpdateLegacy(View)} by default.
     *
     * @param container The containing View which is displaying this adapter's page views.
     */
    public void finishUpdate(ViewGroup container) {
        //noinspection deprecation
        finishUpdateLegacy(container);
    }

    /**
     * Registered observers will be notified when data in this adapter has changed.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    /**
     * Unregister an observer to no longer be notified on changes to data.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }

    /**
     * Call when pages need to be refreshed.
     */
    public void notifyDataSetChanged() {
        // The single observer runs while holding the adapter's lock, so its onChanged should not
        // wait on another thread that calls setObserver.
        synchronized(this) {
            DataSetObserver observer = this.observer;
            if (observer != null) {
                observer.onChanged();
            }
        }
        // Runs after the lock is released, so registered observers always hear of a change after
        // the single observer.
        this.observable.notifyChanged();
    }

}
