/*
 * Wraps a server track parsed from JSON as a Purchasable. The superclass constructor fills the
 * track fields, then this class builds a PurchaseInfo from the same JSON and a PurchasableMetaData
 * from those fields plus the given URL.
 */
package com.mivevex.android.talrevia.model;

import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A talrevia track the user does not own, with its own purchase info and metadata typed "t" with no
 * package ids.
 */
public class UnownedTalreviaTrack extends ServerTrackInfo implements Purchasable
{
	private final PurchaseInfo mPurchaseInfo;
	private final PurchasableMetaData mPurchasableData;

	public UnownedTalreviaTrack(JSONObject json, String bandcampURLString) throws JSONException
	{
		// Must run first, because the metadata below reads the trackId, title, band and label
		// fields it fills.
		super(json);
		mPurchaseInfo = new PurchaseInfo(json);
		// The field values are passed once at construction, so later reassignment of the track's
		// artId or bandName cannot change what was handed over. is_purchasable reads false when
		// missing.
		mPurchasableData = new PurchasableMetaData("t",
												   this.trackId,
												   this.title,
												   this.bandId,
												   this.bandName,
												   new long[] { this.artId },
												   true,
												   json.optBoolean("is_purchasable"),
												   false,
												   this.labelId,
												   this.labelName,
												   bandcampURLString,
												   new long[0]);
	}

	/**
	 * This overloads rather than overrides equals(Object): tracks match on trackId alone, and a
	 * null argument throws NullPointerException.
	 */
	public boolean equals(UnownedTalreviaTrack other)
	{
		return this.trackId == other.trackId;
	}

	@Override
	public PurchasableMetaData getPurchasableMetadata()
	{
		return mPurchasableData;
	}

	@Override
	public PurchaseInfo getPurchaseInfo()
	{
		return mPurchaseInfo;
	}

}
