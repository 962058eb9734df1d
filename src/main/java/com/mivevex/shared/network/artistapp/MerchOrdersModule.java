/*
 * Builds authenticated POST requests for a band's merch orders: listing orders, marking sale items
 * shipped or unshipped, and updating or reverting an order's shipping address. Each method follows
 * one pattern: it gets a typed GsonRequest from the shared API, sets a params object as the Gson
 * POST body, turns on OAuth and returns the request to the caller. Listing replies carry shipped
 * and unshipped counts, a page of orders and a has-more flag. All update calls share
 * MerchOrderUpdateResponse.
 */
package com.mivevex.shared.network.artistapp;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

public class MerchOrdersModule {

    /**
     * Request factory shared by every method; the module keeps no other state.
     */
    private final API mAPI;

    /**
     * Shared reply of the shipping and address calls; the count starts at 0 unless the reply
     * supplies one.
     */
    public static class MerchOrderUpdateResponse extends ErrorResponse {
        private int mUpdateCount = 0;
    }

    /**
     * Totals of shipped and unshipped orders, read from the listing reply.
     */
    public static class OrderCounts {
        private int mShipped;
        private int mUnshipped;

        public int getShipped() {
            return mShipped;
        }

        public int getUnshipped() {
            return mUnshipped;
        }
    }

    public static class MerchOrdersResponse extends ErrorResponse {
        private OrderCounts mOrderCounts;
        private List<MerchOrder> mOrders;
        private boolean mHasMore;

        public OrderCounts getOrderCounts() {
            return mOrderCounts;
        }

        public List<MerchOrder> getOrders() {
            return mOrders;
        }

        /**
         * Tells the caller whether the server has more orders than this reply returned.
         */
        public boolean hasMore() {
            return mHasMore;
        }
    }

    public MerchOrdersModule(API api) {
        mAPI = api;
    }

    /**
     * orderBandId is boxed so it can be null and is sent as mArtistBandID; searchTerms may be
     * null; includeShipped is sent as mShipped.
     */
    public GsonRequest<MerchOrdersResponse> merchOrders(long bandId, Long orderBandId, Date beforePaidDate, String searchTerms, boolean includeShipped) {
        GsonRequest<MerchOrdersResponse> req = mAPI.createRequest("api/artistapp/2/merch_orders", TypeToken.get(MerchOrdersResponse.class));
        req.usePostGsonParams(new MerchOrdersModule.MerchOrdersParams(bandId, orderBandId, beforePaidDate, searchTerms, includeShipped));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * ordersId is sent as the payment id, and itemIds pick which sale items of that order are
     * marked; the date and message go along with them.
     */
    public GsonRequest<MerchOrderUpdateResponse> markAsShipped(long bandId, long ordersId, long[] itemIds, Date fulfillmentDate, String message) {
        GsonRequest<MerchOrderUpdateResponse> req = mAPI.createRequest("api/artistapp/2/mark_as_shipped", TypeToken.get(MerchOrderUpdateResponse.class));
        req.usePostGsonParams(new MerchOrderShippingParams(bandId, ordersId, itemIds, fulfillmentDate, message));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Reuses the shipping params with the date and message left null.
     */
    public GsonRequest<MerchOrderUpdateResponse> markAsUnshipped(long bandId, long ordersId, long[] itemIds) {
        GsonRequest<MerchOrderUpdateResponse> req = mAPI.createRequest("api/artistapp/2/mark_as_unshipped", TypeToken.get(MerchOrderUpdateResponse.class));
        req.usePostGsonParams(new MerchOrderShippingParams(bandId, ordersId, itemIds, null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Sends a null address to the revert endpoint; the server works out the address to restore.
     */
    public GsonRequest<MerchOrderUpdateResponse> revertOrderAddress(long bandId, long ordersId) {
        GsonRequest<MerchOrderUpdateResponse> req = mAPI.createRequest("api/artistapp/2/revert_order_address", TypeToken.get(MerchOrderUpdateResponse.class));
        req.usePostGsonParams(new MerchOrderUpdateParams(bandId, ordersId, null));
        req.setUseOAuth(true);
        return req;
    }

    public GsonRequest<MerchOrderUpdateResponse> updateOrderAddress(long bandId, long ordersId, MerchOrder.Address newAddress) {
        GsonRequest<MerchOrderUpdateResponse> req = mAPI.createRequest("api/artistapp/2/update_order_address", TypeToken.get(MerchOrderUpdateResponse.class));
        req.usePostGsonParams(new MerchOrderUpdateParams(bandId, ordersId, newAddress));
        req.setUseOAuth(true);
        // Replaces the retry delays with an empty array, the only request in either module that
        // changes them.
        req.retryDelays = new int[0];
        return req;
    }

    /////
    // Request parameters
    /////

    public static class MerchOrdersParams {
        private final long mBandID;
        private final Long mArtistBandID;
        private final Date mBeforeTime;
        private final String mSearchTerms;
        private final boolean mShipped;

        /**
         * Private, so only the enclosing module builds these; the same holds for the other two
         * params classes.
         */
        private MerchOrdersParams(long bandId, Long artistBandId, Date beforeTime, String searchTerms, boolean shipped) {
            mBandID = bandId;
            mArtistBandID = artistBandId;
            mBeforeTime = beforeTime;
            mSearchTerms = searchTerms;
            mShipped = shipped;
        }
    }

    /**
     * Shared by markAsShipped and markAsUnshipped; the unshipped call leaves the date and
     * notification null.
     */
    public static class MerchOrderShippingParams {
        private final long mBandID;
        private final long mPaymentID;
        private final long[] mSaleItemIDs;
        private final Date mDate;
        private final String mNotificationMessage;

        private MerchOrderShippingParams(long bandId, long paymentId, long[] saleItemIds, Date date, String notification) {
            mBandID = bandId;
            mPaymentID = paymentId;
            mSaleItemIDs = saleItemIds;
            mDate = date;
            mNotificationMessage = notification;
        }
    }

    /**
     * The address is null for revertOrderAddress and holds the new address for updateOrderAddress.
     */
    public static class MerchOrderUpdateParams {
        private final long mBandID;
        private final long mPaymentID;
        private final MerchOrder.Address mAddress;

        private MerchOrderUpdateParams(long bandId, long paymentId, MerchOrder.Address address) {
            mBandID = bandId;
            mPaymentID = paymentId;
            mAddress = address;
        }
    }

}
