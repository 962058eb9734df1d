/*
 * Caches a band's merch orders on the main thread as two paged lists, unshipped and shipped, each
 * filled by an AsyncTask fetch whose result is applied in onPostExecute and then announced on that
 * list's WeakObservable. The artist filter and search terms are shared by both lists, and changing
 * either clears both caches, so callers must refresh again. Each list keeps its own total in
 * mTotalCount, but only setTotalOrders writes the totals, and it notifies the total-unshipped
 * observable only when the unshipped total changes. Sync responses can seed an empty unshipped
 * list and flag cached lists stale, while updateShippedStatus moves a cached order between the
 * lists and adjusts both totals locally.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.network.ArtistApi;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.artistapp.MerchOrdersModule.MerchOrdersResponse;
import com.mivevex.shared.network.artistapp.MerchOrdersModule.OrderCounts;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;
import util.ObjectUtils;
import com.mivevex.shared.util.WeakObservable;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Data model for a band's merch orders.
 * <p>
 * Consists of two sets of orders: unshipped and shipped.
 * Also includes the total unshipped order count.
 * <p>
 * Orders can change from a sync response, from a refresh, or when marked as shipped.
 * A sync response only fills in unshipped orders when nothing is cached yet;
 * if its counts changed, the cached results are marked as stale.
 */

@MainThread
public class BandMerchOrders {

    /**
     * How long to consider an existing result to be stale.
     */
    private static final int REFRESH_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Band whose orders are requested; passed into every FetchTask request.
     */
    private final long mBandID;
    /**
     * Both lists read the outer filters and totals, so they are created here rather than passed
     * in.
     */
    private final Orders mUnshippedOrders = new Orders(false);
    private final Orders mShippedOrders = new Orders(true);

    /**
     * Null means no artist filter; a snapshot is taken by each new FetchTask.
     */
    @Nullable
    private Long mArtistFilterBandID;
    /**
     * Never the empty string, which setSearchTerms turns into null; non-null makes a refresh count
     * as a search, so it does not update totals.
     */
    @Nullable
    private String mSearchTerms;

    /**
     * Notified with the new unshipped total each time setTotalOrders changes it.
     */
    private final WeakObservable mTotalUnshippedOrdersObservable =
            new WeakObservable("total unshipped orders");

    public BandMerchOrders(long bandID) {
        mBandID = bandID;
    }

    public long getBandID() {
        return mBandID;
    }

    @Nullable
    public Long getArtistFilterBandID() {
        return mArtistFilterBandID;
    }

    /**
     * Returns true only when the value changed; both caches are then cleared (any fetch is
     * cancelled and list and update info are nulled), so the caller must refresh before fetchMore.
     */
    @ObjectiveCName("setArtistFilterBandID:")
    public boolean setArtistFilterBandID(@Nullable Long artistBandID) {
        if (ObjectUtils.equalsSafe(artistBandID, mArtistFilterBandID)) {
            return false;
        }
        else {
            mArtistFilterBandID = artistBandID;
            mUnshippedOrders.clearCache();
            mShippedOrders.clearCache();
            return true;
        }
    }

    @Nullable
    public String getSearchTerms() {
        return mSearchTerms;
    }

    @ObjectiveCName("setSearchTerms:")
    public boolean setSearchTerms(@Nullable String searchTerms) {
        // Treats "" like null, so clearing the search box after no search compares equal and keeps
        // the cache.
        if ("".equals(searchTerms)) {
            searchTerms = null;
        }
        // Reference equality covers null against null; the case-insensitive check means going from
        // "Shirt" to "shirt" returns false and keeps the cached results.
        if (searchTerms == mSearchTerms
                || (searchTerms != null && searchTerms.equalsIgnoreCase(mSearchTerms))) {
            return false;
        }
        else {
            mSearchTerms = searchTerms;
            mUnshippedOrders.clearCache();
            mShippedOrders.clearCache();
            return true;
        }
    }

    @NonNull
    public Orders getUnshippedOrders() {
        return mUnshippedOrders;
    }

