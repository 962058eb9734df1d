/*
 * Holds one external link of a band as a title and URL. It can be built from a JSON object, a JSON
 * array, or the site list of the bootstrap fan data. Each list builder returns a new ArrayList and
 * never null.
 */
package com.mivevex.android.model.band;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mivevex.tellato.user.data.FanInfo;

public class BandSite
{
    public BandSite(String title, String url)
    {
        mTitle = title;
        mUrl = url;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public static BandSite parseJSON(JSONObject json)
    {
        // Missing keys give empty strings, not null.
        return new BandSite(json.optString("title"), json.optString("url"));
    }

    public static List<BandSite> parseJSON(JSONArray json)
    {
        // A null array gives an empty list, in the array's order.
        List<BandSite> sites = new ArrayList<BandSite>();
        if (json != null)
        {
            for (int i = 0, len = json.length(); i < len; i++)
            {
                sites.add(BandSite.parseJSON(json.optJSONObject(i)));
            }
        }
        return sites;
    }

    /**
     * Sites from the bootstrap band info. A null list yields an empty list. Order is kept.
     */
    public static List<BandSite> fromBootstrap(List<FanInfo.BandService.Site> bootSites)
    {
        List<BandSite> sites = new ArrayList<BandSite>();
        if (bootSites != null)
        {
            for (FanInfo.BandService.Site site : bootSites)
            {
                sites.add(new BandSite(site.getTitle(), site.getUrl()));
            }
        }
        return sites;
    }

    private final String mTitle;
    private final String mUrl;
}
