/*
 * Holds the catalogue metadata of a purchasable item as a serializable, mutable bean whose setters
 * each return this. Both constructors build it by one setter chain, and callers can adjust it the
 * same way. Arrays are stored and returned as the same references, so changes made through a
 * getter's result show up in this object.
 */
package com.mivevex.android.model.purchasing;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class PurchasableMetaData implements Serializable {

    private boolean mIsPurchasable;
    private boolean mIsPreorder;
    /**
     * Both constructors assign it, the short one an empty array, so it is null only if
     * setRelatedPackageIds(null) is called.
     */
    private long[] mRelatedPackageIds;
    private char mType;
    private long mId;
    private long mBandId;
    private long mLabelId;
    private String mTitle;
    private String mArtist;
    private String mLabelName;
    /**
     * Kept as passed, possibly null, and nothing here reads its contents.
     */
    private long[] mImageIds;
    private boolean mImagesAreArt;
    private String mUrl;

    /**
     * Creates the metadata with no related packages.
     */
    public PurchasableMetaData(char type, long id, String title, long bandId, String artist,
            long[] imageIds, boolean imagesAreArt, boolean isPurchasable, boolean isPreorder,
            long labelId, String labelName, String URL) {

        // The empty array keeps mRelatedPackageIds non-null, which hasAdditionalPackages needs
        // because it reads length directly; it therefore reports false for metadata built this
        // way.
        this(type, id, title, bandId, artist, imageIds, imagesAreArt, isPurchasable, isPreorder, labelId, labelName, URL, new long[0]);
    }

    /**
     * Creates the metadata with all fields set.
     */
    public PurchasableMetaData(char type, long id, String title, long bandId, String artist,
            long[] imageIds, boolean imagesAreArt, boolean isPurchasable, boolean isPreorder,
            long labelId, String labelName, String URL, @NonNull long[] relatedPackages) {

        // Every field is assigned through its setter, so a setter changed to validate or transform
        // a value also applies at construction.
        setType(type)
                .setId(id)
                .setTitle(title)
                .setBandId(bandId)
                .setArtist(artist)
                .setImageIds(imageIds)
                .setImagesAreArt(imagesAreArt)
                .setIsPurchasable(isPurchasable)
                .setIsPreorder(isPreorder)
                .setLabelId(labelId)
                .setLabelName(labelName)
                .setURL(URL)
                .setRelatedPackageIds(relatedPackages);
    }


    public PurchasableMetaData setIsPurchasable(boolean isPurchasable) {
        mIsPurchasable = isPurchasable;
        return this;
    }

    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    public PurchasableMetaData setIsPreorder(boolean isPreorder) {
        mIsPreorder = isPreorder;
        return this;
    }

    public boolean isPreorder() {
        return mIsPreorder;
    }

    public boolean hasAdditionalPackages() {
        // True only when at least one related package id is present.
        return mRelatedPackageIds.length > 0;
    }

    public PurchasableMetaData setType(char type) {
        mType = type;
        return this;
    }

    public char getType() {
        return mType;
    }

    public PurchasableMetaData setId(long id) {
        mId = id;
        return this;
    }

    public long getId() {
        return mId;
    }

    public PurchasableMetaData setArtist(String artist) {
        mArtist = artist;
        return this;
    }

    public String getArtist() {
        return mArtist;
    }

    public PurchasableMetaData setBandId(long bandId) {
        mBandId = bandId;
        return this;
    }

    public long getBandId() {
        return mBandId;
    }

    public PurchasableMetaData setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Varargs, so ids can be passed inline as setImageIds(1, 2) or as an existing array, which is
     * kept by reference.
     */
    public PurchasableMetaData setImageIds(long... imageIds) {
        mImageIds = imageIds;
        return this;
    }

    public long[] getImageIds() {
        return mImageIds;
    }

    public PurchasableMetaData setImagesAreArt(boolean imagesAreArt) {
        mImagesAreArt = imagesAreArt;
        return this;
    }

    public boolean imagesAreArt() {
        return mImagesAreArt;
    }

    public PurchasableMetaData setLabelId(long labelId) {
        mLabelId = labelId;
        return this;
    }

    public long getLabelId() {
        return mLabelId;
    }

    public PurchasableMetaData setLabelName(String labelName) {
        mLabelName = labelName;
        return this;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public PurchasableMetaData setURL(String url) {
        mUrl = url;
        return this;
    }

    public String getURL() {
        return mUrl;
    }

    /**
     * Passing null is stored as is and makes hasAdditionalPackages throw later.
     */
    public PurchasableMetaData setRelatedPackageIds(long[] merchIds) {
        mRelatedPackageIds = merchIds;
        return this;
    }

    public long[] getRelatedPackageIds() {
        return mRelatedPackageIds;
    }

    /**
     * Performs no checks.
     *
     * @return this, for chaining
     */
    public PurchasableMetaData verify() {
        return  this;
    }

}
