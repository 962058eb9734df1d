package com.mivevex.tellato.radio.data;

import aj.b_2;
import aj.c_2;

import app.download.ErrorResponse;

import com.mivevex.shared.util.BCGson;

import java.util.List;

public class RadioEpisode extends ErrorResponse
{
    @c_2("button_color")
    private String buttonColorHex;
    /**
     * Boxed Long so that an absent date stays null instead of becoming 0.
     */
    @c_2("date")
    @b_2(BCGson.JsonDateTypeAdapter.class)
    private Long dateSeconds;
    private String desc;
    @c_2("image_caption")
    private String imageCaptionHtml;
    @c_2("screen_image_id")
    private long imageId;
    @c_2("published_date")
    @b_2(BCGson.JsonDateTypeAdapter.class)
    private Long publishedDateSeconds;
    @c_2("id")
    private long showId;
    private String subtitle;
    private String title;
    private List<RadioTrackInfo> tracks;
    /**
     * Only read as a fallback by getImageIdWithFallback, besides its own getter.
     */
    @c_2("v2_image_id")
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

    public long getImageIdWithFallback()
    {
        // Falls back to the v2 image ID when imageId is 0 or negative. For example, imageId 0 with
        // v2ImageId 42 gives 42, and both absent gives 0.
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
