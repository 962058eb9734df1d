/*
 * Holds descriptive data for an item offered for sale: type code, id, title, artist, band id,
 * image ids, label, URL, related package ids and two optional discounts. Instances come from
 * builder(), whose Builder collects values, checks the required ones in build() and hands them to
 * a private constructor. They can also come from the public constructors. Every path funnels into
 * the fifteen-argument constructor, which fills the fields by chaining setters. Type checks
 * compare the type code with "a", "p" or "t".
 */
package com.mivevex.android.purchasing.model;

import com.mivevex.tellato.purchasing.data.Discount;

import java.io.Serializable;

public class PurchasableMetaData implements Serializable {

	private String mArtist;
	private Discount mBandDiscount;
	private long mBandId;
	private long[] mImageIds;
	private boolean mImagesAreArt;
	private boolean mIsPreorder;
	private boolean mIsPurchasable;
	private long mLabelId;
	private String mLabelName;
	private long mId;
	private long[] mRelatedPackageIds;
	private Discount mSellingBandDiscount;
	private String mTitle;
	private String mType;
	private String mUrl;

	/**
	 * Each chained call returns the same Builder, and only builder() can create one because the
	 * constructor is private. Later calls overwrite earlier ones, so calling imageIds after artId
	 * keeps only the imageIds array and flag.
	 */
	public static class Builder {

		private String mArtist;
		private Discount mBandDiscount;
		private long mBandId;
		private long[] mImageIds;
		private boolean mImagesAreArt;
		private boolean mIsPreorder;
		private boolean mIsPurchasable;
		private long mLabelId;
		private String mLabelName;
		private long mId;
		private long[] mRelatedPackageIds;
		private Discount mSellingBandDiscount;
		private String mTitle;
		private String mType;
		private String mUrl;

		/**
		 * Sentinel defaults let verify() tell unset required values apart: "_" for type and -1 for
		 * id and band id. Related package ids start as an empty array, so hasAdditionalPackages()
		 * has an array to measure.
		 */
		private Builder() {
			mType = "_";
			mId = -1;
			mBandId = -1;
			mIsPurchasable = true;
			mIsPreorder = false;
			mLabelId = -1;
			mRelatedPackageIds = new long[0];
		}

		/**
		 * Throws IllegalStateException naming the first missing required value, in the order type,
		 * id, title, band id, artist, images. Ids of zero or more count as set, so id(0) passes
		 * while id(-5) is reported as never called. Label, URL, discounts, preorder and related
		 * packages are optional.
		 */
		private void verify() {
			if (mType.equals("_")) {
				throw new IllegalStateException("type(String) was never called");
			}
			if (mId < 0) {
				throw new IllegalStateException("id(long) was never called");
			}
			if (mTitle == null) {
				throw new IllegalStateException("title(String) was never called");
			}
			if (mBandId < 0) {
				throw new IllegalStateException("bandId(long) was never called");
			}
			if (mArtist == null) {
				throw new IllegalStateException("artist(String) was never called");
			}
			if (mImageIds == null) {
				throw new IllegalStateException("artId(long) or imageIds(long[]) were never called");
			}
		}

		/**
		 * Wraps one id in a one-element array and marks the images as art; artId(42) stores {42}
		 * with imagesAreArt true.
		 */
		public Builder artId(long id) {
			mImageIds = new long[] { id };
			mImagesAreArt = true;
			return this;
		}

		public Builder artist(String artist) {
			mArtist = artist;
			return this;
		}

		public Builder bandId(long id) {
			mBandId = id;
			return this;
		}

		/**
		 * Validation runs first, so an incomplete builder throws instead of yielding an object
		 * holding sentinel values.
		 */
		public PurchasableMetaData build() {
			verify();
			return new PurchasableMetaData(this);
		}

		public Builder discounts(Discount bandDiscount, Discount sellingBandDiscount) {
			mBandDiscount = bandDiscount;
			mSellingBandDiscount = sellingBandDiscount;
			return this;
		}

		public Builder id(long id) {
			mId = id;
			return this;
		}

		/**
		 * Stores the caller's array itself rather than a copy and clears the art flag, so later
		 * changes to that array show through getImageIds().
		 */
		public Builder imageIds(long[] ids) {
			mImageIds = ids;
			mImagesAreArt = false;
			return this;
		}

		public Builder imageIds(long[] ids, boolean imagesAreArt) {
			mImageIds = ids;
			mImagesAreArt = imagesAreArt;
			return this;
		}

		public Builder label(long labelId, String labelName) {
			mLabelId = labelId;
			mLabelName = labelName;
			return this;
		}

		public Builder preorder(boolean preorder) {
			mIsPreorder = preorder;
			return this;
		}

		public Builder purchasable(boolean purchasable) {
			mIsPurchasable = purchasable;
			return this;
		}

		public Builder relatedPackageIds(long[] packages) {
			mRelatedPackageIds = packages;
			return this;
		}

		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		public Builder type(String type) {
			mType = type;
			return this;
		}

