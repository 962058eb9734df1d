/*
 * Builds authenticated requests for a band's merch orders: listing them, changing or reverting a
 * shipping address, and marking sale items shipped or unshipped. Each method gets a GsonRequest
 * from the shared API, attaches a private parameter object as the JSON body and requires OAuth.
 * The list call returns orders with a has-more flag and shipped and unshipped counts. The four
 * update calls all answer with MerchOrderUpdateResponse. @ObjectiveCName gives the translated
 * update methods fixed selector names.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.artistapp.data.MerchOrder;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.ObjectiveCName;
import com.google.j2objc.annotations.Weak;

import java.util.Date;
import java.util.List;

public class MerchOrdersModule {
  /**
   * Unshipped and shipped order totals, read from the list response; there are no setters.
   */
  public static class OrderCounts {
    private int mUnshipped;
    private int mShipped;

    public int getUnshipped() {
      return mUnshipped;
    }

    public int getShipped() {
      return mShipped;
    }
  }

  /**
   * One batch of orders. hasMore reports whether the server holds more than this batch.
   */
  public static class MerchOrdersResponse extends GsonRequest.GsonResponse {
    private List<MerchOrder> mOrders;
    private boolean mHasMore;
    private OrderCounts mOrderCounts;

    public List<MerchOrder> getOrders() {
      return mOrders;
    }

    public boolean hasMore() {
      return mHasMore;
    }

    public OrderCounts getOrderCounts() {
      return mOrderCounts;
    }
  }

  public static class MerchOrderUpdateResponse extends GsonRequest.GsonResponse {
    /**
     * Starts at 0, so it reads 0 when the reply does not set it.
     */
    private int mUpdateCount = 0;
  }

  @Weak
  private final API mAPI;

  /**
   * Package-private, so only code in this package can build the module.
   */
  MerchOrdersModule(API api) {
    mAPI = api;
  }

  @NonNull
  public GsonRequest<MerchOrdersResponse> merchOrders(long bandID, @Nullable Long artistBandID, @Nullable Date beforeTime, @Nullable String searchTerms, boolean shippedOrders) {
    GsonRequest<MerchOrdersResponse> request = mAPI.makeGSONRequest("api/artistapp/1/merch_orders", TypeToken.get(MerchOrdersResponse.class));
    request.sendGsonParams(new MerchOrdersParams(bandID, artistBandID, beforeTime, searchTerms, shippedOrders));
    request.setRequiresOAuth(true);
    return request;
  }

  @ObjectiveCName(value = "updateOrderBand:payment:address:")
  @NonNull
  public GsonRequest<MerchOrderUpdateResponse> updateOrderAddress(long bandID, long paymentID, @NonNull MerchOrder.Address address) {
    GsonRequest<MerchOrderUpdateResponse> request = mAPI.makeGSONRequest("api/artistapp/1/update_order_address", TypeToken.get(MerchOrderUpdateResponse.class));
    // The new address is sent whole, together with the band and payment IDs.
    request.sendGsonParams(new MerchOrderUpdateParams(bandID, paymentID, address));
    request.setRequiresOAuth(true);
    return request;
  }

  @ObjectiveCName(value = "revertOrderBand:payment:")
  @NonNull
  public GsonRequest<MerchOrderUpdateResponse> revertOrderAddress(long bandID, long paymentID) {
    GsonRequest<MerchOrderUpdateResponse> request = mAPI.makeGSONRequest("api/artistapp/1/revert_order_address", TypeToken.get(MerchOrderUpdateResponse.class));
    // Reverting sends the same body shape as an update, but with a null address.
    request.sendGsonParams(new MerchOrderUpdateParams(bandID, paymentID, /* address= */ null));
    request.setRequiresOAuth(true);
    return request;
  }

  @ObjectiveCName(value = "markAsShippedWithBand:payment:saleItems:date:notificationMessage:")
  @NonNull
  public GsonRequest<MerchOrderUpdateResponse> markAsShipped(
    long bandID, long paymentID, @NonNull long[] saleItemIDs, Date date,
    @Nullable String notificationMessage
  ) {
    GsonRequest<MerchOrderUpdateResponse> request = mAPI.makeGSONRequest("api/artistapp/1/mark_as_shipped", TypeToken.get(MerchOrderUpdateResponse.class));
    // The sale item IDs are passed through as the given array. notificationMessage may be null.
    request.sendGsonParams(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, date, notificationMessage));
    request.setRequiresOAuth(true);
    return request;
  }

  @ObjectiveCName(value = "markAsUnshippedWithBand:payment:saleItems:")
  @NonNull
  public GsonRequest<MerchOrderUpdateResponse> markAsUnshipped(long bandID, long paymentID, @NonNull long[] saleItemIDs) {
    GsonRequest<MerchOrderUpdateResponse> request = mAPI.makeGSONRequest("api/artistapp/1/mark_as_unshipped", TypeToken.get(MerchOrderUpdateResponse.class));
    // Unshipping reuses the shipping body with a null date and a null message.
    request.sendGsonParams(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, /* date= */ null, /* notificationMessage= */ null));
    request.setRequiresOAuth(true);
    return request;
  }

  private static class MerchOrdersParams {
    private final long mBandID;
    private final Long mArtistBandID;
    private final Date mBeforeTime;
    private final String mSearchTerms;
    private final boolean mShipped;

    private MerchOrdersParams(long bandID, @Nullable Long artistBandID, @Nullable Date beforeTime, @Nullable String searchTerms, boolean shippedOrders) {
      mBandID = bandID;
      mArtistBandID = artistBandID;
      mBeforeTime = beforeTime;
      mSearchTerms = searchTerms;
      mShipped = shippedOrders;
    }
  }

  private static class MerchOrderUpdateParams {
    private final long mBandID;
    private final long mPaymentID;
    private final MerchOrder.Address mAddress;

    private MerchOrderUpdateParams(long bandID, long paymentID, MerchOrder.Address address) {
      mBandID = bandID;
      mPaymentID = paymentID;
      mAddress = address;
    }
  }

  /**
   * Body for both the mark-as-shipped and mark-as-unshipped calls; the array is stored, not
   * copied.
   */
  private static class MerchOrderShippingParams {
    private final long mBandID;
    private final long mPaymentID;
    private final long[] mSaleItemIDs;
    private final Date mDate;
    private final String mNotificationMessage;

    private MerchOrderShippingParams(long bandID, long paymentID, @NonNull long[] saleItemIDs, @Nullable Date date, @Nullable String notificationMessage) {
      mBandID = bandID;
      mPaymentID = paymentID;
      mSaleItemIDs = saleItemIDs;
      mDate = date;
      mNotificationMessage = notificationMessage;
    }
  }
}
