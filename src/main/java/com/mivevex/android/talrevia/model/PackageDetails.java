/*
 * Parses one album package from a JSON object into immutable fields and derives purchase data from
 * them. The constructor hands the id, title and the image ids from "arts" to PackageDetailsLite,
 * reads each remaining field with its own default, and parses the options and the band discounts.
 * It then builds a PurchaseInfo and a package PurchasableMetaData and, only when the package has a
 * download, a second metadata for that download. Getters fall back from package values to download
 * values for art, artist and title, and the stock checks treat -1 as a quantity the JSON did not
 * give.
 */
package com.mivevex.android.talrevia.model;

import android.text.TextUtils;

import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import util.DateUtils2;
import com.mivevex.tellato.purchasing.data.Discount;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data model for album packages
 */
public class PackageDetails extends PackageDetailsLite implements Purchasable {

    private final String mTypeName;
    private final long mTypeId;
    private final String mDescription;
    private final long mAlbumArtId;
    
    /**
     * Release date, in seconds since epoch
     */
    private final long mReleaseDate;
    
    /**
     * Also in seconds since epoch, since isAlbumPreorder scales it by 1000 before comparing it
     * with the clock.
     */
    private final long mAlbumReleaseDate;
    
    private final String mAlbumTitle;
    private final String mArtist;
    private final long mBandId;
    
    private final int mEditionSize;
    private final int mFulfillmentDays;
    private final long mLabelId;
    private final long mSellingBandId;
    private final String mLabelName;
    private final boolean mNewDescFormat;
    
    /**
     * Each quantity is -1 when the JSON lacks it; getMaxPurchasableQuantity treats -1 as no bound
     * on that side.
     */
    private final int mQuantityAvailable;
    private final int mQuantityAdjusted;
    private final int mQuantitySold;
    private final int mQuantityLimits;
    private final boolean mQuantityWarning;
    
    private final long mDownloadArtId;
    private final String mDownloadArtist;
    private final String mDownloadTitle;
    private final String mDownloadType;
    private final long mDownloadId;
    private final boolean mDownloadHasAudio;
    private final boolean mSubscriberOnly;
    private final String mUrl;
    private final String mShippingExceptionMode;

    private final String mCountry;

    private final String mOptionTitle;

    /**
     * Never null: it is an empty array when there is no options title.
     */
    private final PackageOption[] mOptions;
    
    /**
     * Either discount is null when "discounts" or its own entry is missing.
     */
    private final Discount mBandDiscount;
    private final Discount mSellingBandDiscount;

    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableMetaData;
    private final PurchasableMetaData mDownloadMetaData;

    /**
     * Upper bound on the quantity a buyer can pick, whatever the stock or limit allows.
     */
    private static final int MAX_PURCHASABLE_QUANTITY = 9;
    
    /**
     * Shipping exception modes that mark a package as not shipped (see isNonShippedPackage).
     */
    public static final String SHIPPING_EXCEPTION_MODE_WILL_CALL = "w";
    public static final String SHIPPING_EXCEPTION_MODE_NO_SHIPPING = "n";
    
    /**
     * Collects image_id from each entry of "arts", in array order. An entry without image_id
     * yields 0; a package without "arts" has no image ids.
     */
    private static long[] getImageIds(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("arts");
        int len = arr != null ? arr.length() : 0;
        long[] result = new long[len];
        for (int i = 0; i < len; i++) {
            result[i] = arr.optJSONObject(i).optLong("image_id");
        }
        return result;
    }
    
