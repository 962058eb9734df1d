package com.mivevex.tellato.band.data;

import com.mivevex.shared.image.ImageId;

import app.download.ErrorResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A band's details as the band_details endpoints return them. Gson fills the fields; the lists
 * read as empty when the response leaves them out.
 */
public class BandInfo extends ErrorResponse {
    private long bandID;
    private String name;
    private String bio;
    private ImageId bioImageID;
    private String location;
    private boolean isFollowing;
    private List<BandSite> sites;
    private List<DiscoItem> discography;
    private List<MerchItem> merch;
    private Map<String, String> navbarTitles;

    /**
     * Keys of the navbar titles map, one per band page tab.
     */
    public enum TabTitleKey {
        MUSIC("m"),
        MERCH("p");

        private final String key;

        TabTitleKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public BandInfo() {
    }

    public long getID() {
        return bandID;
    }

    public String getName() {
        return name;
    }

    public String getBio() {
        return bio;
    }

    public ImageId getBioImageID() {
        return bioImageID;
    }

    public String getLocation() {
        return location;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public List<BandSite> getSites() {
        if (sites == null) {
            return Collections.emptyList();
        }
        return sites;
    }

    public List<DiscoItem> getDiscography() {
        if (discography == null) {
            return Collections.emptyList();
        }
        return discography;
    }

    public List<MerchItem> getMerch() {
        if (merch == null) {
            return Collections.emptyList();
        }
        return merch;
    }

    /**
     * Returns null when the band has no title for that tab.
     */
    public String getNavbarTitle(TabTitleKey key) {
        if (navbarTitles == null) {
            return null;
        }
        return navbarTitles.get(key.getKey());
    }
}
