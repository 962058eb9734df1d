/*
 * Builds a purchasable package from a server JSON object, reading every field once in the
 * constructor and exposing them through getters. The constructor passes the id, the title and the
 * image ids taken from the "arts" array up to PackageDetailsLite. It then builds PurchaseInfo and
 * PurchasableMetaData objects from the fields it has just read: one for the package and, when
 * there is a download with audio, one for the download. Several getters derive their values
 * instead of returning a field: the preorder checks compare stored dates with the clock, and the
 * quantity helpers combine availability, limits and a cap of 9.
 */
package com.mivevex.android.model.tralbuminfo;

import android.text.TextUtils;

import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetails extends PackageDetailsLite implements Purchasable {
    private final String mTypeName;
    private final int mTypeId;
    private final String mDescription;
    private final long mAlbumArtId;
    private final long mReleaseDate;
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
    private final int mQuantityAvailable;
    private final int mQuantityAdjusted;
    private final int mQuantitySold;
    private final int mQuantityLimits;
    private final boolean mQuantityWarning;
    private final long mDownloadArtId;
    private final String mDownloadArtist;
    private final String mDownloadTitle;
    private final char mDownloadType;
    private final long mDownloadId;
    private final boolean mDownloadHasAudio;
    private final String mUrl;
    private final String mShippingExceptionMode;
    private final String mCountry;
    private final String mOptionTitle;
    private final PackageOption[] mOptions;
    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableMetaData;
    private final PurchasableMetaData mDownloadMetaData;

    public static final String SHIPPING_EXCEPTION_MODE_WILL_CALL = "w";
    /**
     * Upper bound that getMaxPurchasableQuantity applies whatever the stock and limit values are.
     */
    private static final int MAX_PURCHASABLE_QUANTITY = 9;

    public PackageDetails(JSONObject raw) {
        super(raw.optLong("id"), raw.optString("title"), getImageIds(raw));
        mTypeName = raw.optString("type_name");
        mTypeId = raw.optInt("type_id");
        mDescription = JSONUtils.getString(raw, "description");
        mAlbumArtId = raw.optLong("album_art_id");
        mReleaseDate = Utils.parseJSONDate(JSONUtils.getString(raw, "release_date"));
        mAlbumReleaseDate = Utils.parseJSONDate(JSONUtils.getString(raw, "album_release_date"));
        mAlbumTitle = JSONUtils.getString(raw, "album_title");
        mArtist = JSONUtils.getString(raw, "artist");
        mBandId = raw.optLong("band_id");
        // Quantity-style fields default to -1 when absent, and the quantity methods below treat -1
        // as "no figure given" rather than as zero.
        mEditionSize = raw.optInt("edition_size", -1);
        mFulfillmentDays = raw.optInt("fulfillment_days", 0);
        mLabelId = raw.optLong("label_id", 0);
        mSellingBandId = raw.optLong("selling_band_id", 0);
        mLabelName = JSONUtils.getString(raw, "label");
        // True only when the key is present, not null and equal to 1; absence or any other value
        // gives false.
        mNewDescFormat = !raw.isNull("new_desc_format") && raw.optInt("new_desc_format") == 1;
        mQuantityAvailable = raw.optInt("quantity_available", -1);
        mQuantityAdjusted = raw.optInt("quantity_adjusted", -1);
        mQuantitySold = raw.optInt("quantity_sold", -1);
        mQuantityLimits = raw.optInt("quantity_limits", -1);
        mQuantityWarning = raw.optBoolean("quantity_warning", false);
        mDownloadArtId = raw.optLong("download_art_id", 0);
        mDownloadArtist = JSONUtils.getString(raw, "download_artist");
        mDownloadTitle = JSONUtils.getString(raw, "download_title");
        // '_' marks a missing or JSON-null download type; otherwise only the first character of
        // the string is kept.
        mDownloadType = raw.isNull("download_type") ? '_' : raw.optString("download_type").charAt(0);
        mDownloadId = raw.optLong("download_id", 0);
        mDownloadHasAudio = raw.optBoolean("download_has_audio", true);
        mUrl = JSONUtils.getString(raw, "url");
        mShippingExceptionMode = JSONUtils.getString(raw, "shipping_exception_mode");
        mCountry = JSONUtils.getString(raw, "country");
        mOptionTitle = JSONUtils.getString(raw, "options_title");
        // Options are parsed only when an options title is present; otherwise the array is empty,
        // so hasOptions returns false.
        if (mOptionTitle != null) {
            mOptions = PackageOption.parseJSON(raw.optJSONArray("options"));
        } else {
            mOptions = new PackageOption[0];
        }
        // Must come after the download fields are assigned, because hasDownload reads mDownloadId
        // and mDownloadHasAudio; the price falls back to 1 when absent.
        mPurchaseInfo = new PurchaseInfo(raw.optString("currency"), JSONUtils.isTruthy(raw, "is_set_price"), raw.optDouble("price", 1), false, hasDownload());
        // Placed last for the same reason: isPurchasable, isPreorder and getLabelId read the
        // quantity, release date, label and band fields assigned above.
        mPurchasableMetaData = new PurchasableMetaData('p', getId(), getTitle(), mBandId, mArtist, getImageIds(), false, isPurchasable(), isPreorder(), getLabelId(), mLabelName, null, new long[0]);
        if (hasDownload()) {
            // The download entry uses the download's own type, id, title, artist and single art
            // id, and shares the band, label and availability flags with the package.
            mDownloadMetaData = new PurchasableMetaData(mDownloadType, mDownloadId, mDownloadTitle, mBandId, mDownloadArtist, new long[]{mDownloadArtId}, true, isPurchasable(), isPreorder(), getLabelId(), mLabelName, null, new long[0]);
        } else {
            mDownloadMetaData = null;
        }
    }

    public PurchasableMetaData getDownloadMetaData() {
        return mDownloadMetaData;
    }

    public long getAlbumArtId() {
        // Falls back to the download's art when no album art id was given, that is, when the id is
        // 0.
        return mAlbumArtId != 0 ? mAlbumArtId : mDownloadArtId;
    }

    public String getAlbumTitle() {
        return TextUtils.isEmpty(mAlbumTitle) ? mDownloadTitle : mAlbumTitle;
    }

    public String getAlbumArtist() {
        return TextUtils.isEmpty(mArtist) ? mDownloadArtist : mArtist;
    }

    public int getFulfillmentDays() {
        return mFulfillmentDays;
    }

    public boolean isAlbumPreorder() {
        // Scales the stored date by 1000 before comparing it with System.currentTimeMillis, so the
        // date is treated as seconds; a stored 0 always gives false.
        return mAlbumReleaseDate * 1000 > System.currentTimeMillis();
    }

    public long getAlbumReleaseDate() {
        return mAlbumReleaseDate;
    }

    public long getReleaseDate() {
        return mReleaseDate;
    }

    public CharSequence getTypeName() {
        return mTypeName;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isPurchasable() {
        // Only an explicit 0 makes the package unpurchasable; the -1 default for a missing
        // quantity counts as purchasable.
        return mQuantityAvailable != 0;
    }

    public boolean isPreorder() {
        return mReleaseDate * 1000 > System.currentTimeMillis();
    }

    public long getLabelId() {
        // An explicit label id wins. Otherwise the selling band counts as the label only when it
        // differs from the package's own band: label 0, selling band 77 and band 55 give 77, while
        // selling band 55 gives 0.
        long labelId = 0;
        if (mLabelId != 0) {
            labelId = mLabelId;
        } else if (mSellingBandId != 0 && mSellingBandId != mBandId) {
            labelId = mSellingBandId;
        }
        return labelId;
    }

    public boolean hasDownload() {
        // Needs both a non-zero download id and audio; download_has_audio defaults to true when
        // absent.
        return mDownloadId != 0 && mDownloadHasAudio;
    }

    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableMetaData;
    }

    public String getShippingExceptionMode() {
        return mShippingExceptionMode;
    }

    public boolean shouldShowQuantityWarning() {
        return mQuantityWarning;
    }

    public int getEditionSize() {
        return mEditionSize;
    }

    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }

    /**
     * A -1 on either quantity means that bound is skipped, and the cap of 9 always applies. For
     * example, available 4 with limits -1 gives 4, available -1 with limits 12 gives 9, and
     * available 20 with limits 3 gives 3.
     */
    public int getMaxPurchasableQuantity() {
        int result;
        if (mQuantityAvailable == -1) {
            if (mQuantityLimits == -1) {
                result = MAX_PURCHASABLE_QUANTITY;
            } else {
                result = Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityLimits);
            }
        } else {
            if (mQuantityLimits == -1) {
                result = Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityAvailable);
            } else {
                result = Math.min(MAX_PURCHASABLE_QUANTITY, Math.min(mQuantityAvailable, mQuantityLimits));
            }
        }
        return result;
    }

    public boolean isInStock() {
        // Not in stock when a quantity warning is set and no units remain, or when limits is
        // exactly 0. For example, warning false, available 0 and limits -1 give true, while
        // warning true with available 0 gives false.
        return !(mQuantityWarning && mQuantityAvailable <= 0) && mQuantityLimits != 0;
    }

    public boolean hasOptions() {
        return mOptions.length > 0;
    }

    public String getOptionTitle() {
        return mOptionTitle;
    }

    public PackageOption[] getOptions() {
        return mOptions;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Takes the image_id of each object in the "arts" array in order; a missing array gives an
     * empty result.
     */
    private static long[] getImageIds(JSONObject raw) {
        JSONArray arts = raw.optJSONArray("arts");
        long[] result = new long[arts != null ? arts.length() : 0];
        for (int i = 0; i < result.length; i++) {
            result[i] = arts.optJSONObject(i).optLong("image_id");
        }
        return result;
    }
}
