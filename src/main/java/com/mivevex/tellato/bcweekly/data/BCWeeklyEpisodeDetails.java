/*
 * Holds the full details of one episode as parsed by Gson: artwork ids, button color, text, date,
 * audio stream and the ordered track list. The only client-side logic numbers the tracks the first
 * time getTracks is called, and a flag keeps that numbering from running again on the same
 * instance.
 */
package com.mivevex.tellato.bcweekly.data;

import com.mivevex.shared.network.NetworkModel;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.TextUtils;

import java.util.List;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class BCWeeklyEpisodeDetails extends NetworkModel {
    public static class StreamingUrl {
        @SerializedName("mp3-128")
        private String mLowQuality;

        @SerializedName("opus-lo")
        private String mLowQualityOpus;

        /**
         * Prefers the opus URL when the caller allows ogg and that URL is non-empty; otherwise it
         * returns the mp3 URL, which may itself be null.
         */
        public String getUrl(boolean ogg_allowed) {
            if (ogg_allowed && !TextUtils.isEmpty(mLowQualityOpus)) {
                return mLowQualityOpus;
            } else {
                return mLowQuality;
            }
        }
    }

    @SerializedName("show_image_id")
    private long imageId;
    @SerializedName("show_screen_image_id")
    private long screenImageId;
    @SerializedName("button_color")
    private String buttonColorHex;
    private String title;
    private String subtitle;
    @SerializedName("image_caption")
    private String imageCaptionHtml;
    @SerializedName("desc")
    private String description;
    @SerializedName("date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long dateSeconds; // seconds since epoch

    // audio stuff
    @SerializedName("audio_duration")
    private float audioDurationSeconds;
    private long audioTrackId;
    private StreamingUrl audioStream;

    // track list stuff
    private List<BCWeeklyTrackInfo> tracks; // tracks that appear on this episode
    private long showId;
    // client side stuff, not provided by JSON
    private boolean trackMetadataPrepared = false; // whether maybePrepareTrackMetadata has been run

    private BCWeeklyEpisodeDetails() { // blank for gson
    }

    public long getShowId() {
        return showId;
    }

    public long getImageId() {
        return imageId;
    }

    public long getScreenImageId() {
        return screenImageId;
    }

    /**
     * Concatenates the caller's prefix with the raw value, so prefix "#" and "ff6600" give
     * "#ff6600".
     */
    public String getButtonColorHex(String prefix) {
        return prefix + buttonColorHex;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImageCaptionHtml() {
        return imageCaptionHtml;
    }

    public Long getDateSeconds() {
        return dateSeconds;
    }

    public float getAudioDurationSeconds() {
        return audioDurationSeconds;
    }

    public long getAudioTrackId() {
        return audioTrackId;
    }

    public StreamingUrl getAudioStream() {
        return audioStream;
    }

    /**
     * Returns the list that Gson filled; on first access, numbering its tracks is a side effect.
     */
    public List<BCWeeklyTrackInfo> getTracks() {
        maybePrepareTrackMetadata();
        return tracks;
    }

    // insert transient per-track info: the track numbers
    private void maybePrepareTrackMetadata() {
        // Numbers follow list position starting at 1. A null entry is skipped but still uses up
        // its position, so [A, null, B] gives A 1 and B 3. With a null list the flag stays false
        // and the check repeats on each call.
        if (!trackMetadataPrepared && tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                BCWeeklyTrackInfo track = tracks.get(i);
                if (track == null) {
                    continue;
                }
                track.setTrackNumber(i + 1);
            }
            trackMetadataPrepared = true;
        }
    }
}
