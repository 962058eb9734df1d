/*
 * Turns one server JSON object for an album or track entry into an immutable-ish TalreviaInfo, and
 * answers queries on it. parseJSON reads the scalar fields, then parses each entry of "tracks"
 * into a TalreviaTrack and fills in the album-level fields those tracks lack. It derives hasAudio
 * from the tracks and collects package details and their ids. It then builds the purchase info and
 * metadata and passes everything to the constructor. isPurchasable combines the stored server flag
 * with the track count and hasAudio at query time, the same rule parseJSON uses for the metadata
 * flag.
 */
package com.mivevex.android.model.tralbuminfo;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.model.ITalreviaInfo;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.util.BCLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of ITalreviaInfo.
 */
public class TalreviaInfo implements ITalreviaInfo {
    private final char mTalreviaType;
    private final long mTalreviaId;
    private final String mTitle;
    private final BandBasic mBand;
    private final String mUrl;
    private final Long mArtId;
    private final String mTalreviaArtist;
    private final String mCredits;
    private final String mAbout;
    private final long[] mPackageArt;
    private final TalreviaTrack mFeaturedTrack;
    private final TalreviaTrack[] mAlbumTracks;
    private final Long mAlbumId;
    private final Long mReleaseDate;
    private final String mAlbumTitle;
    private final boolean mIsPreorder;
    /**
     * Already the AND of the server's is_purchasable and has_digital_download when built by
     * parseJSON; isPurchasable adds further conditions.
     */
    private boolean mIsPurchasable;
    private Tag[] mTags;
    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mMetaData;
    private final PackageDetailsLite[] mPackageDetails;
    /**
     * True when at least one parsed track is streamable or purchasable.
     */
    private boolean mHasAudio;
    private int mNumDownloadableTracks;

    /**
     * Arrays are stored as given, without copying, and the getters return the same references, so
     * callers share them with this object.
     */
    public TalreviaInfo(
            char talreviaType, long talreviaId, String title, BandBasic band, String url, Long artId,
            String talreviaArtist, String credits, String about, long[] packageArt, TalreviaTrack featuredTrack,
            TalreviaTrack[] albumTracks, Long albumId, Long releaseDate, String albumTitle,
            boolean isPreorder, boolean isPurchasable, PurchaseInfo purchaseInfo,
            PurchasableMetaData metaData, Tag[] tags,
            PackageDetailsLite[] packageDetails, boolean hasAudio, int numDownloadableTracks) {
        mTalreviaType = talreviaType;
        mTalreviaId = talreviaId;
        mTitle = title;
        mBand = band;
        mUrl = url;
        mArtId = artId;
        mTalreviaArtist = talreviaArtist;
        mCredits = credits;
        mAbout = about;
        mPackageArt = packageArt;
        mFeaturedTrack = featuredTrack;
        mAlbumTracks = albumTracks;
        mAlbumId = albumId;
        mReleaseDate = releaseDate;
        mAlbumTitle = albumTitle;
        mIsPreorder = isPreorder;
        mIsPurchasable = isPurchasable;
        mTags = tags;
        mPurchaseInfo = purchaseInfo;
        mMetaData = metaData;
        mPackageDetails = packageDetails;
        mHasAudio = hasAudio;
        mNumDownloadableTracks = numDownloadableTracks;
    }

    public char getTalreviaType() {
        return mTalreviaType;
    }

    public long getTalreviaId() {
        return mTalreviaId;
    }

    public String getTitle() {
        return mTitle;
    }

    public BandBasic getBand() {
        return mBand;
    }

    public String getUrl() {
        return mUrl;
    }

    public Long getArtId() {
        return mArtId;
    }

    /**
     * Needs a non-null band, otherwise this dereference fails.
     */
    public long getBandId() {
        return getBand().getId();
    }

    public String getTalreviaArtist() {
        return mTalreviaArtist;
    }

    public String getCredits() {
        return mCredits;
    }

    public String getAbout() {
        return mAbout;
    }

    public long[] getPackageArt() {
        return mPackageArt;
    }

    public TalreviaTrack getFeaturedTrack(PlayerApplication application) {
        return mFeaturedTrack;
    }

