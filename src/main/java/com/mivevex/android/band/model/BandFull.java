/*
 * Extends the basic band profile with what a band page shows: site links, purchasable discography,
 * merch, shows, label roster, location, URL and navigation titles. parseJSON reads one JSON object
 * and hands each array to its item parser. It turns the image and header ids into null through -1
 * checks, then passes everything to the constructor, which forwards the basic fields to BandBasic.
 * The getters return the stored lists as they are.
 */
package com.mivevex.android.band.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.mivevex.android.model.band.BandSite;

import org.json.JSONObject;

public class BandFull extends BandBasic {

    private final String mUrl;
    private final List<BandSite> mSites;
    private final List<DiscographyItem> mDiscography;
    private final List<MerchographyItem> mMerchography;
    private final String mLocation;
    private final List<BandShow> mShows;
    private final List<LabelArtist> mArtists;
    /**
     * Navigation tab titles keyed by the one-letter constants below; getNavTitle returns null for
     * any key the map lacks.
     */
    private final Map<String, String> mNavTitles;
    public static final String NAVTITLE_KEY_MUSIC = "m";
    public static final String NAVTITLE_KEY_MERCH = "p";
    public static final String NAVTITLE_KEY_ARTISTS = "a";

    public BandFull(long id, String name, String bio, Long imageId, Long headerImageId, boolean isFollowed, String url, String location,
                    List<BandShow> shows, List<BandSite> sites, List<DiscographyItem> discography,
                    List<MerchographyItem> merchography, List<LabelArtist> artists, Map<String, String> navTitles) {
        super(id, name, bio, imageId, headerImageId, isFollowed);
        mUrl = url;
        mLocation = location;
        mShows = shows;
        mSites = sites;
        mDiscography = discography;
        mMerchography = merchography;
        mArtists = artists;
        mNavTitles = navTitles;
    }

    public static BandFull parseJSON(JSONObject o) {
        BandFull bandFull;
        long id = o.optLong("id");
        String name = o.optString("name");
        // bio_image_id is preferred, then image_id, and -1 means absent for each: with
        // bio_image_id missing and image_id 42 the result is 42, and with both missing it is null.
        Long bioImageId = o.optLong("bio_image_id", -1);
        bioImageId = bioImageId == -1 ? null : bioImageId;
        if (bioImageId == null) {
            bioImageId = o.optLong("image_id", -1);
            bioImageId = bioImageId == -1 ? null : bioImageId;
        }
        // Unlike BandBasic.parseJSON, a whitespace-only bio is kept as it is.
        String bio = o.isNull("bio") ? null : o.optString("bio");
        String url = o.optString("bandcamp_url");
        String location = o.isNull("location") ? null : o.optString("location");
        List<BandSite> sites = BandSite.parseJSON(o.optJSONArray("sites"));
        // The band's own id is the fallback for entries without band_id, and only purchasable
        // entries come back.
        List<DiscographyItem> discography = DiscographyItem.parseJSON(o.optJSONArray("discography"), id);
        List<MerchographyItem> merchography = MerchographyItem.parseJSON(o.optJSONArray("merch"));
        List<LabelArtist> artists = LabelArtist.parseJSON(o.optJSONArray("artists"));
        // A missing is_following means not followed.
        boolean isFollowed = o.optBoolean("is_following", false);
        Long headerLong = o.optLong("header_image_id", -1);
        headerLong = headerLong == -1 ? null : headerLong;

        Map<String, String> navTitles = new HashMap<>();
        JSONObject navJSON = o.optJSONObject("navbar_titles");
        // Every key of navbar_titles is copied as given. Without that object the three default
        // English titles are used. A supplied object that omits a key leaves that tab with no
        // title.
        if (navJSON != null) {
            Iterator<String> navKeys = navJSON.keys();
            while (navKeys.hasNext()) {
                String key = navKeys.next();
                navTitles.put(key, navJSON.optString(key));
            }
        } else {
            navTitles.put(NAVTITLE_KEY_MUSIC, "music");
            navTitles.put(NAVTITLE_KEY_MERCH, "merch");
            navTitles.put(NAVTITLE_KEY_ARTISTS, "artists");
        }

        bandFull = new BandFull(
                id,
                name,
                bio,
                bioImageId,
                headerLong,
                isFollowed,
                url,
                location,
                BandShow.parseJSON(o.optJSONArray("shows")),
                sites,
                discography,
                merchography,
                artists,
                navTitles
        );
        return bandFull;
    }

    public List<LabelArtist> getArtists() {
        return mArtists;
    }

    public List<DiscographyItem> getDiscography() {
        return mDiscography;
    }

    public String getLocation() {
        return mLocation;
    }

    public List<MerchographyItem> getMerchography() {
        return mMerchography;
    }

    public String getNavTitle(String key) {
        return mNavTitles.get(key);
    }

    public List<BandShow> getShows() {
        return mShows;
    }

    public List<BandSite> getSites() {
        return mSites;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * A band counts as a label when its artist roster is not empty.
     */
    public boolean isLabel() {
        return !mArtists.isEmpty();
    }
}