    public PackageDetails(JSONObject obj) {
        super(obj.optLong("id"), obj.optString("title"), getImageIds(obj));
        
        mTypeName = obj.optString("type_name");
        mTypeId = obj.optLong("type_id");
        mDescription = JsonUtils.optString(obj, "description");
        mAlbumArtId = obj.optLong("album_art_id");
        mReleaseDate = DateUtils2.parseTimestamp(JsonUtils.optString(obj, "release_date"));
        mAlbumReleaseDate = DateUtils2.parseTimestamp(JsonUtils.optString(obj, "album_release_date"));
        mAlbumTitle = JsonUtils.optString(obj, "album_title");
        mArtist = JsonUtils.optString(obj, "artist");
        mBandId = obj.optLong("band_id");
        mEditionSize = obj.optInt("edition_size", -1);
        mFulfillmentDays = obj.optInt("fulfillment_days", 0);
        mLabelId = obj.optLong("label_id", 0);
        mSellingBandId = obj.optLong("selling_band_id", 0);
        mLabelName = JsonUtils.optString(obj, "label");
        // True only when the key is present, not JSON null, and reads as 1.
        mNewDescFormat = !obj.isNull("new_desc_format") && obj.optInt("new_desc_format") == 1;
        mQuantityAvailable = obj.optInt("quantity_available", -1);
        mQuantityAdjusted = obj.optInt("quantity_adjusted", -1);
        mQuantitySold = obj.optInt("quantity_sold", -1);
        mQuantityLimits = obj.optInt("quantity_limits", -1);
        mQuantityWarning = obj.optBoolean("quantity_warning", false);
        mDownloadArtId = obj.optLong("download_art_id", 0);
        mDownloadArtist = JsonUtils.optString(obj, "download_artist");
        mDownloadTitle = JsonUtils.optString(obj, "download_title");
        // isNull is true for a missing key as well as JSON null, so the type is never null and
        // isDownloadATrack can call equals on it without a null check.
        mDownloadType = obj.isNull("download_type") ? "_" : obj.optString("download_type");
        mDownloadId = obj.optLong("download_id", 0);
        // Defaults to true, so a nonzero download_id alone is enough for hasDownload unless the
        // JSON sets this flag to false.
        mDownloadHasAudio = obj.optBoolean("download_has_audio", true);
        mSubscriberOnly = JsonUtils.optBoolean(obj, "subscriber_only");
        mUrl = JsonUtils.optString(obj, "url");
        mShippingExceptionMode = JsonUtils.optString(obj, "shipping_exception_mode");
        mCountry = JsonUtils.optString(obj, "country");
        mOptionTitle = JsonUtils.optString(obj, "options_title");
        // Options are parsed only when an options title is present; otherwise an empty array keeps
        // hasOptions and getOptions free of nulls.
        if (mOptionTitle != null) {
            mOptions = PackageOption.parseJSON(obj.optJSONArray("options"));
        } else {
            mOptions = new PackageOption[0];
        }
        JSONObject discounts = obj.optJSONObject("discounts");
        if (discounts != null) {
            JSONObject bandDiscountObj = discounts.optJSONObject("band");
            JSONObject sellingBandDiscountObj = discounts.optJSONObject("selling_band");
            mBandDiscount = bandDiscountObj != null ? Discount.parse(bandDiscountObj) : null;
            mSellingBandDiscount = sellingBandDiscountObj != null ? Discount.parse(sellingBandDiscountObj) : null;
        } else {
            mBandDiscount = null;
            mSellingBandDiscount = null;
        }

        long trackDownloadId = hasDownload() ? mDownloadId : 0;
        // The price defaults to 1.0 when the JSON has none.
        mPurchaseInfo = new PurchaseInfo(obj.optString("currency"), JsonUtils.optBoolean(obj, "is_set_price"), obj.optDouble("price", 1.0), false, hasDownload());

        String downloadArtistName = mDownloadArtist;
        long[] downloadImageIds = { mDownloadArtId };
        String albumTitle = mDownloadTitle;
        String albumOrTrack = mDownloadType;
        // isPurchasable, isPreorder and getLabelId read fields assigned above, so this must stay
        // after them; the preorder flag is fixed at construction time, while isPreorder() itself
        // changes as the clock passes the release date.
        mPurchasableMetaData = new PurchasableMetaData("p", getId(), getTitle(), mBandId, mArtist, getImageIds(), false,
                isPurchasable(), isPreorder(), getLabelId(), mLabelName, mUrl, new long[0], mBandDiscount, mSellingBandDiscount);
        long bandId = mBandId;
        // Null when there is no download, so callers of getDownloadMetaData must check for null;
        // the download entry carries its own type, title, artist and a single image id, and no
        // url.
        mDownloadMetaData = hasDownload() ?
                new PurchasableMetaData(albumOrTrack, trackDownloadId, albumTitle, bandId, downloadArtistName, downloadImageIds,
                        true, isPurchasable(), isPreorder(), getLabelId(), mLabelName, null, new long[0]) : null;

    }

    public long getReleaseDate() {
        return mReleaseDate;
    }

