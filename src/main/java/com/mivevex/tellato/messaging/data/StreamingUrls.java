/*
 * Holds two stream URLs that Gson fills from the mp3-128 and mp3-v0 keys, and picks one of them
 * according to the requested fidelity.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.util.StringUtils;

import com.google.gson.annotations.SerializedName;

public class StreamingUrls {

	@SerializedName(value = "mp3-128")
	private String mMp3128;
	@SerializedName(value = "mp3-v0")
	private String mMp3V0;

	/**
	 * If high fidelity is requested but the mp3-v0 entry is empty by StringUtils.isEmpty, the
	 * mp3-128 URL is returned instead; that value is null when its key was absent.
	 */
	public String getUrl(boolean highFidelity) {
		if (highFidelity && !StringUtils.isEmpty(mMp3V0)) {
			return mMp3V0;
		}
		return mMp3128;
	}

	/**
	 * Copies both fields into a new instance; a null argument throws NullPointerException.
	 */
	public static StreamingUrls copy(StreamingUrls streamingUrls) {
		StreamingUrls copy = new StreamingUrls();
		copy.mMp3128 = streamingUrls.mMp3128;
		copy.mMp3V0 = streamingUrls.mMp3V0;
		return copy;
	}
}
