/*
 * Pages two lists of collectors for display. The primary list shows a short preview of three until
 * showAll is set. The secondary list is read out by image id, up to a caller's limit. The
 * constructor can drop one fan from both lists first. Position lookups subtract the stored offset,
 * and a change to showAll sends a ChangeEvent through the shared Observable.
 */
package app.collectors;

import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

@Deprecated
public class CollectorPager {
    /**
     * Held weakly, so the pager does not keep the listener alive; the ChangeEvent payload can
     * therefore be null once the listener is collected.
     */
    public final WeakReference<CollectorsObserver> listenerRef;
    public final int pageSize;
    public final Observable observable;
    public List<TalreviaCollector> primaryItems;
    public List<TalreviaCollector> secondaryItems;
    public int offset;
    public boolean showAll;

    public CollectorPager(final Observable observable,
                          final CollectorsObserver listener,
                          final List<TalreviaCollector> trackCollectors,
                          final List<TalreviaCollector> albumCollectors, final long excludeFanId) {
        this(observable, listener, trackCollectors, albumCollectors, excludeFanId, 3);
    }

    public CollectorPager(final Observable observable,
                          final CollectorsObserver listener,
                          final List<TalreviaCollector> primaryCollectors,
                          final List<TalreviaCollector> secondaryCollectors,
                          final long excludeFanId,
                          int pageSize) {
        this.pageSize = pageSize;
        this.observable = observable;
        this.listenerRef = new WeakReference<CollectorsObserver>(listener);
        // With an excludeFanId of zero or less, the caller's lists are kept as given, not copied,
        // so later changes to them show through here.
        this.primaryItems = excludeFanId > 0 ?
                excludeFan(excludeFanId, primaryCollectors) : primaryCollectors;
        this.secondaryItems = excludeFanId > 0 ?
                excludeFan(excludeFanId, secondaryCollectors) : secondaryCollectors;
    }

    /**
     * Builds a new list without each item whose fan id equals excludeFanId and leaves the input
     * untouched. collectors must not be null, since its size is read first.
     */
    public static List<TalreviaCollector> excludeFan(long excludeFanId,
                                                    List<TalreviaCollector> collectors) {
        List<TalreviaCollector> items = new ArrayList<TalreviaCollector>(collectors.size());
        for (TalreviaCollector item : collectors) {
            if (item.getFanId() != excludeFanId) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Takes the first getVisibleCount primary items in order; with pageSize 3 and seven items,
     * that is three ids.
     */
    public List<Long> getVisibleImageIds() {
        List<Long> result = new LinkedList<>();
        int count = getVisibleCount();
        int i = 0;
        for (TalreviaCollector item : primaryItems) {
            if (i >= count) {
                break;
            }
            result.add(item.getImageId());
            i++;
        }
        return result;
    }

    /**
     * Maps an adapter position to the primary list by subtracting the offset, so with offset 2,
     * position 2 is item 0. A position before the offset or past the end yields null instead of an
     * exception.
     */
    public TalreviaCollector getItem(int position) {
        try {
            return primaryItems.get(position - getOffset());
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Offset 2 with three visible items gives 4; an empty primary list gives the offset minus one.
     */
    public int getLastIndex() {
        int visibleCount = getVisibleCount();
        return getOffset() + visibleCount - 1;
    }

    public final int getOffset() {
        return offset;
    }

    public int getVisibleCount() {
        // Collapses to three only when more than pageSize + 3 items exist and showAll is off. With
        // pageSize 3, seven items show 3, but six items show all six.
        return primaryItems.size() - 3 > pageSize && !showAll ? 3 : primaryItems.size();
    }

    public int getTotalCount() {
        return primaryItems.size() + secondaryItems.size();
    }

    /**
     * A limit of zero or less returns an empty list.
     */
    public List<Long> getSecondaryImageIds(int limit) {
        List<Long> result = new LinkedList<>();
        int i = 0;
        for (TalreviaCollector item : secondaryItems) {
            if (i >= limit) {
                break;
            }
            result.add(item.getImageId());
            i++;
        }
        return result;
    }

    public List<TalreviaCollector> getSecondaryItems() {
        return secondaryItems;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    /**
     * Only an actual change notifies, so setting the same value twice sends one event.
     */
    public void setShowAll(final boolean showAll) {
        if (showAll != this.showAll) {
            this.showAll = showAll;
            observable.notifyObservers(new ChangeEvent<CollectorsObserver>(listenerRef.get()));
        }
    }

    public boolean hasMore() {
        // Repeats the getVisibleCount rule, so more is reported exactly when the list is
        // collapsed: seven items with pageSize 3 give true, and six give false.
        int count = primaryItems.size() - 3 > pageSize && !showAll ? 3 : primaryItems.size();
        return !showAll && count < primaryItems.size();
    }

    public static class ChangeEvent<T extends CollectorsObserver> {
        public final T payload;

        public ChangeEvent(T payload) {
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }
    }

    public interface CollectorsObserver {
    }
}