    @NonNull
    public Orders getShippedOrders() {
        return mShippedOrders;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasZeroOrders() {
        // Totals start at 0, so this also needs a completed unshipped fetch or seed; before one,
        // it returns false.
        return mUnshippedOrders.mLastUpdateInfo != null
                && mUnshippedOrders.mTotalCount == 0
                && mShippedOrders.mTotalCount == 0;
    }

    public int getTotalUnshippedOrders() {
        return mUnshippedOrders.mTotalCount;
    }

    /**
     * Writes both totals but reports and notifies only an unshipped change: going from 5/3 to 5/4
     * returns false and notifies no one.
     */
    private boolean setTotalOrders(int unshipped, int shipped) {
        boolean changed = (mUnshippedOrders.mTotalCount != unshipped);
        mUnshippedOrders.mTotalCount = unshipped;
        mShippedOrders.mTotalCount = shipped;
        if (changed) {
            mTotalUnshippedOrdersObservable.notifyObservers(mUnshippedOrders.mTotalCount);
        }
        return changed;
    }

    public WeakObservable getTotalUnshippedOrdersObservable() {
        return mTotalUnshippedOrdersObservable;
    }

    /**
     * Updates the total orders from counts returned in a sync response.
     */
    boolean updateUnshippedOrdersWithSyncResponse(Date syncDate,
                                                         MerchOrdersResponse response) {
        OrderCounts counts = response.getOrderCounts();
        boolean totalCountChanged = setTotalOrders(counts.getUnshipped(), counts.getShipped());
        if (totalCountChanged) {
            // The counts changed, so the cached lists can't be trusted until refetched.
            mUnshippedOrders.markAsStaleFromSync();
            mShippedOrders.markAsStaleFromSync();
        }
        // Seeding runs only when the unshipped list has no update info, and staleness is flagged
        // only when it has one, so at most one of the two steps affects that list.
        mUnshippedOrders.updateWithSyncResponse(syncDate, response);
        return totalCountChanged;
    }

    /**
     * Updates the cached orders and totals after sale items are marked as shipped or unshipped.
     */
    @ObjectiveCName("updatePayment:saleItems:shipDate:")
    public void updateShippedStatus(long paymentID,
                                    @NonNull long[] saleItemIDs,
                                    @Nullable Date shipDate) {
        // An order with both shipped and unshipped items can sit in both lists, so both lists are
        // searched.
        final MerchOrder shippedOrder = mShippedOrders.findOrderByPaymentID(paymentID);
        final MerchOrder unshippedOrder = mUnshippedOrders.findOrderByPaymentID(paymentID);
        if (shippedOrder == null && unshippedOrder == null) {
            BCLog.DATA_LOG.error("Order to update shipping date is not currently cached. " +
                    "This shouldn't happen, but it should be harmless to continue without any action.");
        }
        // Item presence is captured before either cached copy is updated, so the deltas below
        // compare the state before and after the change.
        final MerchOrder order = (unshippedOrder != null ? unshippedOrder : shippedOrder);
        final boolean wasUnshipped = order != null && order.getUnshippedItems().length > 0;
        final boolean wasShipped = order != null && order.getShippedItems().length > 0;
        // Unshipping path: drop the order from the shipped list once no shipped items remain, and
        // add it to the unshipped list if it was not already there.
        if (shippedOrder != null) {
            shippedOrder.updateShippedStatus(saleItemIDs, shipDate);
            if (shipDate == null) {
                if (shippedOrder.getShippedItems().length == 0) {
                    mShippedOrders.removeOrder(shippedOrder);
                }
                if (unshippedOrder == null) {
                    mUnshippedOrders.insertOrder(shippedOrder);
                }
            }
        }
        // Shipping path, the mirror of the branch above: leave the unshipped list once no
        // unshipped items remain, and join the shipped list if absent.
        if (unshippedOrder != null) {
            unshippedOrder.updateShippedStatus(saleItemIDs, shipDate);
            if (shipDate != null) {
                if (unshippedOrder.getUnshippedItems().length == 0) {
                    mUnshippedOrders.removeOrder(unshippedOrder);
                }
                if (shippedOrder == null) {
                    mShippedOrders.insertOrder(unshippedOrder);
                }
            }
        }
        // A cached order changes each total only when it enters or leaves that group. An uncached
        // order moves one order between the totals: with 7 unshipped and 3 shipped, marking
        // shipped gives 6 and 4; unshipping gives 8 and 2.
        int unshippedDelta = (shipDate != null ? -1 : 1);
        int shippedDelta = -unshippedDelta;
        // Example: a cached order with 2 unshipped items and no shipped items has one item
        // shipped; it stays unshipped (delta 0) and becomes shipped (delta +1).
        if (order != null) {
            unshippedDelta = (order.getUnshippedItems().length > 0 ? 1 : 0) - (wasUnshipped ? 1 : 0);
            shippedDelta = (order.getShippedItems().length > 0 ? 1 : 0) - (wasShipped ? 1 : 0);
        }
        // Goes through setTotalOrders so observers of the unshipped total hear about the change.
        setTotalOrders(mUnshippedOrders.mTotalCount + unshippedDelta,
                mShippedOrders.mTotalCount + shippedDelta);

        // Invalidate the last successful sync.
        SyncController.getInstance().clearLastSuccessfulSync();
    }

    /**
     * One paged list of orders. It has at most one fetch in flight, and that fetch's before date
     * tells a refresh from a fetch-more.
     */
    @MainThread
    public class Orders {
        private final boolean mShipped;

        // Null until the first fetch completes, or after the cache is cleared.
        @Nullable
        private List<MerchOrder> mOrders = null;

        /**
         * Taken from the last response, or forced true by insertOrder when an order can't be
         * placed; fetchMore does nothing while it is false.
         */
        private boolean mHasMore = false;

        /**
         * Cancelled when a new refresh starts or the cache is cleared; a cancelled AsyncTask skips
         * onPostExecute, so its result is never applied.
         */
        @Nullable
        private transient FetchTask mFetchTask = null;

        /**
         * Null means no completed fetch or seed since creation or the last clearCache, which makes
         * isStale return true.
         */
        @Nullable
        private transient UpdateInfo mLastUpdateInfo = null;

        @NonNull
        private final transient WeakObservable mObservable;

        /**
         * Written only by the outer setTotalOrders, from sync counts, refresh counts or local
         * shipping updates.
         */
        private transient int mTotalCount;

        // True if a sync response reported changed order counts since the last fetch.
        private transient boolean mStaleFromSync = false;

        private Orders(boolean shipped) {
            mShipped = shipped;
            mObservable = new WeakObservable((mShipped ? "shipped" : "unshipped") + "merch orders");
        }

        @Override
        public String toString() {
            // An unshipped list with 20 orders, more available and a refresh running prints "#<20+
            // unshipped orders refreshing>"; "?" shows that nothing is loaded.
            return "#<"
                    + (mOrders == null ? "?" : mOrders.size())
                    + (mHasMore ? "+" : "")
                    + " " + (mShipped ? "shipped" : "unshipped") + " orders"
                    + (isRefreshing() ? " refreshing" : isFetchingMore() ? "fetching more" : "")
                    + ">";
        }

        @Nullable
        public List<MerchOrder> getOrders() {
            return mOrders;
        }

        @Nullable
        public MerchOrder findOrderByPaymentID(long id) {
            if (mOrders != null) {
                for (MerchOrder order : mOrders) {
                    if (order.getPaymentID() == id) {
                        return order;
                    }
                }
            }
            return null;
        }

        public boolean hasMore() {
            return mHasMore;
        }

        public boolean isShipped() {
            return mShipped;
        }

        /**
         * Stale when nothing is loaded, the last fetch failed, it finished over 5 minutes (300000
         * ms) ago, or a sync reported changed counts.
         */
        public boolean isStale() {
            return mLastUpdateInfo == null || mLastUpdateInfo.mException != null
                    || DateUtils.olderThan(mLastUpdateInfo.mFinishDate, REFRESH_INTERVAL_MS)
                    || mStaleFromSync;
        }

        @Nullable
        public UpdateInfo getLastUpdateInfo() {
            return mLastUpdateInfo;
        }

        @NonNull
        public WeakObservable getObservable() {
            return mObservable;
        }

        /**
         * Refetches the first page of orders, replacing the existing list when finished.
         */
        public void refresh() {
            if (mFetchTask != null) {
                mFetchTask.cancel(true);
            }

            mFetchTask = new FetchTask(mArtistFilterBandID, null, mSearchTerms, mShipped);
            mFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Leaves mHasMore, mStaleFromSync and the total as they are; only the loaded page and its
         * update info are dropped.
         */
        private void clearCache() {
            if (mFetchTask != null) {
                mFetchTask.cancel(true);
                mFetchTask = null;
            }

            mLastUpdateInfo = null;
            mOrders = null;
        }

        public boolean isRefreshing() {
            return mFetchTask != null && mFetchTask.mBeforeDate == null;
        }

        public boolean isFetchingMore() {
            return mFetchTask != null && mFetchTask.mBeforeDate != null;
        }

        /**
         * Does nothing while any fetch is running, a refresh included, or when no more pages
         * exist; otherwise it needs a loaded list.
         */
        public void fetchMore() {
            if (!mHasMore || mFetchTask != null) {
                return;
            }
            if (mOrders == null) {
                throw new AssertionError("Cannot fetchMore before initial refresh");
            }

            // Pages by the sold date of the last, oldest cached order; an empty list leaves the
            // date null, so the task acts as a refresh and replaces the list.
            Date lastDate = null;
            if (mOrders.size() > 0) {
                lastDate = mOrders.get(mOrders.size() - 1).getSoldDate();
            }
            mFetchTask = new FetchTask(mArtistFilterBandID, lastDate, mSearchTerms, mShipped);
            mFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Flags a sync response as possibly containing updated results,
         * but doesn't say what those changes might be.
         * Prevents the currently cached data from being trusted until the next fetch completes.
         */
        private void markAsStaleFromSync() {
            // An unloaded list is already stale, so the flag is set only when there is cached data
            // to distrust.
            if (mLastUpdateInfo != null) {
                mStaleFromSync = true;
            }
        }

        private void updateWithSyncResponse(Date syncDate, MerchOrdersResponse response) {
            if (mShipped) {
                throw new AssertionError("sync response should not be used to update shipped orders");
            }
            // A sync only seeds an empty cache with no artist filter or search terms, never one
            // being refreshed, and only if the sync is under 5 minutes old. The sync date is the
            // finish date, so staleness counts from the sync.
            if (mLastUpdateInfo == null && !isRefreshing() && !DateUtils.olderThan(syncDate, REFRESH_INTERVAL_MS)
                    && mArtistFilterBandID == null && mSearchTerms == null) {
                // Counts as a refresh whose finish time is the sync date; the totals were already
                // set by updateUnshippedOrdersWithSyncResponse.
                UpdateInfo updateInfo = new UpdateInfo(syncDate);
                updateInfo.mIsRefresh = true;
                mOrders = new ArrayList<>(response.getOrders());
                mHasMore = response.hasMore();
                updateInfo.mAddedOrders = response.getOrders().size();
                mLastUpdateInfo = updateInfo;
                mObservable.notifyObservers(updateInfo);
            }
        }

        /**
         * Runs on the main thread from onPostExecute; the task is cleared first so observers see
         * isRefreshing and isFetchingMore as false.
         */
        private void finishFetch(boolean isRefresh, boolean isSearch,
                                 @Nullable MerchOrdersResponse response,
                                 @Nullable Exception exception) {
            mFetchTask = null;
            UpdateInfo updateInfo = new UpdateInfo(new Date());
            updateInfo.mIsRefresh = isRefresh;
            updateInfo.mException = exception;

            // A failed fetch keeps the current list and mHasMore but still records the exception,
            // which makes isStale true.
            if (response != null) {
                if (isRefresh) {
                    mOrders = new ArrayList<>(response.getOrders());
                }
                else {
                    if (mOrders == null) {
                        throw new AssertionError("fetchMore request completed without existing orders");
                    }
                    mOrders.addAll(response.getOrders());
                }
                mHasMore = response.hasMore();
                updateInfo.mAddedOrders = response.getOrders().size();

                OrderCounts orderCounts = response.getOrderCounts();
                // Only an unshipped refresh without search terms carries counts, even with an
                // artist filter; every other response is expected to carry none, checked only when
                // assertions are on.
                if (isRefresh && !isSearch && !mShipped) {
                    if (orderCounts == null) {
                        throw new AssertionError("unshipped orders refresh response missing total_orders value");
                    }
                    setTotalOrders(orderCounts.getUnshipped(), orderCounts.getShipped());
                }
                else {
                    assert orderCounts == null;
                }
            }
            // Cleared after every completed fetch; on failure the recorded exception still keeps
            // the list stale.
            mStaleFromSync = false;
            mLastUpdateInfo = updateInfo;
            mObservable.notifyObservers(updateInfo);
        }

        /**
         * Inserts an order in cache in sorted order, newest first, if possible.
         * It can't be inserted if it was sold before every cached order.
         * In that case, hasMore will be set to true to indicate that it should be refetched.
         */
        private void insertOrder(MerchOrder order) {
            // With nothing loaded there is nothing to keep consistent; the next refresh will
            // include the order.
            if (mOrders == null) return;

            // Finds the first cached order sold strictly before the new one. With dates 10, 8, 5,
            // a new 7 goes at index 2 and a new 8 lands after the existing 8. A new 4 reaches the
            // end and is not inserted. An empty list takes the order at index 0.
            int index = 0;
            while (index < mOrders.size()) {
                MerchOrder cachedOrder = mOrders.get(index);
                // The same payment ID twice in one list breaks the single-copy rule that
                // updateShippedStatus depends on.
                if (cachedOrder.getPaymentID() == order.getPaymentID()) {
                    throw new AssertionError(cachedOrder + " is already cached in " + this);
                }
                if (mOrders.get(index).getSoldDate().before(order.getSoldDate())) {
                    break;
                }
                index++;
            }
            if (mOrders.size() > 0 && index >= mOrders.size()) {
                BCLog.DATA_LOG.debug("Not inserting", order, "into", this, "because it was sold before the first cached order");
                mHasMore = true;
            }
            else {
                mOrders.add(index, order);
            }
        }

        /**
         * Remove the order from cache.
         */
        private void removeOrder(MerchOrder order) {
            if (mOrders != null) {
                // List.remove(Object) matches by equals and removes only the first match.
                mOrders.remove(order);
            }
        }
    }

    /**
     * Outcome of one fetch or sync seed; its finish date drives the 5-minute staleness check.
     */
    public static class UpdateInfo {
        @NonNull
        private final Date mFinishDate;

        private boolean mIsRefresh;
        /**
         * Size of the page just received, not the net change in the list.
         */
        private int mAddedOrders;

        @Nullable
        private Exception mException;

        private UpdateInfo(Date finishDate) {
            mFinishDate = finishDate;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        public boolean isRefresh() {
            return mIsRefresh;
        }

        @SuppressWarnings("unused")
        public int getAddedOrders() {
            return mAddedOrders;
        }
    }

    /**
     * Copies the filters when created, so later filter changes can't alter a request already in
     * flight.
     */
    private class FetchTask extends AsyncTask<Void, Void, MerchOrdersResponse> {
        private final Long mArtistBandID;
        private final String mSearchTerms;
        // If fetching more, the oldest sold date in the cached orders.
        // If this was a refresh, null.
        private final Date mBeforeDate;
        private final boolean mShipped;
        /**
         * Set on the background thread and read in onPostExecute after doInBackground returns.
         */
        private Exception mException = null;

        private FetchTask(@Nullable Long artistBandID, @Nullable Date beforeDate,
                          @Nullable String searchTerms, boolean shipped) {
            mArtistBandID = artistBandID;
            mBeforeDate = beforeDate;
            mSearchTerms = searchTerms;
            mShipped = shipped;
        }

        @Override
        protected MerchOrdersResponse doInBackground(Void... params) {
            // Any exception, including one thrown while building the request, becomes a null
            // response plus mException for finishFetch.
            try {
                GsonRequest<MerchOrdersResponse> req =
                        ArtistApi.merchOrders()
                                .merchOrders(mBandID, mArtistBandID, mBeforeDate, mSearchTerms, mShipped);
                return req.call();
            }
            catch (Exception e) {
                mException = e;
                return null;
            }
        }

        @MainThread
        @Override
        protected void onPostExecute(MerchOrdersResponse response) {
            // A null before date means refresh, and non-null search terms mean the refresh must
            // not touch totals.
            Orders orders = (mShipped ? mShippedOrders : mUnshippedOrders);
            orders.finishFetch(mBeforeDate == null, mSearchTerms != null, response, mException);
        }
    }

}