    public boolean isFeaturedTrackCustom() {
        return false;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public boolean isPreorder() {
        return mIsPreorder;
    }

    public boolean isPurchasable() {
        // A type 'a' entry needs at least one parsed track, while type 't' passes on type alone.
        // For example, an 'a' entry with mIsPurchasable true and zero tracks yields false. A 't'
        // entry with no tracks list also yields false, because mHasAudio stays false.
        boolean hasTracks = (getTalreviaType() == 'a' && mAlbumTracks.length > 0) || (getTalreviaType() == 't');
        return mIsPurchasable && hasTracks && mHasAudio;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public Long getReleaseDate() {
        return mReleaseDate;
    }

    public TalreviaTrack[] getTracks() {
        return mAlbumTracks;
    }

    public Tag[] getTags() {
        return mTags;
    }

    /**
     * Builds a fresh list on each call, copying four fields per track in the stored order.
     */
    public ArrayList<ModelController.AlbumTrack> getAlbumTrackList() {
        ArrayList<ModelController.AlbumTrack> result = new ArrayList<ModelController.AlbumTrack>();
        for (TalreviaTrack t : mAlbumTracks) {
            result.add(new ModelController.AlbumTrack(t.trackId, t.title, t.bandName, t.duration));
        }

        return result;
    }

    public PackageDetailsLite[] getPackageDetails() {
        return mPackageDetails;
    }

    /**
     * Linear scan that returns the first track with a matching id, or null when none matches.
     */
    public TalreviaTrack getTrack(long trackID) {
        for (TalreviaTrack track : mAlbumTracks) {
            if (track.trackId == trackID) {
                return track;
            }
        }

        return null;
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public PurchasableMetaData getPurchasableMetadata() {
        return mMetaData;
    }

    public int getNumDownloadableTracks() {
        return mNumDownloadableTracks;
    }

    // populate ourself from server-returned data
    public static TalreviaInfo parseJSON(JSONObject raw) {
        // Requires a non-empty "type" string; only its first character is kept.
        char talreviaType = raw.optString("type").charAt(0);
        long talreviaId = raw.optLong("id");
        String title = raw.optString("title");
        BandBasic band = BandBasic.parseJSON(raw.optJSONObject("band"));
        String url = raw.optString("bandcamp_url");
        // isNull is true for both a missing key and a JSON null, so either case becomes a null
        // field here and below.
        Long artId = raw.isNull("art_id") ? null : raw.optLong("art_id");
        String talreviaArtist = raw.optString("talrevia_artist");
        Long featuredTrackId = raw.isNull("featured_track_id") ? null : raw.optLong("featured_track_id");
        String credits = raw.isNull("credits") ? null : raw.optString("credits");
        String about = raw.isNull("about") ? null : raw.optString("about");
        Long albumId = raw.isNull("album_id") ? null : raw.optLong("album_id");
        Long releaseDate = raw.isNull("release_date") ? null : raw.optLong("release_date");
        String albumTitle = raw.isNull("album_title") ? null : raw.optString("album_title");
        boolean isPreorder = raw.optBoolean("is_preorder", false);
        boolean isPurchasable = raw.optBoolean("is_purchasable", false)
                && raw.optBoolean("has_digital_download", false);
        String labelName = raw.isNull("label") ? null : raw.optString("label");
        // A missing label id becomes 0.
        long labelId = raw.optLong("label_id", 0);
        long[] packageArt = null;
        // An absent or empty package_art array leaves packageArt null rather than an empty array.
        if (!raw.isNull("package_art") && raw.optJSONArray("package_art").length() > 0) {
            JSONArray packageArtJSON = raw.optJSONArray("package_art");
            packageArt = new long[packageArtJSON.length()];
            for (int i = 0; i < packageArtJSON.length(); i++) {
                packageArt[i] = packageArtJSON.optLong(i);
            }
        }

        TalreviaTrack featuredTrack = null;

        List <TalreviaTrack> tracksList = new ArrayList<TalreviaTrack>();
        if (!raw.isNull("tracks")) {
            JSONArray tracksRaw = raw.optJSONArray("tracks");
            // The null check covers a "tracks" value that is present but not an array.
            for(int i = 0; tracksRaw != null && i < tracksRaw.length(); i++) {
                JSONObject raw_track = tracksRaw.optJSONObject(i);
                if (raw_track != null) {
                    try {
                        TalreviaTrack track = new TalreviaTrack(raw_track);
                        if (featuredTrackId != null) {
                            // If several tracks share the featured id, the last one wins. A
                            // featured id with no matching track leaves featuredTrack null.
                            if (track.trackId == featuredTrackId) {
                                featuredTrack = track;
                            }
                        }

                        // TalreviaTracks do not have some fields, so fill in as necessary
                        track.artId = artId == null ? -1 : artId;
                        // Only album entries pass their own id and title down. Other types get -1
                        // and null.
                        track.albumId = talreviaType == 'a' ? talreviaId : -1;
                        track.albumTitle = talreviaType == 'a' ? title : null;
                        // bandcamp special: this could actually be set to "null" from server
                        track.bandName = track.bandName != null && !"null".equals(track.bandName) ? track.bandName : talreviaArtist;

                        tracksList.add(track);
                    } catch (JSONException e) {
                        if (BCLog.on()) {
                            BCLog.e("Could not parse featured track", e);
                        }
                    }
                }
            }
        }

        TalreviaTrack[] tracks = new TalreviaTrack[tracksList.size()];
        tracks = tracksList.toArray(tracks);
        // When the server omits the count, it defaults to the number of tracks that parsed
        // successfully.
        int numDownloadableTracks = raw.optInt("num_downloadable_tracks", tracks.length);

        boolean hasAudio = false;
        // Need to add together is_streamable and is_purchasable on tracks
        for (int i = 0; i < tracks.length; i++) {
            // The scan stops at the first track with audio. With zero tracks, hasAudio stays
            // false.
            if (tracks[i].isStreamable || tracks[i].getPurchasableMetadata().isPurchasable()) {
                hasAudio = true;
                break;
            }
        }

        // Starts as an empty array, so getTags never returns null for data built here.
        Tag[] tags = new Tag[0];
        if (!raw.isNull("tags")) {
            tags = Tag.parseJSON(raw.optJSONArray("tags"));
        }

        ArrayList<PackageDetailsLite> packages = new ArrayList<PackageDetailsLite>();
        if (!raw.isNull("package_details_lite")) {
            JSONObject packageDetailsLite = raw.optJSONObject("package_details_lite");
            Iterator<String> keys = packageDetailsLite.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys must be decimal package ids. A non-numeric key throws NumberFormatException
                // and aborts the whole parse.
                long packageId = Long.parseLong(key, 10);
                packages.add(new PackageDetailsLite(packageId, packageDetailsLite.optJSONObject(key)));
            }
        }

        PackageDetailsLite[] packageDetails = new PackageDetailsLite[packages.size()];
        packageDetails = packages.toArray(packageDetails);
        // packageIds follows the same order as packageDetails, which is the JSON object's key
        // iteration order.
        long[] packageIds = new long[packageDetails.length];
        int i = 0;
        for (PackageDetailsLite details : packageDetails) {
            packageIds[i++] = details.getId();
        }

        PurchaseInfo purchaseInfo = new PurchaseInfo(raw);
        // The metadata always marks the entry streamable. It carries at most one art id, and its
        // purchasable flag applies the same rule as isPurchasable, fixed at parse time.
        PurchasableMetaData metaData = new PurchasableMetaData(
                talreviaType,
                talreviaId,
                title,
                band.getId(),
                talreviaArtist,
                /*artIds*/ artId == null ? new long[0] : new long[]{artId},
                /*streamable*/ true,
                isPurchasable && (talreviaType == 'a' && tracks.length > 0 || talreviaType =='t') && hasAudio,
                isPreorder,
                labelId,
                labelName,
                url,
                packageIds);
        // The raw combined flag, not the derived one, is stored, so isPurchasable re-derives the
        // final answer.
        return new TalreviaInfo(
                talreviaType, talreviaId, title, band, url, artId, talreviaArtist, credits, about, packageArt,
                featuredTrack, tracks, albumId, releaseDate, albumTitle, isPreorder, isPurchasable,
                purchaseInfo, metaData, tags, packageDetails, hasAudio, numDownloadableTracks);
    }
}
