package com.mivevex.artistapp.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.util.BCLog;
import util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Account profile settings. Only setSites filters its input; the other setters store their values
 * as given.
 */
public class Settings
{
    // string fields may be null; any user of this class that might provide a nullable string is
    // responsible for considering and handling a null result
    private String mBio;
    private long mGenreID;
    private String mLocationText;
    private String mTagList = "";
    /**
     * Starts empty, but getSites still checks for null before reading it.
     */
    private String[] mSites = new String[0];

    // the maximum photo size for upload
    public static final int MAX_PHOTO_SIZE = 5 * 1024 * 1024; // bytes

    /** Get genre ID. */
    public long getGenreID()
    {
        return mGenreID;
    }

    /** Get bio. */
    @Nullable public String getBio()
    {
        return mBio;
    }

    /** Get tag list. */
    @NonNull public String getTagList()
    {
        return mTagList;
    }

    /** Get location string. */
    @Nullable public String getLocation()
    {
        return mLocationText;
    }

    /**
     * Get site strings.
     *
     * Note: At present we don't care to distinguish between an empty site string or a null site
     * string and simply discard both of them.
     *
     * @return Array of the non-empty site strings.
     */
    @NonNull public String[] getSites()
    {
        // Entries beyond MAX_SITES are only logged: every non-empty entry is still returned. For
        // example, six valid sites with a limit of five return all six.
        ArrayList<String> list = new ArrayList<>(SettingsModule.MAX_SITES);

        if (mSites != null)
        {
            // check max sites for debug purposes

            if (mSites.length > SettingsModule.MAX_SITES)
            {
                BCLog.API_LOG.warn("unexpectedly received too many site strings " +
                    "from API, ignoring extras, received:", (Object[]) mSites);
            }

            // copy strings for return ignoring invalid strings (see doc comment about current
            // treatment of empty sites versus null sites)

            for (String site : mSites)
            {
                if (site != null && !site.isEmpty())
                {
                    list.add(site);
                }
                else
                {
                    BCLog.API_LOG.warn("unexpectedly received null or empty site string " +
                        "from API, for account settings, ignoring");
                }
            }
        }

        // Returns a fresh array on each call, so callers cannot change mSites through it.
        return list.toArray(new String[list.size()]);
    }

    /** Set genre ID. */
    public void setGenreID(long genreID)
    {
        mGenreID = genreID;
    }

    /** Set bio. */
    public void setBio(@Nullable String bio)
    {
        mBio = bio;
    }

    /** Set tag list. */
    public void setTagList(String tagList)
    {
        mTagList = tagList;
    }

    /** Set location string. */
    public void setLocation(String locationText)
    {
        mLocationText = locationText;
    }

    /** Set site strings. */
    public void setSites(String[] sites)
    {
        ArrayList<String> list = new ArrayList<>(SettingsModule.MAX_SITES);

        // check max sites for debug purposes

        if (sites.length > SettingsModule.MAX_SITES)
        {
            BCLog.API_LOG.warn("unexpectedly received" +
                " too many site strings from app, ignoring extras, received:",
                (Object[]) sites);
        }

        // copy strings ignoring invalid strings (see doc comment about current treatment
        // of empty sites versus null sites)

        for (String site : sites)
        {
            if (site != null && !site.isEmpty())
            {
                list.add(site);
            }
            else
            {
                BCLog.API_LOG.warn("unexpectedly received null or empty site" +
                    " string from app, for account settings, ignoring");
            }
        }

        // Stores a filtered copy, so later changes to the caller's array do not reach this object.
        mSites = list.toArray(new String[list.size()]);
    }

    @Override public boolean equals(@Nullable Object obj)
    {
        boolean result = false;

        if (obj instanceof Settings)
        {
            Settings rhs = (Settings) obj;

            // Arrays.equals accepts null arrays and is order-sensitive. After setSites, {"a", ""}
            // and {"a"} compare equal because empty entries were removed.
            result = ObjectUtils.equalsSafe(mBio, rhs.mBio) &&
                (mGenreID == rhs.mGenreID) &&
                ObjectUtils.equalsSafe(mTagList, rhs.mTagList) &&
                ObjectUtils.equalsSafe(mLocationText, rhs.mLocationText) &&
                Arrays.equals(mSites, rhs.mSites);
        }

        return result;
    }

    @Override public int hashCode()
    {
        int result = (mBio != null) ? mBio.hashCode() : 0;
        result = 31 * result + (int) (mGenreID ^ (mGenreID >>> 32));
        result = 31 * result + ((mTagList != null) ? mTagList.hashCode() : 0);
        result = 31 * result + ((mLocationText != null) ? mLocationText.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mSites);
        return result;
    }
}