		public Builder url(String url) {
			mUrl = url;
			return this;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	private PurchasableMetaData(Builder builder) {
		this(builder.mType, builder.mId, builder.mTitle, builder.mBandId, builder.mArtist, builder.mImageIds,
			builder.mImagesAreArt, builder.mIsPurchasable, builder.mIsPreorder, builder.mLabelId, builder.mLabelName,
			builder.mUrl, builder.mRelatedPackageIds, builder.mBandDiscount, builder.mSellingBandDiscount);
	}

	/**
	 * Supplies an empty related-package array and then no discounts by way of the next
	 * constructor. The isPackage argument ends up as the images-are-art flag.
	 */
	@Deprecated
	public PurchasableMetaData(String type,
							 long id,
							 String title,
							 long bandId,
							 String artist,
							 long[] artId,
							 boolean isPackage,
							 boolean isPurchasable,
							 boolean isPreorder,
							 long labelId,
							 String labelName,
							 String url) {
		this(type, id, title, bandId, artist, artId, isPackage, isPurchasable, isPreorder, labelId, labelName, url, new long[0]);
	}

	/**
	 * Passes null for both discounts, so hasDiscount() is false for objects made here.
	 */
	public PurchasableMetaData(String type,
							long id,
							String title,
							long bandId,
							String artist,
							long[] artId,
							boolean isPackage,
							boolean isPurchasable,
							boolean isPreorder,
							long labelId,
							String labelName,
							String url,
							long[] relatedPackages) {
		this(type, id, title, bandId, artist, artId, isPackage, isPurchasable, isPreorder,
				labelId, labelName, url, relatedPackages, null, null);
	}

	public PurchasableMetaData(String type,
							   long id,
							   String title,
							   long bandId,
							   String artist,
							   long[] artId,
							   boolean isPackage,
							   boolean isPurchasable,
							   boolean isPreorder,
							   long labelId,
							   String labelName,
							   String url,
							   long[] relatedPackages,
							   Discount bandDiscount,
							   Discount sellingBandDiscount) {
		// None of the setters validate, so unlike Builder.build() the public constructors accept a
		// null title or artist and negative ids.
		setType(type)
				.setId(id)
				.setTitle(title)
				.setBandId(bandId)
				.setArtist(artist)
				.setImageIds(artId)
				.setImagesAreArt(isPackage)
				.setIsPurchasable(isPurchasable)
				.setIsPreorder(isPreorder)
				.setLabelId(labelId)
				.setLabelName(labelName)
				.setURL(url)
				.setRelatedPackageIds(relatedPackages)
				.setBandDiscount(bandDiscount)
				.setSellingBandDiscount(sellingBandDiscount);
	}

	public String getArtist() {
		return mArtist;
	}

	public Discount getBandDiscount() {
		return mBandDiscount;
	}

	public long getBandId() {
		return mBandId;
	}

	public long getId() {
		return mId;
	}

	public long[] getImageIds() {
		return mImageIds;
	}

	public long getLabelId() {
		return mLabelId;
	}

	public String getLabelName() {
		return mLabelName;
	}

	public long[] getRelatedPackageIds() {
		return mRelatedPackageIds;
	}

	public Discount getSellingBandDiscount() {
		return mSellingBandDiscount;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	public String getURL() {
		return mUrl;
	}

	/**
	 * True when at least one related package id is stored; the array is read directly and so must
	 * not be null.
	 */
	public boolean hasAdditionalPackages() {
		return mRelatedPackageIds.length > 0;
	}

	public boolean hasDiscount() {
		return mBandDiscount != null || mSellingBandDiscount != null;
	}

	public boolean imagesAreArt() {
		return mImagesAreArt;
	}

	/**
	 * Codes are compared exactly and case-sensitively, so "A" matches none of isAlbum, isPackage
	 * or isTrack.
	 */
	public boolean isAlbum() {
		return mType.equals("a");
	}

	public boolean isPackage() {
		return mType.equals("p");
	}

	public boolean isPreorder() {
		return mIsPreorder;
	}

	public boolean isPurchasable() {
		return mIsPurchasable;
	}

	public boolean isTrack() {
		return mType.equals("t");
	}

	/**
	 * The public setters let callers change artist, band id, id, preorder, purchasable, title and
	 * type after build(), bypassing the Builder's checks. The private setters are called only from
	 * the constructor chain.
	 */
	public PurchasableMetaData setArtist(String artist) {
		mArtist = artist;
		return this;
	}

	private PurchasableMetaData setBandDiscount(Discount bandDiscount) {
		mBandDiscount = bandDiscount;
		return this;
	}

	public PurchasableMetaData setBandId(long bandId) {
		mBandId = bandId;
		return this;
	}

	public PurchasableMetaData setId(long id) {
		mId = id;
		return this;
	}

	private PurchasableMetaData setImageIds(long... imageIds) {
		mImageIds = imageIds;
		return this;
	}

	private PurchasableMetaData setImagesAreArt(boolean imagesAreArt) {
		mImagesAreArt = imagesAreArt;
		return this;
	}

	public PurchasableMetaData setIsPreorder(boolean isPreorder) {
		mIsPreorder = isPreorder;
		return this;
	}

	public PurchasableMetaData setIsPurchasable(boolean isPurchasable) {
		mIsPurchasable = isPurchasable;
		return this;
	}

	private PurchasableMetaData setLabelId(long labelId) {
		mLabelId = labelId;
		return this;
	}

	private PurchasableMetaData setLabelName(String name) {
		mLabelName = name;
		return this;
	}

	private PurchasableMetaData setRelatedPackageIds(long[] packageIds) {
		mRelatedPackageIds = packageIds;
		return this;
	}

	private PurchasableMetaData setSellingBandDiscount(Discount sellingBandDiscount) {
		mSellingBandDiscount = sellingBandDiscount;
		return this;
	}

	public PurchasableMetaData setTitle(String title) {
		mTitle = title;
		return this;
	}

	public PurchasableMetaData setType(String type) {
		mType = type;
		return this;
	}

	private PurchasableMetaData setURL(String url) {
		mUrl = url;
		return this;
	}
}
