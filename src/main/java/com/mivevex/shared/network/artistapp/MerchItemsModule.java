/*
 * Builds authenticated POST requests for the artist app's merch endpoints: loading one item's
 * details, changing single item fields, setting shipping options, and adding or removing images.
 * Each request method gets a GsonRequest typed to its reply class from the shared API. It attaches
 * a params object that Gson turns into the POST body, switches on OAuth and returns the request to
 * the caller. Most field setters reuse SetMerchFieldParams: they put the new value in one generic
 * slot (string, integer or boolean), leave the rest null, and take band and package ids from the
 * item's Deets.
 */
package com.mivevex.shared.network.artistapp;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchType;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.google.gson.reflect.TypeToken;

import java.util.Currency;
import java.util.Date;
import java.util.List;

public class MerchItemsModule {
    public static final String WHY_MERCH_URL = "https://shop.example/why_merch";
    public static final String MERCH_PICS_URL = WHY_MERCH_URL + "#merch-pics";

    /**
     * The only state the module holds; every request method asks it for a new request, so one
     * module instance can build any number of requests.
     */
    private final API mAPI;

    /**
     * Reply holding a list of merch items and the merch types the server offers; Gson fills the
     * private fields from the response body.
     */
    public static class MerchItemsResponse extends ErrorResponse {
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
     * Reply to merchDeets: one item's details plus the list of merch types.
     */
    public static class MerchDeetsResponse extends ErrorResponse {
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
     * Shared reply type of addMerchImage and deleteMerchItemImage, exposing the item's image ids
     * as the server returns them.
     */
    public static class UpdateMerchImageResponse extends ErrorResponse {
        private List<ImageId> mImageIds;

        public List<ImageId> getImageIds() {
            return mImageIds;
        }
    }

    public MerchItemsModule(API api) {
        mAPI = api;
    }

