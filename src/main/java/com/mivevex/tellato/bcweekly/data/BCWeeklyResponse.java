/*
 * Gson-mapped details of one weekly show: image ids, text and caption HTML, dates, audio length, a
 * set of stream urls and a track list. Gson fills the fields through the private constructor, and
 * the getters only read them, so absent values stay null for objects and zero for primitives.
 * StreamingUrl chooses which stream url a player gets.
 */
package com.mivevex.tellato.bcweekly.data;

import com.mivevex.shared.network.GsonResponse;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.TextUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BCWeeklyResponse extends GsonResponse {
    @SerializedName("show_id")
    private long mId;

    @SerializedName("show_image_id")
    private long mImageId;
    @SerializedName("show_screen_image_id")
    private long mScreenImageId;
    @SerializedName("show_v2_image_id")
    private long mV2ImageId;
    @SerializedName("image_caption")
    private String mImageCaptionHtml;
    @SerializedName("button_color")
    private String mButtonColorHex;

    private String mTitle;
    private String mAudioTitle;
    private String mSubtitle;
    @SerializedName("desc")
    private String mDescription;
    @SerializedName("short_desc")
    private String mShortDescription;

    /**
     * Both dates go through BCGson's JsonDateTypeAdapter into boxed Longs, so a missing date stays
     * null instead of becoming 0.
     */
    @SerializedName("published_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mPublishedDateSeconds;
    @SerializedName("date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long mDateSeconds;

    /**
     * Kept as a float so fractional seconds survive, e.g. 3605.5.
     */
    @SerializedName("audio_duration")
    private float mAudioDurationSeconds;
    private long mAudioTrackId;
    private StreamingUrl mAudioStream;

    /**
     * Null when the response has no tracks key.
     */
    private List<BCWeeklyTrackInfo> mTracks;

    private BCWeeklyResponse() {
    }

    public long getId() {
        return mId;
    }

    public long getImageId() {
        return mImageId;
    }

    public long getScreenImageId() {
        return mScreenImageId;
    }

    public long getV2ImageId() {
        return mV2ImageId;
    }

    public String getButtonColorHex() {
        return mButtonColorHex;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAudioTitle() {
        return mAudioTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getImageCaptionHtml() {
        return mImageCaptionHtml;
    }

    public Long getPublishedDateSeconds() {
        return mPublishedDateSeconds;
    }

    public Long getDateSeconds() {
        return mDateSeconds;
    }

    public float getAudioDurationSeconds() {
        return mAudioDurationSeconds;
    }

    public long getAudioTrackId() {
        return mAudioTrackId;
    }

    public StreamingUrl getAudioStream() {
        return mAudioStream;
    }

    public List<BCWeeklyTrackInfo> getTracks() {
        return mTracks;
    }

    public static class StreamingUrl {
        // gson class for showing streaming urls
        @SerializedName("opus-lo")
        private String mLowQualityOpus;
        @SerializedName("mp3-128")
        private String mLowQuality;

        private StreamingUrl() {
        }

        /**
         * Opus wins only when the caller supports it and its url is non-empty; otherwise the mp3
         * url is returned, which may be null. E.g. getUrl(true) with no opus-lo key gives the
         * mp3-128 url.
         */
        public String getUrl(boolean supportOpus) {
            return supportOpus && !TextUtils.isEmpty(mLowQualityOpus) ? mLowQualityOpus : mLowQuality;
        }
    }
}
