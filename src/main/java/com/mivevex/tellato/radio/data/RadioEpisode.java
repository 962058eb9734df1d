/*
 * One radio episode summary as parsed by Gson, with JSON keys mapped onto fields by SerializedName
 * and both dates read through BCGson's date adapter into boxed Long fields, so a missing date
 * stays null. Besides plain getters, getImageIdWithFallback chooses between the screen image and
 * the v2 image.
 */
package com.mivevex.tellato.radio.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import com.mivevex.shared.util.BCGson;

import java.util.List;

public class RadioEpisode extends ErrorResponse
{
    @SerializedName("button_color")
    private String buttonColorHex;
    @SerializedName("date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long dateSeconds;
    private String desc;
    @SerializedName("image_caption")
    private String imageCaptionHtml;
    @SerializedName("screen_image_id")
    private long imageId;
    @SerializedName("published_date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long publishedDateSeconds;
    /**
     * Read from the plain "id" key.
     */
    @SerializedName("id")
    private long showId;
    private String subtitle;
    private String title;
    private List<RadioTrackInfo> tracks;
    @SerializedName("v2_image_id")
    private long v2ImageId;

    private RadioEpisode()
    {
    }

    public String getButtonColorHex()
    {
        return buttonColorHex;
    }

    public Long getDateSeconds()
    {
        return dateSeconds;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getImageCaptionHtml()
    {
        return imageCaptionHtml;
    }

    public long getImageId()
    {
        return imageId;
    }

    /**
     * Prefers the screen image ID when positive, else the v2 image ID; for example 0 and 55 give
     * 55, while 12 and 55 give 12.
     */
    public long getImageIdWithFallback()
    {
        return imageId > 0 ? imageId : v2ImageId;
    }

    public Long getPublishedDateSeconds()
    {
        return publishedDateSeconds;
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
}
