/*
 * Extends the basic band with its profile URL, location, shows, external sites, discography, merch
 * and the titles of its navigation tabs, all parsed from one band JSON object. Parsing hands each
 * nested array to the matching item parser. Each of those parsers returns an empty list for a
 * missing array, so the lists are never null after parseJSON. Titles come from the response when
 * present; otherwise the music and merch keys get default labels.
 */
package com.mivevex.android.model.band;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BandFull extends BandBasic
{
    /**
     * Keys into the nav-title map; a response's navbar_titles object uses the same keys.
     */
    public static final String NAVTITLE_KEY_MUSIC = "m";
    public static final String NAVTITLE_KEY_MERCH = "p";

    private final String mUrl;
    private final String mLocation;
    private final List<BandSite> mSites;
    private final List<DiscographyItem> mDiscography;
    private final List<MerchographyItem> mMerchography;
    private final List<BandShow> mShows;
    private final HashMap<String, String> mNavTitles;

    public BandFull(long id, String name, String bio, Long imageId, Long headerImageId, boolean followState, String url, String location, List<BandShow> shows, List<BandSite> sites,
                    List<DiscographyItem> discography, List<MerchographyItem> merchography, HashMap<String, String> navTitles)
    {
        // The follow state is boxed here, so a BandFull always has a concrete true or false state.
        super(id, name, bio, imageId, headerImageId, followState);
        mUrl = url;
        mLocation = location;
        mShows = shows;
        mSites = sites;
        mDiscography = discography;
        mMerchography = merchography;
        mNavTitles = navTitles;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public List<BandSite> getSites()
    {
        return mSites;
    }

    public List<BandShow> getShows()
    {
        return mShows;
    }

    public List<DiscographyItem> getDiscography()
    {
        return mDiscography;
    }

    public List<MerchographyItem> getMerchography()
    {
        return mMerchography;
    }

    public String getLocation()
    {
        return mLocation;
    }

    /**
     * Returns null for a key that has no entry, for example any key other than the two defaults
     * when navbar_titles was missing.
     */
    public String getNavTitle(String type)
    {
        return mNavTitles.get(type);
    }

    /**
     * Unlike BandBasic.parseJSON, this reads only "id" and keeps a blank bio as it is.
     */
    public static BandFull parseJSON(JSONObject json)
    {
        long id = json.optLong("id");
        String name = json.optString("name");
        // Image id lookup order: bio_image_id, then image_id, then null. For example,
        // {"image_id":42} gives 42, and neither key gives null.
        Long bioImageId = json.optLong("bio_image_id", -1);
        if (bioImageId == -1)
        {
            bioImageId = json.optLong("image_id", -1);
            if (bioImageId == -1)
            {
                bioImageId = null;
            }
        }
        String bio = json.isNull("bio") ? null : json.optString("bio");
        // optString yields an empty string, not null, when bandcamp_url is missing.
        String url = json.optString("bandcamp_url");
        String location = json.isNull("location") ? null : json.optString("location");

        List<BandSite> sites = BandSite.parseJSON(json.optJSONArray("sites"));
        // The band id is passed on so that discography entries without their own band_id take this
        // band's id.
        List<DiscographyItem> discography = DiscographyItem.parseJSON(json.optJSONArray("discography"), id);
        List<MerchographyItem> merchography = MerchographyItem.parseJSON(json.optJSONArray("merch"));
        // A response without is_following is treated as not followed.
        boolean followState = json.optBoolean("is_following", false);
        // A missing header_image_id gives -1 from optLong, and that is stored as null.
        Long headerImageId = json.optLong("header_image_id", -1);
        if (headerImageId == -1) headerImageId = null;

        HashMap<String, String> navTitles = new HashMap<String, String>();
        JSONObject navTitlesObj = json.optJSONObject("navbar_titles");
        if (navTitlesObj != null)
        {
            // Copies every key of navbar_titles as given; the defaults are not merged in, so a
            // music or merch key absent from the object has no title.
            Iterator<String> keys = navTitlesObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String navTitle = navTitlesObj.optString(key);
                navTitles.put(key, navTitle);
            }
        }
        else
        {
            // default titles when the response carries none
            navTitles.put(NAVTITLE_KEY_MUSIC, "music");
            navTitles.put(NAVTITLE_KEY_MERCH, "merch");
        }

        return new BandFull(id, name, bio, bioImageId, headerImageId, followState, url, location, BandShow.parseJSON(json.optJSONArray("shows")), sites, discography, merchography, navTitles);
    }
}
