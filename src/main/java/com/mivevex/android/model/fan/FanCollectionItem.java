/*
 * One entry in a fan's collection, built from a feed JSON object by parseJSON, which also derives
 * the item's PurchaseInfo and PurchasableMetaData from that same object. As an ITalreviaInfo, the
 * item resolves its featured track through the app's fan cache, offers an album track list of at
 * most that one track, and has no package details. compareTo orders items by their index when both
 * have one, and by purchase date when neither does. The array form of parseJSON maps each JSON
 * element through the single-item parser, keeping order.
 */
package com.mivevex.android.model.fan;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.ITalreviaInfo;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.model.tralbuminfo.PackageDetailsLite;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanCollectionItem implements Comparable<FanCollectionItem>, ITalreviaInfo {

	/**
	 * Null when "purchased" is missing or JSON null; compareTo needs it set on both items when
	 * neither has an index.
	 */
	private final Long mPurchasedDate;
	/**
	 * Null when "index" is missing or JSON null; whether it is set on both items decides which
	 * ordering compareTo uses.
	 */
	private final Integer mIndex;
	private final Long mArtId;
	private final char mTalreviaType;
	private final long mTalreviaId;
	private final String mTitle;
	private final long mBandId;
	private final String mBandName;
	private final Long mFeaturedTrackId;
	private final boolean mFeaturedTrackIsCustom;
	private final String mWhy;
	private final String mUrl;
	private final boolean mHidden;
	private final long mFanId;
	private final Long mAlbumId;
	private final String mAlbumTitle;
	private final Tag[] mTags;
	private final PurchaseInfo mPurchaseInfo;
	private final PurchasableMetaData mMetaData;

	public FanCollectionItem(Long purchasedDate, Integer index, Long artId, char talreviaType, long talreviaId, String title, long bandId, String bandName,
		Long featuredTrackId, boolean isCustom, String why, long fanId, String url, boolean isHidden, Long albumId, String albumTitle, Tag[] tags,
		PurchaseInfo purchaseInfo, PurchasableMetaData metaData) {

		mTalreviaType = talreviaType;
		mTalreviaId = talreviaId;
		mTitle = title;
		mPurchasedDate = purchasedDate;
		mIndex = index;
		mArtId = artId;
		mBandId = bandId;
		mBandName = bandName;
		mFeaturedTrackId = featuredTrackId;
		mFeaturedTrackIsCustom = isCustom;
		mWhy = why;
		mUrl = url;
		mHidden = isHidden;
		mFanId = fanId;
		mAlbumId = albumId;
		mAlbumTitle = albumTitle;
		mTags = tags;
		mPurchaseInfo = purchaseInfo;
		mMetaData = metaData;
	}

	// sorting by index if specified, or date
	@Override
	public int compareTo(FanCollectionItem another) {
		int result;
		// Both items indexed: ascending by index, e.g. index 2 against index 5 gives -3.
		if (getIndex() != null && another.getIndex() != null) {
			result = getIndex() - another.getIndex();
		} else if (getIndex() == null && another.getIndex() == null) {
			//null index items sort by date
			result = (int) (getPurchasedDate() - another.getPurchasedDate());
		} else {
			// Exactly one item has an index: -1 is returned whichever side it is on, so this item
			// is reported as the smaller.
			result = -1;
		}
		return result;
	}

	public char getTalreviaType() {
		return mTalreviaType;
	}

	public long getTalreviaId() {
		return mTalreviaId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public Long getPurchasedDate() {
		return mPurchasedDate;
	}

	public Integer getIndex() {
		return mIndex;
	}

	public Long getArtId() {
		return mArtId;
	}

	@Override
	public String getTalreviaArtist() {
		return mBandName;
	}

	@Override
	public ServerTrackInfo getFeaturedTrack(PlayerApplication app) {
		// Looks the fan up in the app's fan cache and asks that fan for the server track with the
		// featured id; gives null when the fan is not cached.
		return app.fans().getCachedFan(mFanId) != null? app.fans().getCachedFan(mFanId).getServerTrack(mFeaturedTrackId) : null;

	}

	@Override
	public long getBandId() {
		return mBandId;
	}

	public String getBandName() {
		return mBandName;
	}

	public Long getFeaturedTrackId() {
		return mFeaturedTrackId;
	}

	@Override
	public boolean isFeaturedTrackCustom() {
		return mFeaturedTrackIsCustom;
	}

	public Long getAlbumId() {
		return mAlbumId;
	}

	public String getAlbumTitle() {
		return mAlbumTitle;
	}

	@Override
	public PurchaseInfo getPurchaseInfo() {
		return mPurchaseInfo;
	}

	@Override
	public PurchasableMetaData getPurchasableMetadata() {
		return mMetaData;
	}

	@Override
	public ArrayList<ModelController.AlbumTrack> getAlbumTrackList() {
		ArrayList<ModelController.AlbumTrack> result = new ArrayList<>();
		// Only an item with a featured track contributes an entry, so the list has zero or one
		// elements.
		if (getFeaturedTrackId() != null) {
			result.add(new ModelController.AlbumTrack(getFeaturedTrackId(), getTitle(), getTalreviaArtist(), 180));
		}
		return result;
	}

	@Override
	public PackageDetailsLite[] getPackageDetails() {
		// Collection items carry no package details, so an empty array is returned.
		return new PackageDetailsLite[] {};
	}

	public String getWhy() {
		return mWhy;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public long getFanId() {
		return mFanId;
	}

	public Tag[] getTags() {
		return mTags;
	}

	public static FanCollectionItem parseJSON(JSONObject rawData) {

		// Keys read with plain optLong or optString fall back to 0 or an empty string when
		// missing; keys guarded by isNull come out as null instead, which is why the nullable
		// fields use boxed types.
		long bandId = rawData.optLong("band_id");
		String bandName = rawData.optString("band_name");
		String why = rawData.isNull("why") ? null : rawData.optString("why");
		String url = rawData.optString("item_url");
		Long featuredTrackId = rawData.isNull("featured_track") ? null : rawData.optLong("featured_track");
		// optString gives "" for a missing key, so a missing or empty "talrevia_type" makes
		// charAt(0) throw StringIndexOutOfBoundsException.
		char type = rawData.optString("talrevia_type").charAt(0);
		long talreviaId = rawData.optLong("talrevia_id");
		boolean isCustom  = rawData.optBoolean("featured_track_is_custom");
		boolean isPurchasable = rawData.optBoolean("is_purchasable");
		Long artId = rawData.isNull("item_art_id") ? null : rawData.optLong("item_art_id");
		boolean isHidden = rawData.isNull("hidden");
		Integer index = rawData.isNull("index") ? null : rawData.optInt("index");
		String title = rawData.optString("item_title");
		long fanId = rawData.optLong("fan_id");
		// The date string is only parsed when "purchased" holds a non-null value.
		Long purchasedDate = rawData.isNull("purchased") ? null : Utils.parseJSONDate(rawData.optString("purchased"));
		Long albumId = rawData.isNull("album_id") ? null : rawData.optLong("album_id");
		String albumTitle = rawData.isNull("album_title") ? null : rawData.optString("album_title");
		// Missing or null tags give an empty array rather than null.
		Tag[] tags = rawData.isNull("tags") ? new Tag[0] : Tag.parseJSON(rawData.optJSONArray("tags"));

		// PurchaseInfo is built from the whole raw object rather than from the fields parsed
		// above.
		PurchaseInfo purchaseInfo = new PurchaseInfo(rawData);

		String labelName = rawData.isNull("label") ? null : rawData.optString("label");
		// A missing label_id becomes 0.
		long labelId = rawData.optLong("label_id", 0);
		// A null art id becomes an empty array and a present one a single-element array; merch ids
		// default to an empty array when absent.
		PurchasableMetaData metaData = new PurchasableMetaData(type, talreviaId, title, bandId, bandName, artId == null? new long[0] : new long[] { artId },
				true, isPurchasable, rawData.optBoolean("is_preorder"), labelId, labelName, url, JSONUtils.parseLongArray(rawData, "merch_ids", new long[0]));

		return new FanCollectionItem(purchasedDate, index, artId, type, talreviaId, title, bandId, bandName, featuredTrackId, isCustom, why, fanId, url,
				isHidden, albumId, albumTitle, tags, purchaseInfo, metaData);

	}

	public static FanCollectionItem[] parseJSON(JSONArray rawItems) {
		// One slot per JSON element, filled in the same order.
		FanCollectionItem[] items = new FanCollectionItem[rawItems.length()];
		for (int i = 0; i < rawItems.length(); i++) {
			items[i] = parseJSON(rawItems.optJSONObject(i));
		}
		return items;
	}

}
