/*
 * Turns an episode's details into one playable show: a single audio stream cut into numbered
 * tracks by their start times in seconds. Player queries pass a position in milliseconds, and
 * trackAtTimecode maps it to a track. The track number, next and previous start, title, artist and
 * album all come from that lookup. trackAtTimecode remembers its last match inside the list and
 * falls back to it, and copyTrack carries that memory over. The show also fills its own one-item
 * queue, picks button colors and converts itself to a radio episode's TrackInfo for the player.
 */
package com.mivevex.android.bcweekly.model;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.mivevex.android.R;
import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.MasterTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.TrackWithExtras;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.bcweekly.data.BCWeeklyEpisodeDetails;
import com.mivevex.tellato.bcweekly.data.BCWeeklyTrackInfo;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public class BCWeeklyShow implements FindableTrack, MasterTrack, TrackMetadata, TrackWithExtras, PlayerView.QueuePreparer, PlayerView.TrackFilter {

    public long trackID;
    public long showImageID;
    public long imageID;
    /**
     * Seconds, as given by the details; 0 when they carry no date.
     */
    public long date;
    /**
     * Whole show length in seconds; getDuration reports it in milliseconds, and the last track's
     * duration is measured against it.
     */
    public float duration;
    public long id;
    /**
     * Both start at -1; neither constructor sets them, and copyTrack copies whatever other code
     * stored.
     */
    public long nextShowID = -1;
    public long prevShowID = -1;

    public String audioUrl;
    public String subtitle;
    public String desc;
    public String title;
    public String caption;
    public int color;
    public List<BCWeeklyTrack> tracks;

    public BCWeeklyShow() {
        // Leaves every other field at its default, tracks included; copyTrack fills them in
        // afterwards.
        mLastTrackFromTimecode = null;
    }

    public BCWeeklyShow(BCWeeklyEpisodeDetails episodeDetails) {
        mLastTrackFromTimecode = null;

        List<BCWeeklyTrackInfo> trackInfo = episodeDetails.getTracks();
        id = episodeDetails.getShowId();
        date = episodeDetails.getDateSeconds() == null ? 0 : episodeDetails.getDateSeconds(); 
        imageID = episodeDetails.getScreenImageId();
        showImageID = episodeDetails.getImageId();
        trackID = episodeDetails.getAudioTrackId();
        duration = episodeDetails.getAudioDurationSeconds();

        String buttonColor = "#";
        int buttonColorInt = Color.BLACK;
        // If the value cannot be parsed, the IllegalArgumentException is logged and the color
        // stays Color.BLACK.
        try {
            buttonColorInt = Color.parseColor(episodeDetails.getButtonColorHex(buttonColor));
        } catch (IllegalArgumentException e) {
            BCLog.PLAYER_LOG.errorException(e, "Failed to parse BCWeekly color value: " + episodeDetails.getButtonColorHex(buttonColor));
        }
        color = buttonColorInt;
        caption = episodeDetails.getImageCaptionHtml();
        desc = episodeDetails.getDescription();
        title = episodeDetails.getTitle();
        subtitle = episodeDetails.getSubtitle();
        // With no audio stream the URL is null, and getURL returns that null.
        audioUrl = episodeDetails.getAudioStream() == null ? null : episodeDetails.getAudioStream().getUrl(false);

        // A null track list gives an empty tracks list, and trackAtTimecode then returns null.
        int trackCount = trackInfo == null ? 0 : trackInfo.size();
        tracks = new ArrayList<>(trackCount);
        BCWeeklyTrack lastTrack = null;
        for (int i = 0; i < trackCount; i++) {
            BCWeeklyTrack track = new BCWeeklyTrack(id, i + 1 /* 1-indexed */, trackInfo.get(i));
            if (lastTrack != null) {
                // Each track lasts until the next one starts: timecodes 0, 95 and 210 give the
                // first two tracks 95 and 115 seconds.
                lastTrack.duration = track.timecode - lastTrack.timecode;
            }
            tracks.add(track);
            lastTrack = track;
        }
        if (lastTrack != null) {
            // The last track runs to the end of the show, so with a 300-second show and a last
            // start of 210 it lasts 90 seconds.
            lastTrack.duration = duration - lastTrack.timecode;
        }
    }

    /**
     * Linear search returning the first track with this ID, or null when none matches.
     */
    public BCWeeklyTrack track(long trackID){
        for (BCWeeklyTrack t: tracks) {
            if (t.trackID == trackID) {
                return t;
            }
        }

        return null;
    }


    /**
     * The last track matched inside the loop of trackAtTimecode, kept as the answer when a
     * position cannot be matched directly.
     */
    private BCWeeklyTrack mLastTrackFromTimecode;

    /**
     * Tracks are taken to be in order of start time; timecode is in milliseconds while track
     * timecodes are seconds. With starts at 0, 95 and 210 s, a position of 100,000 returns the
     * second track and remembers it. A position of 209,500 falls in the second before 210, so no
     * direct match is made and the remembered track is returned.
     */
    public BCWeeklyTrack trackAtTimecode(long timecode) {
        if (tracks.isEmpty()) {
            return null;
        }
        BCWeeklyTrack track, lastTrack = tracks.get(0);
        for (int i = 1, n = tracks.size(); i < n; i++) {
            track = tracks.get(i);
            // match when this track has started and the next one starts more than a second later
            if (lastTrack.timecode*1000 <= timecode && track.timecode*1000> timecode + 1000) {
                mLastTrackFromTimecode = lastTrack;
                return lastTrack;
            }
            lastTrack = track;
        }
        // The final track matches from its start onward, with no one-second rule, and is not
        // remembered.
        if (lastTrack.timecode*1000 <= timecode) {
            return lastTrack;
        }
        // This is reached for a position before the first start, or in a boundary's last second
        // with nothing remembered; either way the first track is returned.
        if (mLastTrackFromTimecode == null) {
            return tracks.get(0);
        }

        return mLastTrackFromTimecode;
    }

    @Override
    public long getNextTrackTimecode(long timecode) {
        // The index is -1 only when there are no tracks, giving -1 below. -1 is returned
        // when the current track is the last.
        int nextIndex = tracks.indexOf(trackAtTimecode(timecode)) + 1;

        // Example: in the second of three tracks the index is 1, so nextIndex is 2 and the third
        // track's start in ms is returned.
        return tracks.size() > nextIndex ? tracks.get(nextIndex).timecode*1000 : -1;
    }

    @Override
    public long getPreviousTrackTimecode(long timecode) {
        // With no tracks, indexOf(null) gives -1, so previousIndex is -2 and -1 is returned; the
        // first track also gives -1.
        int previousIndex = tracks.indexOf(trackAtTimecode(timecode)) -1;

        return previousIndex >= 0 ? tracks.get(previousIndex).timecode*1000 : -1;
    }

    @Override
    public int getTrackNumber(long timecode) {
        // Gives 0 when the show has no tracks.
        return  tracks.indexOf(trackAtTimecode(timecode)) + 1 /* 1-indexed */;
    }

    @Override
    public long getId(long timecode) {
        BCWeeklyTrack track = trackAtTimecode(timecode);
        return track == null ? -1 : track.trackID;
    }

    @Override
    public String getTrackArtistName(long timecode) {
        BCWeeklyTrack track = trackAtTimecode(timecode);
        return track == null ? null : track.artist;
    }

    @Override
    public long getAlbumId(long timecode) {
        BCWeeklyTrack track = trackAtTimecode(timecode);
        long albumID = track == null ? -1 : track.albumID;
        // Album IDs of 0 or below, including the -1 BCWeeklyTrack stores for a missing album, are
        // all reported as -1.
        return albumID <= 0 ? -1 : albumID;
    }

    @Override
    public String getAlbumName(long timecode) {
        BCWeeklyTrack track = trackAtTimecode(timecode);
        String albumTitle = track == null ? null : track.albumTitle;
        // An empty album title is reported as null, the same as a missing one.
        return TextUtils.isEmpty(albumTitle) ? null : albumTitle;
    }

    @Override
    public String getArtist(long timecode) {
        return getTrackArtistName(timecode);
    }

    @Override
    public String getTitle(long timecode) {
        BCWeeklyTrack track = trackAtTimecode(timecode);
        return track == null ? null : track.title;
    }

    public long getResumableId() {
        return id;
    }

    @Override
    public String getURL(boolean localIfAvailable) {
        return audioUrl;
    }

    @Override
    public int getDuration() {
        // The cast truncates, so 1800.5 seconds gives 1,800,500 ms.
        return (int)(duration * 1000);
    }

    @Override
    public boolean equals(Track track) {
        // Two shows are equal when their show IDs match, whatever their other fields hold.
        return track instanceof BCWeeklyShow && ((BCWeeklyShow) track).id == id;
    }

    @Override
    public Track copyTrack() {
        BCWeeklyShow show = new BCWeeklyShow();
        show.audioUrl = audioUrl;
        show.caption = caption;
        show.color = color;
        show.date = date;
        show.desc = desc;
        show.duration = duration;
        show.id = id;
        show.imageID = imageID;
        // Carrying the memory over makes the copy answer timecode lookups in the last second
        // before a boundary the same way as the source.
        show.mLastTrackFromTimecode = mLastTrackFromTimecode;
        show.nextShowID = nextShowID;
        show.prevShowID = prevShowID;
        show.showImageID = showImageID;
        show.subtitle = subtitle;
        show.title = title;
        show.trackID = trackID;
        // The list is new, but the track objects in it are shared with the source, so a change to
        // a track's duration shows in both.
        show.tracks = new ArrayList<>(tracks);
        return show;
    }

    @Override
    public boolean shouldTrackThisTrack(Track track) {
        return equals(track);
    }

    @Override
    public List<Track> getTrackList() {
        // The player's track list is this one show; its tracks are reached through the timecode
        // methods.
        List<Track> l = new ArrayList<>(1);
        l.add(this);
        return l;
    }

    @Override
    public boolean isVariableRateAllowed() {
        return false;
    }

    @Override
    public boolean needsSeekButtons() {
        return true;
    }

    @Override
    public void prepareQueue(Queue queue) {
        // Any queued tracks are dropped first, so the queue holds only this show.
        queue.clear();
        queue.appendTrack(this);
    }

    public int getPlayPauseColor() {
        // Picks whichever of black or white contrasts more with the button color; a tie gives
        // white.
        if (ColorUtils.calculateContrast(color, Color.WHITE) < ColorUtils.calculateContrast(color, Color.BLACK)) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    public int getPlayPauseBgColor() {
        return color;
    }

    public String getShareUrl() {
        // The show ID and a play flag go into the query string of the service URL.
        return API.getInstance().getUrl("?show=" + id + "&play=1").toString();
    }

    @Override
    public Bundle getTrackLocatorIntentExtras() {
        Bundle bundle = new Bundle();
        // Locates the show through the radio section by its show ID.
        bundle.putString(IntentExtras.SECTION, "radio");
        bundle.putLong("show_id", id);
        return bundle;
    }

    @Override
    public TrackInfo toTrackInfo() {
        // The program's player plays a show as its radio episode: the whole stream, with a chapter
        // for each of its tracks; the chapter at the player's position is the current track.
        JsonObject episode = new JsonObject();
        // Gson maps these keys onto RadioEpisodeDetails fields by name and ignores any key it
        // cannot map, so a misspelled key leaves that field at its default.
        episode.addProperty("showId", id);
        episode.addProperty("audioTrackId", trackID);
        episode.addProperty("audio_duration", duration);
        episode.addProperty("title", title);
        episode.addProperty("subtitle", subtitle);
        JsonObject stream = new JsonObject();
        stream.addProperty("mp3-128", audioUrl);
        episode.add("audioStream", stream);
        JsonArray chapters = new JsonArray();
        for (BCWeeklyTrack track : tracks) {
            JsonObject chapter = new JsonObject();
            chapter.addProperty("trackID", track.trackID);
            chapter.addProperty("bandID", track.bandID);
            chapter.addProperty("albumID", track.albumID);
            chapter.addProperty("albumTitle", track.albumTitle);
            chapter.addProperty("title", track.title);
            chapter.addProperty("artist", track.artist);
            chapter.addProperty("trackArtID", track.artID);
            chapter.addProperty("trackNumber", track.trackNumber);
            // Still in seconds, as stored on the track.
            chapter.addProperty("timecode", track.timecode);
            chapter.addProperty("url", track.trackPageUrl);
            chapters.add(chapter);
        }
        episode.add("tracks", chapters);
        // The JSON tree is bound to RadioEpisodeDetails, which builds the TrackInfo.
        return new Gson().fromJson(episode, RadioEpisodeDetails.class).toTrackInfo();
    }

    @Override
    public int getPreferredStackId() {
        return R.id.switcher_radio;
    }

    public char getResumableType() {
        // Read together with getResumableId, which returns the show ID.
        return 'w';
    }
}
