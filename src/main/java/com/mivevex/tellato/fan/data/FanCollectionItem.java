/*
 * Describes one item in a fan's collection as read through Gson, mapping several JSON names onto
 * fields. It serves as a Purchasable with price, currency, discounts and selling band. Currency
 * info is attached afterwards through setCurrencyInfo, as FanItems.postProcess does from the
 * currency code. Items sort by explicit index first and by purchase date after that. A
 * type-plus-ID key ties each item to unowned tracks that are keyed the same way.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.purchasing.data.CurrencyInfo;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.Purchasable;
import com.mivevex.shared.util.BCGson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

// describes a purchase item
public class FanCollectionItem implements Purchasable, Comparable<FanCollectionItem> {
	@SerializedName("streaming_url")
	private Map<String, String> featuredStreamingUrls;

	@SerializedName("item_art_id")
	private Long artId;
	private String bandName;

	private long bandID;
	private long fanID;
	private String currency;
	private Long albumID;
	private String albumTitle;
	private boolean isPurchasable;
	private boolean isPreorder;
	private float price;
	private List<Tag> tags;

	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("purchased")
	private Long purchasedDate;

	@SerializedName("featured_track")
	private Long featuredTrackID;
	private Float featuredTrackDuration;
	@SerializedName("item_title")
	private String title;
	private Integer index;
	@SerializedName("label")
	private String labelName;
	private Long labelID;
	@SerializedName("item_url")
	private String url;
	private Long sellingBandID;

	private CurrencyInfo currencyInfo;

	private boolean hidden;
	private boolean featuredTrackIsCustom;
	
	private String talreviaType;
	private long talreviaID;
	private String why;

	private String token;
	private boolean isSetPrice;
	private String featuredTrackTitle;

	private long[] merchIDs;

	private boolean hasDigitalDownload;
	private boolean requireEmail;
	
	private boolean merchSoldOut;
	
	private Map<String, Discount> discounts;

	public Long getAlbumID() {
		return albumID;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public Long getArtID() {
		return artId;
	}

	@Override
	public long getBandID() {
		return bandID;
	}

	public String getBandName() {
		return bandName;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	@Override
	public CurrencyInfo getCurrencyInfo() {
		return currencyInfo;
	}

	@Override
	public Map<String, Discount> getDiscounts() {
		return discounts;
	}

	public long getFanID() {
		return fanID;
	}

	public Float getFeaturedTrackDuration() {
		return featuredTrackDuration;
	}

	public Long getFeaturedTrackID() {
		return featuredTrackID;
	}

	public String getFeaturedTrackTitle() {
		return featuredTrackTitle;
	}

	public Integer getIndex() {
		return index;
	}

	public String getLabeLName() {
		return labelName;
	}

	public Long getLabelID() {
		return labelID;
	}

	public long[] getMerchIDs() {
		// A missing merch list becomes a fresh empty array, so callers such as hasMerchAvailable
		// can read its length without a null check.
		if (merchIDs == null) {
			return new long[0];
		}
		return merchIDs;
	}

	@Override
	public float getPrice() {
		return price;
	}

	public Long getPurchasedDate() {
		return purchasedDate;
	}

	@Override
	public long getSellingBandID() {
		// Falls back to the band ID when no separate selling band is given: bandID 7 with a null
		// sellingBandID returns 7.
		if (sellingBandID == null) {
			return bandID;
		} else {
			return sellingBandID;
		}
	}

	public List<Tag> getTags() {
		return tags;
	}

	public String getTitle() {
		return title;
	}

	public String getToken() {
		return token;
	}

	public long getTalreviaID() {
		return talreviaID;
	}

	public String getTalreviaKey() {
		// Joins the type and the ID, so type "a" with ID 42 gives "a42", the same form
		// FanItems.getTracksAsMap uses for its keys.
		return talreviaType + talreviaID;
	}

	public String getTalreviaType() {
		return talreviaType;
	}

	public String getUrl() {
		return url;
	}

	public String getWhy() {
		return why;
	}
	
	public boolean hasDigitalDownload() {
		return hasDigitalDownload;
	}
	
	public boolean hasMerchAvailable() {
		// True only when at least one merch ID exists and the merch is not marked sold out.
		return getMerchIDs().length > 0 && !merchSoldOut;
	}
	
	public boolean isAlbum() {
		return talreviaType.equals("a");
	}

	public boolean isFeaturedTrackCustom() {
		return featuredTrackIsCustom;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public boolean isMerchSoldOut() {
		return merchSoldOut;
	}

	@Override
	public boolean isPreorder() {
		return isPreorder;
	}

	public boolean isPurchasable() {
		return isPurchasable;
	}

	@Override
	public boolean isSetPrice() {
		return isSetPrice;
	}

	public boolean isStreamable() {
		// Needs a featured track ID and a duration above zero, so a missing duration or a duration
		// of 0 means the item is not streamable.
		return getFeaturedTrackID() != null && getFeaturedTrackDuration() != null && getFeaturedTrackDuration() > 0;
	}

	public boolean requireEmail() {
		return requireEmail;
	}
	
	public void setCurrencyInfo(CurrencyInfo currencyInfo) {
		this.currencyInfo = currencyInfo;
	}

	@Override
	public int compareTo(FanCollectionItem item) {
		// When both items are indexed, the index difference decides: 2 against 5 gives -3, so
		// index 2 comes first.
		if (getIndex() != null && item.getIndex() != null) {
			return getIndex() - item.getIndex();
		} else {
			// indexed items sort before unindexed ones
			if (getIndex() != null) {
				return -1;
			}
			if (item.getIndex() != null) {
				return 1;
			}
			// When neither item is indexed, the difference between purchased dates, narrowed to
			// int, decides the order.
			return (int) (getPurchasedDate() - item.getPurchasedDate());
		}
	}
}