    /**
     * The only request here built from raw ids instead of a Deets object, since it is what loads
     * the Deets in the first place.
     */
    public GsonRequest<MerchDeetsResponse> merchDeets(long bandId, long packageId) {
        GsonRequest<MerchDeetsResponse> req = mAPI.createRequest("api/artistapp/2/merch_deets", TypeToken.get(MerchDeetsResponse.class));
        req.usePostGsonParams(new MerchItemsModule.MerchItemsParams(bandId, packageId));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * The description goes in the string slot, the same slot setMerchTitle uses; only the endpoint
     * path tells the server which field to change.
     */
    public GsonRequest<ErrorResponse> setMerchDescription(MerchItem.Deets deets, String description) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_description", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), null, description, null, null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * The flag is boxed into the boolean slot; every other slot stays null.
     */
    public GsonRequest<ErrorResponse> setMerchNYP(MerchItem.Deets deets, boolean nyp) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_nyp", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), null, null, null, Boolean.valueOf(nyp), null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * The currency comes from the item's Deets, not from the Money argument, and price.amount is
     * sent unchanged in the integer slot.
     */
    public GsonRequest<ErrorResponse> setMerchPrice(MerchItem.Deets deets, Money price) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_price", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), deets.getCurrency(), null, Long.valueOf(price.amount), null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    public GsonRequest<ErrorResponse> setMerchQuantityAvailable(MerchItem.Deets deets, MerchItem.InventoryRegion inventory, Integer quantityAvailable) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_quantity_total", TypeToken.get(ErrorResponse.class));
        // The server is sent a total, not the entered number: the region's current quantity plus
        // quantityAvailable, e.g. 10 in stock and 5 entered sends 15. A null quantityAvailable
        // sends a null value, but inventory must still be non-null because its origin is read
        // below.
        Long value = quantityAvailable == null ? null : Long.valueOf(inventory.getQuantity() + quantityAvailable.intValue());
        // The inventory region's origin fills the origin slot so the total is tied to that region.
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), null, null, value, null, null, inventory.getOrigin()));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Shipping needs several values at once, so it uses SetMerchShippingParams rather than the
     * single-slot SetMerchFieldParams; the regions list is passed on as given.
     */
    public GsonRequest<ErrorResponse> setMerchShipping(MerchItem.Deets deets, int fulfillmentDays, Date releaseDate, boolean shippingException, List<Object> shippingRegions) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_shipping", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchShippingParams(deets.getBandId(), deets.getPackageId(), deets.getCurrency(), shippingException, releaseDate, fulfillmentDays, shippingRegions));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * The title shares the string slot with the description; the endpoint path decides which one
     * is set.
     */
    public GsonRequest<ErrorResponse> setMerchTitle(MerchItem.Deets deets, String title) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_title", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), null, title, null, null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * The type id travels in the integer slot.
     */
    public GsonRequest<ErrorResponse> setMerchType(MerchItem.Deets deets, long type) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_type", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), null, null, Long.valueOf(type), null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Uses the visibility-only constructor, which leaves every generic slot null.
     */
    public GsonRequest<ErrorResponse> setMerchVisibility(MerchItem.Deets deets, MerchItem.Visibility visibility) {
        GsonRequest<ErrorResponse> req = mAPI.createRequest("api/artistapp/2/set_merch_item_visibility", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new MerchItemsModule.SetMerchFieldParams(deets.getBandId(), deets.getPackageId(), visibility));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * A non-null imageId has its numericId sent as the image to replace; null sends no replace id,
     * so the upload is sent as a new image.
     */
    public GsonRequest<UpdateMerchImageResponse> addMerchImage(MerchItem.Deets deets, UploadModule.UploadResponse upload, ImageId imageId) {
        GsonRequest<UpdateMerchImageResponse> req = mAPI.createRequest("api/artistapp/2/add_merch_image", TypeToken.get(UpdateMerchImageResponse.class));
        req.usePostGsonParams(new MerchItemsModule.AddMerchImageParams(deets.getBandId(), deets.getPackageId(), upload, imageId == null ? null : Long.valueOf(imageId.numericId)));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Unlike addMerchImage, imageId is dereferenced directly here, so it must not be null.
     */
    public GsonRequest<UpdateMerchImageResponse> deleteMerchItemImage(MerchItem.Deets deets, ImageId imageId) {
        GsonRequest<UpdateMerchImageResponse> req = mAPI.createRequest("api/artistapp/2/delete_merch_image", TypeToken.get(UpdateMerchImageResponse.class));
        req.usePostGsonParams(new MerchItemsModule.DeleteMerchImageParams(deets.getBandId(), deets.getPackageId(), imageId.numericId));
        req.setUseOAuth(true);
        return req;
    }

    /////
    // Request parameters
    /////

    public static class MerchItemsParams {
        /**
         * Gson reads these private fields by reflection to build the POST body, so renaming a
         * field in any params class here can change what the server receives.
         */
        private final long mBandID;
        private final long mPackageID;

        public MerchItemsParams(long bandId, long packageId) {
            this.mBandID = bandId;
            this.mPackageID = packageId;
        }
    }

    public static class AddMerchImageParams {
        private final long mBandID;
        private final long mPackageID;
        /**
         * Boxed so it can be null when the upload adds an image instead of replacing one.
         */
        private final Long mReplaceImageID;
        private final UploadModule.UploadResponse mUploadResponse;

        public AddMerchImageParams(long bandId, long packageId, UploadModule.UploadResponse response, Long replaceImageId) {
            mBandID = bandId;
            mPackageID = packageId;
            mUploadResponse = response;
            mReplaceImageID = replaceImageId;
        }

    }

    public static class DeleteMerchImageParams {
        private final long mBandID;
        private final long mPackageID;
        private final long mImageID;

        public DeleteMerchImageParams(long bandId, long packageId, long imageId) {
            this.mBandID = bandId;
            this.mPackageID = packageId;
            this.mImageID = imageId;
        }
    }

    /**
     * Generic carrier for single-field updates. Each caller fills the ids plus only the slots its
     * endpoint reads, and all other slots are null.
     */
    public static class SetMerchFieldParams {
        private final long mBandID;
        private final long mPackageID;
        private final Currency mCurrency;
        private final String mString;
        private final Long mInt;
        private final Boolean mBool;
        private final Date mTime;
        private final MerchItem.Visibility mVisibility;
        private final String mOrigin;

        /**
         * Leaves visibility null; callers pass null for every slot their endpoint does not use.
         */
        public SetMerchFieldParams(long bandId, long packageId, Currency currency, String string, Long integer, Boolean bool, Date date, String origin) {
            this.mBandID = bandId;
            this.mPackageID = packageId;
            this.mCurrency = currency;
            this.mString = string;
            this.mInt = integer;
            this.mBool = bool;
            this.mTime = date;
            this.mOrigin = origin;
            this.mVisibility = null;
        }

        /**
         * Only for visibility changes: every other value slot is set to null.
         */
        public SetMerchFieldParams(long bandId, long packageId, MerchItem.Visibility visibility) {
            this.mBandID = bandId;
            this.mPackageID = packageId;
            this.mVisibility = visibility;
            this.mCurrency = null;
            this.mString = null;
            this.mInt = null;
            this.mBool = null;
            this.mTime = null;
            this.mOrigin = null;
        }
    }

    /**
     * The release date, fulfillment days and exception flag are sent together in one request; the
     * ints and booleans are primitives, so they always carry a value.
     */
    public static class SetMerchShippingParams {
        private final long mBandID;
        private final long mPackageID;
        private final Date mReleaseDate;
        private final int mFulfillmentDays;
        private final boolean mShippingException;
        private final List<Object> mShippingRegions;
        private final Currency mCurrency;

        public SetMerchShippingParams(long bandId, long packageId, Currency currency, boolean shippingException, Date releaseDate, int fulfillmentDays, List<Object> shippingRegions) {
            this.mBandID = bandId;
            this.mPackageID = packageId;
            this.mCurrency = currency;
            this.mShippingException = shippingException;
            this.mReleaseDate = releaseDate;
            this.mFulfillmentDays = fulfillmentDays;
            this.mShippingRegions = shippingRegions;
        }
    }

}
