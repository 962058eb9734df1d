/*
 * Holds one video's id, original size and aspect ratio, mobile and high quality URLs and poster
 * image id, filled either from a VideoInfo or by copying another instance. Equality looks only at
 * the video id, and the hash mixes the runtime class with that id, so two instances with different
 * URLs but the same id are equal. getURL picks one of the two URLs by a flag.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.tellato.message.data.VideoInfo;

import util.ObjectUtils;

@Deprecated
public class DeprecatedVideoInfo
{
  private DeprecatedVideoInfo(){}

  /**
   * Copies field by field into a new instance; the two String fields end up referring to the same
   * immutable strings, and a null argument throws NullPointerException on the first field read.
   */
  public static DeprecatedVideoInfo copy( DeprecatedVideoInfo toCopy)
  {
    DeprecatedVideoInfo newInfo = new DeprecatedVideoInfo();
    newInfo.highURL = toCopy.highURL;
    newInfo.videoID = toCopy.videoID;
    newInfo.mobileURL = toCopy.mobileURL;
    newInfo.originalAspect = toCopy.originalAspect;
    newInfo.originalHeight = toCopy.originalHeight;
    newInfo.originalWidth = toCopy.originalWidth;
    newInfo.posterImageID = toCopy.posterImageID;
    return newInfo;
  }

  /**
   * A null videoInfo leaves every field at its default (id 0, sizes 0, aspect 0.0, URLs null), so
   * all such instances are equal to each other because they share id 0.
   */
  public DeprecatedVideoInfo( VideoInfo videoInfo )
  {
    if( videoInfo != null )
    {
      this.videoID = videoInfo.getID();
      this.originalWidth = videoInfo.getOriginalWidth();
      this.originalHeight = videoInfo.getOriginalHeight();

      this.originalAspect = videoInfo.getOriginalAspect();
      this.mobileURL = videoInfo.getMobileQualityURL();
      this.highURL = videoInfo.getHighQualityURL();

      this.posterImageID = videoInfo.getPosterImageId();
    }
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof DeprecatedVideoInfo && ((DeprecatedVideoInfo) obj).getID() == getID();
  }

  private long videoID;
  public long getID()
  {
    return this.videoID;
  }

  private int originalWidth;
  public int getOriginalWidth()
  {
    return this.originalWidth;
  }
  private int originalHeight;
  public int getOriginalHeight()
  {
    return this.originalHeight;
  }

  private double originalAspect;
  public double getOriginalAspect()
  {
    return this.originalAspect;
  }

  private String mobileURL;
  public String getMobileQualityURL()
  {
    return this.mobileURL;
  }

  private String highURL;
  public String getHighQualityURL()
  {
    return this.highURL;
  }

  public String getURL(  boolean highQuality )
  {
    if( highQuality )
    {
      return this.getHighQualityURL();
    }
    return getMobileQualityURL();
  }

  private long posterImageID;
  public long getPosterImageId()
  {
    return this.posterImageID;
  }

  @Override
  public int hashCode()
  {
    return ObjectUtils.hashAll( getClass(), this.getID() );
  }
}
