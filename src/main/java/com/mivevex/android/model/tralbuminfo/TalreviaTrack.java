/*
 * Wraps one server track object with the purchase data needed to treat it as a Purchasable. The
 * superclass constructor parses the shared track fields first, and this constructor then builds
 * PurchaseInfo and metadata from them.
 */
package com.mivevex.android.model.tralbuminfo;

import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album track returned by TalreviaInfo.
 * Parses the data coming back from the server and also implements the Purchasable interface
 */
public class TalreviaTrack extends ServerTrackInfo implements Purchasable {
    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableData;

    public TalreviaTrack(JSONObject rawData) throws JSONException {
        super(rawData);
        mPurchaseInfo = new PurchaseInfo(rawData);
        // Built once from the fields as parsed, so later changes to artId or bandName on this
        // track, as parseJSON makes, do not reach this metadata.
        mPurchasableData = new PurchasableMetaData("t", trackId, title, bandId, bandName, new long[]{artId}, true, rawData.optBoolean("is_purchasable"), false, labelId, labelName, "http://www.mivevex.com", new long[0]);
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableData;
    }
}
