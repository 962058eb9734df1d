/*
 * Full details for one radio episode as parsed by Gson, including the audio stream, its duration
 * and the tracks featured in it. After parsing, postProcess numbers the tracks and looks up their
 * currency info; toTrackInfo then turns the episode into one player track whose metadata holds a
 * chapter per featured track, each with its share of the episode's duration. Call postProcess
 * first, since each chapter copies its track's number.
 */
package com.mivevex.tellato.radio.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.util.BCGson;

import java.util.ArrayList;
import java.util.List;

import tellato.purchasing.PurchaseRepository;
import util.StringUtils;

public class RadioEpisodeDetails extends ErrorResponse
{
    @SerializedName("audio_duration")
    private float audioDurationSeconds;
    private StreamingUrl audioStream;
    private String audioTitle;
    private long audioTrackId;
    @SerializedName("button_color")
    private String buttonColorHex;
    @SerializedName("date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long dateSeconds;
    @SerializedName("desc")
    private String description;
    @SerializedName("image_caption")
    private String imageCaptionHtml;
    /**
     * These image IDs come from keys prefixed with "show_", unlike the screen_image_id and
     * v2_image_id keys RadioEpisode reads.
     */
    @SerializedName("show_image_id")
    private long imageId;
    @SerializedName("published_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long publishedDateSeconds;
    @SerializedName("show_screen_image_id")
    private long screenImageId;
    private String shortDescription;
    private long showId;
    private String subtitle;
    private String title;
    private List<RadioTrackInfo> tracks;
    @SerializedName("show_v2_image_id")
    private long v2ImageId;

    private RadioEpisodeDetails()
    {
    }

    public float getAudioDurationSeconds()
    {
        return audioDurationSeconds;
    }

    public StreamingUrl getAudioStream()
    {
        return audioStream;
    }

    public String getAudioTitle()
    {
        return audioTitle;
    }

    public long getAudioTrackId()
    {
        return audioTrackId;
    }

    public String getButtonColorHex()
    {
        // Prefixes the raw value with "0x", so "ff8800" becomes "0xff8800".
        return getButtonColorHex("0x");
    }

    public String getButtonColorHex(String hexPrefix)
    {
        return hexPrefix + buttonColorHex;
    }

    public Long getDateSeconds()
    {
        return dateSeconds;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageCaptionHtml()
    {
        return imageCaptionHtml;
    }

    public long getImageId()
    {
        return imageId;
    }

    public Long getPublishedDateSeconds()
    {
        return publishedDateSeconds;
    }

    public long getScreenImageId()
    {
        return screenImageId;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    public long getShowId()
    {
        return showId;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getTitle()
    {
        return title;
    }

    public List<RadioTrackInfo> getTracks()
    {
        return tracks;
    }

    public long getV2ImageId()
    {
        return v2ImageId;
    }

    /**
     * Walks the tracks in list order, numbering them from 1 and attaching the PurchaseRepository's
     * currency info to each track that names a currency; a null or empty list is left as is.
     */
    public void postProcess()
    {
        if(tracks != null && !tracks.isEmpty())
        {
            int trackNumber = 1;
            for(RadioTrackInfo track : tracks)
            {
                if(!StringUtils.isEmpty(track.getCurrency()))
                {
                    // Retrieve currency info
                    PurchaseRepository purchaseRepo = PurchaseRepository.getInstance();
                    track.setCurrencyInfo(purchaseRepo.getCurrencyInfo(track.getCurrency()));
                }
                // Set track number
                track.setTrackNumber(trackNumber++);
            }
        }
    }

    public TrackInfo toTrackInfo()
    {
        // The parent track spans the whole episode under the episode's audio track ID and title.
        TrackInfo parentTrack = TrackInfo.radioTrack(TrackInfo.TrackType.RADIO,
            getAudioTrackId(), title, audioDurationSeconds);
        // Requires tracks and audioStream to be non-null, since both are dereferenced without a
        // check.
        List<TrackInfo> chapterList = new ArrayList<>(getTracks().size());
        // Passing false always selects the mp3-128 URL, so every chapter gets that same stream.
        final String streamUrl = audioStream.getUrl(false);
        for(int i = 0; i < tracks.size(); i++)
        {
            RadioTrackInfo track = tracks.get(i);
            // Each chapter lasts until the next track's timecode, and the last one until the
            // episode ends; with a 3600-second episode and timecodes 0, 600 and 1800 the durations
            // are 600, 1200 and 1800.
            float duration = (i < tracks.size() - 1 ?
                tracks.get(i + 1).getTimeCodeSeconds() :
                audioDurationSeconds)
                - track.getTimeCodeSeconds();
            TrackInfo chapter = track.toTrackInfo(showId, streamUrl, audioDurationSeconds,
                duration);
            // Every chapter carries the parent's queue item ID rather than one of its own.
            chapter.setQueueItemID(parentTrack.getQueueItemID());
            chapterList.add(chapter);
        }
        parentTrack.setMetadata(new TrackMetadata.Radio(this, chapterList));
        return parentTrack;
    }

    public static class StreamingUrl
    {
        @SerializedName("mp3-128")
        private String lowQuality;
        @SerializedName("opus-lo")
        private String lowQualityOpus;

        private StreamingUrl() {}

        /**
         * Returns the Opus URL only when low bandwidth is asked for and one is present; otherwise
         * the mp3-128 URL, even if that is null.
         */
        public String getUrl(boolean lowBandwidth)
        {
            return lowBandwidth && !StringUtils.isEmpty(lowQualityOpus) ?
                lowQualityOpus :
                lowQuality;
        }
    }
}
