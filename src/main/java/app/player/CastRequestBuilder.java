/*
 * Turns a TrackInfo into the Google Cast objects needed to queue it on a receiver.
 * resolveStreamUrl picks the stream URL by track type. buildMetadata builds what the receiver
 * shows, and buildCustomData adds the IDs the receiver sends back. buildLoadRequest combines all
 * three into a MediaQueueItem. When no URL can be found it returns null, so callers must check the
 * result before queueing it.
 */
package app.player;

import android.net.Uri;
import android.text.format.DateUtils;

import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.util.BCLog;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.images.WebImage;

import java.util.Locale;

import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CastRequestBuilder {
  /**
   * Writes every numeric ID as a string. Radio items send the show ID as trackID and carry no
   * bandID or albumID. Every other type also sends bandID, and albumID only when it is non-null.
   */
  public static JSONObject buildCustomData(TrackInfo trackInfo, long queueID) {
    JSONObject customData = new JSONObject();
    try {
      switch (trackInfo.getTrackType()) {
        case RADIO:
          customData.put("queueID", String.valueOf(queueID));
          customData.put("queueItemID", String.valueOf(trackInfo.getQueueItemID()));
          customData.put("trackType", TrackInfo.TrackType.RADIO.getValue());
          customData.put("trackID", String.valueOf(trackInfo.getRadioMetadata().getShowID()));
          break;
        default:
          customData.put("queueID", String.valueOf(queueID));
          customData.put("queueItemID", String.valueOf(trackInfo.getQueueItemID()));
          customData.put("bandID", String.valueOf(trackInfo.getBandID()));
          customData.put("trackType", trackInfo.getTrackType().getValue());
          customData.put("trackID", String.valueOf(trackInfo.getTrackID()));
          if (trackInfo.getAlbumID() != null) {
            customData.put("albumID", String.valueOf(trackInfo.getAlbumID()));
          }
          break;
      }
    } catch (JSONException e) {
      // A JSONException is only logged, so the caller gets whatever keys were put before the
      // failure rather than null.
      BCLog.PLAYER_LOG.errorException(e, "CastPlayerItem - error building cast player item");
    }

    return customData;
  }

  /**
   * Same as buildLoadRequest with autoplay turned on.
   */
  public static MediaQueueItem buildMediaRequest(TrackInfo trackInfo, long queueID) {
    return buildLoadRequest(trackInfo, queueID, true);
  }

  /**
   * Returns null when resolveStreamUrl finds no URL. Otherwise the stream is described as buffered
   * MPEG audio with the track's metadata and duration. It is wrapped in a queue item that starts
   * at 0 s and is preloaded 5 s before the item ahead of it finishes.
   */
  public static MediaQueueItem buildLoadRequest(TrackInfo trackInfo, long queueID, boolean autoplay) {
    String url = resolveStreamUrl(trackInfo);
    if (url == null) {
      return null;
    }

    MediaInfo mediaInfo = new MediaInfo.Builder(url)
        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType("audio/mpeg")
        .setMetadata(buildMetadata(trackInfo))
        .setStreamDuration((long) trackInfo.getDuration())
        .build();

    JSONObject customData = buildCustomData(trackInfo, queueID);

    return new MediaQueueItem.Builder(mediaInfo)
        .setCustomData(customData)
        .setStartTime(0.0)
        .setPreloadTime(5.0)
        .setAutoplay(autoplay)
        .build();
  }

  /**
   * Radio episodes show the title, a locale-formatted date with year as the subtitle, and the
   * episode image. Other tracks show the title, the artist, an optional album title and optional
   * artwork.
   */
  public static MediaMetadata buildMetadata(TrackInfo trackInfo) {
    switch (trackInfo.getTrackType()) {
      case RADIO: {
        // generic media type
        MediaMetadata metadata = new MediaMetadata(0);
        RadioEpisodeDetails episodeData = trackInfo.getRadioMetadata().getShowData();
        // The episode date is stored in seconds and formatDateTime takes milliseconds, so it is
        // multiplied by 1000L; the L suffix keeps the product in long arithmetic.
        String datestamp = DateUtils.formatDateTime(TellaTo.getInstance(), episodeData.getDateSeconds() * 1000L,
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

        metadata.putString("com.google.android.gms.cast.metadata.TITLE", String.format(Locale.US, "%s", episodeData.getTitle()));
        metadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", String.format(Locale.US, "%s", datestamp));
        metadata.addImage(new WebImage(Uri.parse(Image.getURLForRadioImage(episodeData.getImageId()))));
        return metadata;
      }

      default: {
        // music track media type
        MediaMetadata metadata = new MediaMetadata(3);
        metadata.putString("com.google.android.gms.cast.metadata.TITLE", trackInfo.getTitle());

        // A non-empty custom artist takes the place of the track's own artist.
        if (!StringUtils.isEmpty(trackInfo.getCustomArtist())) {
          metadata.putString("com.google.android.gms.cast.metadata.ARTIST", trackInfo.getCustomArtist());
        } else {
          metadata.putString("com.google.android.gms.cast.metadata.ARTIST", trackInfo.getArtist());
        }

        if (!StringUtils.isEmpty(trackInfo.getAlbumTitle())) {
          metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", trackInfo.getAlbumTitle());
        }

        if (trackInfo.getArtID() != null) {
          metadata.addImage(new WebImage(Uri.parse(Artwork.getUrlForMediaDescription(trackInfo.getArtID()))));
        }

        return metadata;
      }
    }
  }

  /**
   * Radio uses the episode's audio stream, owned tracks and owned playlist items use their
   * high-quality audio URL, and every other type uses the track's own URL. A null result and an
   * empty result both come back as null.
   */
  public static String resolveStreamUrl(TrackInfo trackInfo) {
    String url;
    switch (trackInfo.getTrackType()) {
      case RADIO:
        url = trackInfo.getRadioMetadata().getShowData().getAudioStream().getUrl(false);
        break;
      case OWNED_TALREVIA:
        url = trackInfo.getOwnedMetadata().getURLs().getHqAudioURL();
        break;
      case OWNED_PLAYLIST:
        url = trackInfo.getPlaylistMetadata().getURLs().getHqAudioURL();
        break;
      default:
        url = trackInfo.getUrl();
        break;
    }

    if (StringUtils.isEmpty(url)) {
      return null;
    }

    return url;
  }
}
