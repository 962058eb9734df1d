/*
 * Builds authenticated requests that read and edit one merch package: fetching its details and
 * types, setting single fields, setting shipping, and adding or deleting images. Each method asks
 * the shared API for a GsonRequest with an endpoint path and response type, attaches a private
 * parameter object as the JSON body and marks the request as needing OAuth. Most field edits share
 * SetMerchFieldParams, which carries the band and package IDs plus one or two filled value slots;
 * the rest stay null. Both image calls answer with the package's resulting image ID list.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchType;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.Currency;
import java.util.Date;
import java.util.List;

public class MerchItemsModule {
  /**
   * Filled in when the response is parsed into the type given to makeGSONRequest; the private
   * fields have no setters.
   */
  public static class MerchItemsResponse extends GsonRequest.GsonResponse {
    private List<MerchItem> mItems;
    private MerchType[] mTypes;

    public List<MerchItem> getItems() {
      return mItems;
    }

    public MerchType[] getTypes() {
      return mTypes;
    }
  }

  /**
   * Details of a single package together with the list of merch types.
   */
  public static class MerchDeetsResponse extends GsonRequest.GsonResponse {
    private MerchItem.Deets mDeets;
    private MerchType[] mTypes;

    public MerchItem.Deets getDeets() {
      return mDeets;
    }

    public MerchType[] getTypes() {
      return mTypes;
    }
  }

  /**
   * Shared by the add and delete image calls.
   */
  public static class UpdateMerchImageResponse extends GsonRequest.GsonResponse {
    private List<ImageId> mImageIds;

    public List<ImageId> getImageIds() {
      return mImageIds;
    }
  }

  @Weak
  private final API mAPI;

  public static final String WHY_MERCH_URL = "https://mivevex.com/why_merch";
  public static final String MERCH_PICS_URL = "https://mivevex.com/why_merch#merch-pics";

  public MerchItemsModule(API api) {
    mAPI = api;
  }

  @NonNull
  public GsonRequest<MerchDeetsResponse> merchDeets(long bandID, long packageID) {
    GsonRequest<MerchDeetsResponse> request = mAPI.makeGSONRequest("api/artistapp/1/merch_deets", TypeToken.get(MerchDeetsResponse.class));
    request.sendGsonParams(new MerchItemsParams(bandID, packageID));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchTitle(@NonNull MerchItem.Deets merchItem, @NonNull String title) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_title", TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(), merchItem.getID(), /* currency= */ null, title, /* int= */ null, /* bool= */ null, /* time= */ null, /* origin= */ null));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchDescription(@NonNull MerchItem.Deets merchItem, @NonNull String description) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_description", TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(), merchItem.getID(), /* currency= */ null, description, /* int= */ null, /* bool= */ null, /* time= */ null, /* origin= */ null));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchPrice(@NonNull MerchItem.Deets merchItem, @NonNull Money price) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_price", TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(),
        merchItem.getID(),
        merchItem.getCurrency(),
        /* str= */ null,
        price.amount,
        /* bool= */ null,
        /* time= */ null,
        /* origin= */ null
    ));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchNYP(@NonNull MerchItem.Deets merchItem, boolean nyp) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_nyp", TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(),
        merchItem.getID(),
        /* currency= */ null,
        /* str= */ null,
        /* int= */ null,
        nyp,
        /* time= */ null,
        /* origin= */ null));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchQuantityAvailable(
      @NonNull MerchItem.Deets merchItem,
      @NonNull MerchItem.InventoryRegion region,
      @Nullable Integer quantityAvailable
  ) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_quantity_total", TypeToken.get(GsonRequest.GsonResponse.class));
    // The server takes the total quantity: already sold plus still available
    Long totalQuantity = (quantityAvailable == null) ? null : Long.valueOf(region.getQuantitySold() + quantityAvailable);
    // Example: with 12 sold and 8 still available, the body carries 20.
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(),
        merchItem.getID(),
        /* currency= */ null,
        /* str= */ null,
        totalQuantity,
        /* bool= */ null,
        /* time= */ null,
        region.getOrigin()));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchType(@NonNull MerchItem.Deets merchItem, long typeID) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_type", TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetMerchFieldParams(
        merchItem.getBandID(),
        merchItem.getID(),
        /* currency= */ null,
        /* str= */ null,
        typeID,
        /* bool= */ null,
        /* time= */ null,
        /* origin= */ null
    ));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchVisibility(@NonNull MerchItem.Deets merchItem, @NonNull MerchItem.Visibility visibility) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_visibility", TypeToken.get(GsonRequest.GsonResponse.class));
    // Visibility uses the three-argument constructor, which leaves every value slot null.
    request.sendGsonParams(new SetMerchFieldParams(merchItem.getBandID(), merchItem.getID(), visibility));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setMerchShipping(
      @NonNull MerchItem.Deets merchItem, int minDaysToShip, @Nullable Date approxDelivery,
      boolean useExceptions, @NonNull List<MerchItem.ShippingRegion> availableShipping) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/set_merch_item_shipping", TypeToken.get(GsonRequest.GsonResponse.class));
    // The argument names differ from the body fields: useExceptions becomes mShippingException,
    // approxDelivery becomes mReleaseDate, minDaysToShip becomes mFulfillmentDays. The currency is
    // taken from the item.
    request.sendGsonParams(new SetMerchShippingParams(
        merchItem.getBandID(), merchItem.getID(), merchItem.getCurrency(), useExceptions, approxDelivery, minDaysToShip, availableShipping
    ));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<UpdateMerchImageResponse> deleteMerchItemImage(
      @NonNull MerchItem.Deets merchItem, @NonNull ImageId merchImageID
  ) {
    GsonRequest<UpdateMerchImageResponse> request = mAPI.makeGSONRequest("api/artistapp/1/delete_merch_image", TypeToken.get(UpdateMerchImageResponse.class));
    // Only the numeric id of the ImageId is sent.
    request.sendGsonParams(new DeleteMerchImageParams(merchItem.getBandID(), merchItem.getID(), merchImageID.id));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<UpdateMerchImageResponse> addMerchImage(
      @NonNull MerchItem.Deets merchItem, @NonNull UploadModule.UploadResponse uploadResponse, @Nullable ImageId optionalImageIDToReplace
  ) {
    GsonRequest<UpdateMerchImageResponse> request = mAPI.makeGSONRequest("api/artistapp/1/add_merch_image", TypeToken.get(UpdateMerchImageResponse.class));
    // A null optionalImageIDToReplace becomes a null replace ID; otherwise its id is boxed. The
    // upload response is embedded whole in the body.
    request.sendGsonParams(new AddMerchImageParams(
        merchItem.getBandID(), merchItem.getID(), uploadResponse, optionalImageIDToReplace == null ? null : Long.valueOf(optionalImageIDToReplace.id)));
    request.setRequiresOAuth(true);
    return request;
  }

  /**
   * One body shape for the single-field setters. The eight-argument constructor always leaves
   * visibility null, and the three-argument one sets only visibility. Each setter fills one slot,
   * except price, which also sets currency, and quantity, which also sets origin.
   */
  private static class SetMerchFieldParams {
    private final long mBandID;
    private final long mPackageID;
    private final MerchItem.Visibility mVisibility;
    private final Currency mCurrency;
    private final String mString;
    private final Long mInt;
    private final Boolean mBool;
    private final Date mTime;
    private final String mOrigin;

    public SetMerchFieldParams(long bandID, long merchPackageID, Currency currency, String str, Long intVal, Boolean booleanVal, Date time, String origin) {
      mBandID = bandID;
      mPackageID = merchPackageID;
      mCurrency = currency;
      mString = str;
      mInt = intVal;
      mBool = booleanVal;
      mTime = time;
      mOrigin = origin;
      mVisibility = null;
    }

    public SetMerchFieldParams(long bandID, long merchPackageID, MerchItem.Visibility visibility) {
      mBandID = bandID;
      mPackageID = merchPackageID;
      mVisibility = visibility;
      mCurrency = null;
      mString = null;
      mInt = null;
      mBool = null;
      mTime = null;
      mOrigin = null;
    }
  }

  /**
   * Identifies the package for the details fetch.
   */
  private static class MerchItemsParams {
    private final long mBandID;
    private final long mPackageID;

    public MerchItemsParams(long bandID, long merchPackageID) {
      mBandID = bandID;
      mPackageID = merchPackageID;
    }
  }

  /**
   * Body for the shipping endpoint. The region list is stored as passed, not copied.
   */
  private static class SetMerchShippingParams {
    private final long mBandID;
    private final long mPackageID;
    private final Currency mCurrency;
    private final boolean mShippingException;
    private final Date mReleaseDate;
    private final int mFulfillmentDays;
    private final List<MerchItem.ShippingRegion> mShippingRegions;

    public SetMerchShippingParams(long bandID, long merchPackageID, Currency currency, boolean shippingException, Date releaseDate, int fulfillmentDays, List<MerchItem.ShippingRegion> shippingRegions) {
      mBandID = bandID;
      mPackageID = merchPackageID;
      mCurrency = currency;
      mShippingException = shippingException;
      mReleaseDate = releaseDate;
      mFulfillmentDays = fulfillmentDays;
      mShippingRegions = shippingRegions;
    }
  }

  private static class DeleteMerchImageParams {
    private final long mBandID;
    private final long mPackageID;
    private final long mImageID;

    public DeleteMerchImageParams(long bandID, long merchPackageID, long imageID) {
      mBandID = bandID;
      mPackageID = merchPackageID;
      mImageID = imageID;
    }
  }

  /**
   * mReplaceImageID is null when the upload adds an image instead of replacing one.
   */
  private static class AddMerchImageParams {
    private final long mBandID;
    private final long mPackageID;
    private final UploadModule.UploadResponse mUploadResponse;
    private final Long mReplaceImageID;

    public AddMerchImageParams(long bandID, long merchPackageID, @NonNull UploadModule.UploadResponse uploadResponse, Long replaceImageId) {
      mBandID = bandID;
      mPackageID = merchPackageID;
      mUploadResponse = uploadResponse;
      mReplaceImageID = replaceImageId;
    }
  }
}
