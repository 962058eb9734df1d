/*
 * Video metadata filled by Gson, with the id read from the video_id key. getUrl picks between two
 * URLs using an hd flag. Equality and hashing use only the id, so two instances with the same id
 * but different URLs count as equal. copy duplicates every field.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.util.HashUtils;

import com.google.gson.annotations.SerializedName;

public class VideoInfo {

	private double mOriginalAspect;
	private long mPosterImageId;

	@SerializedName(value = "video_id")
	private long mId;
	private int mOriginalWidth;
	private int mOriginalHeight;
	private String mMobileUrl;
	private String mHighUrl;

	/**
	 * Instances come only from Gson deserialization or from copy.
	 */
	private VideoInfo() {
	}

	public long getId() {
		return mId;
	}

	public double getOriginalAspect() {
		return mOriginalAspect;
	}

	public String getMobileQualityUrl() {
		return mMobileUrl;
	}

	public String getHighQualityUrl() {
		return mHighUrl;
	}

	/**
	 * true returns the high-quality URL and false the mobile one, with no fallback when the chosen
	 * URL is null.
	 */
	public String getUrl(boolean hdReady) {
		return hdReady ? getHighQualityUrl() : getMobileQualityUrl();
	}

	public long getPosterImageId() {
		return mPosterImageId;
	}

	/**
	 * Uses only the id, which matches equals and lets equal objects share a hash.
	 */
	@Override
	public int hashCode() {
		return HashUtils.hash(getClass(), getId());
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof VideoInfo) {
			VideoInfo info = (VideoInfo)other;
			if (info.getId() == getId()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Copies all seven fields, including the width and height that have no getter; a null argument
	 * throws NullPointerException.
	 */
	public static VideoInfo copy(VideoInfo other) {
		VideoInfo copy = new VideoInfo();
		copy.mHighUrl = other.mHighUrl;
		copy.mId = other.mId;
		copy.mMobileUrl = other.mMobileUrl;
		copy.mOriginalAspect = other.mOriginalAspect;
		copy.mOriginalHeight = other.mOriginalHeight;
		copy.mOriginalWidth = other.mOriginalWidth;
		copy.mPosterImageId = other.mPosterImageId;
		return copy;
	}
}