    public long getAlbumReleaseDate() {
        return mAlbumReleaseDate;
    }

    public long getAlbumArtId() {
        // Falls back to the download's art when album_art_id is 0 or absent.
        return mAlbumArtId != 0 ? mAlbumArtId : mDownloadArtId;
    }
    
    /**
     * For example, label_id 0, selling_band_id 7 and band_id 5 give 7; with selling_band_id 5 the
     * result is 0.
     */
    public long getLabelId() {
        // The label id, else the selling band if it differs from the band, else 0
        return mLabelId != 0 ? mLabelId : (mSellingBandId != 0 && mSellingBandId != mBandId) ? mSellingBandId : 0;
    }

    public String getAlbumArtist() {
        // An empty or null artist falls back to the download artist.
        return TextUtils.isEmpty(mArtist) ? mDownloadArtist : mArtist;
    }
    
    public int getEditionSize() {
        return mEditionSize;
    }
    
    public int getFulfillmentDays() {
        return mFulfillmentDays;
    }
    
    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }
    
    public boolean shouldShowQuantityWarning() {
        return mQuantityWarning;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public String getOptionTitle() {
        return mOptionTitle;
    }
    
    public PackageOption[] getOptions() {
        return mOptions;
    }

    public boolean hasOptions() {
        return mOptions.length > 0;
    }

    public String getShippingExceptionMode() {
        return mShippingExceptionMode;
    }
    
    public boolean isNonShippedPackage() {
        // The constants are the receivers, so a null mode yields false.
        return SHIPPING_EXCEPTION_MODE_WILL_CALL.equals(mShippingExceptionMode)
                || SHIPPING_EXCEPTION_MODE_NO_SHIPPING.equals(mShippingExceptionMode);
    }
    
    public boolean isSubscriberOnly() {
        return mSubscriberOnly;
    }
    
    public boolean hasDownload() {
        return mDownloadId != 0 && mDownloadHasAudio;
    }

    public CharSequence getTypeName() {
        return mTypeName;
    }

    public long getTypeID() {
        return mTypeId;
    }
    
    public boolean isPreorder() {
        // The release date is in seconds and is scaled to milliseconds for the clock; a release
        // date of 0 is never in the future, so it counts as released.
        return mReleaseDate * 1000 > System.currentTimeMillis();
    }

    /**
     * @return Whether the album release date is still in the future.
     */
    public boolean isAlbumPreorder() {
        return mAlbumReleaseDate * 1000 > System.currentTimeMillis();
    }
    
    public boolean isInStock() {
        // Out of stock when a quantity warning shows none left, or when the quantity limit is 0.
        return (!mQuantityWarning || mQuantityAvailable > 0) && mQuantityLimits != 0;
    }
    
    /**
     * The result is the smallest of the cap and any quantity that is not -1. For example,
     * available 4 and limits -1 give 4; available -1 and limits 20 give 9; available 12 and limits
     * 3 give 3; available 0 gives 0.
     */
    public int getMaxPurchasableQuantity() {
        if (mQuantityAvailable == -1) {
            if (mQuantityLimits == -1) {
                return MAX_PURCHASABLE_QUANTITY;
            } else {
                return Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityLimits);
            }
        } else {
            if (mQuantityLimits == -1) {
                return Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityAvailable);
            } else {
                return Math.min(MAX_PURCHASABLE_QUANTITY, Math.min(mQuantityAvailable, mQuantityLimits));
            }
        }
    }

    /**
     * @return The album title, or the download title if the album title is empty.
     */
    public String getAlbumTitle() {
        return TextUtils.isEmpty(mAlbumTitle) ? mDownloadTitle : mAlbumTitle;
    }
    
    public String getCountry() {
        return mCountry;
    }
    
    public boolean isPurchasable() {
        // An absent quantity (-1) counts as purchasable; only an explicit 0 blocks purchase.
        return mQuantityAvailable != 0;
    }
    
    public boolean isDownloadATrack() {
        // "t" marks a track download; the "_" default set for a missing type is never a track.
        return mDownloadType.equals("t");
    }
    
    // Purchasable interface:
    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }
    
    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableMetaData;
    }
    
    public PurchasableMetaData getDownloadMetaData() {
        return mDownloadMetaData;
    }
}
