/*
 * Read-only band details for a collection item: name, bio, page URL, optional image and genre IDs,
 * and its list of sites. Values arrive either through the public constructor or through the
 * private no-argument constructor, which leaves every field at its default. Getters return the
 * stored references as they are, including the sites list.
 */
package com.mivevex.tellato.collection.data;

import java.util.List;

public class CollectionBandInfo {

    private String bio;
    private long bandID;
    private String pageURL;
    private String name;
    /**
     * Boxed so a missing image or genre can be null, unlike bandID.
     */
    private Long imageID;
    private Long genreID;
    private List<CollectionBandSite> sites;

    private CollectionBandInfo() {}

    public String getBio() {
        return bio;
    }
    public Long getGenreID() {
        return genreID;
    }
    public long getID() {
        return bandID;
    }
    public Long getImageID() {
        return imageID;
    }
    public String getName() {
        return name;
    }
    public String getPageURL() {
        return pageURL;
    }
    public List<CollectionBandSite> getSites() {
        return sites;
    }

    public CollectionBandInfo(final long id, final String name, final Long bandImageId,
                              final Long genreId, final String url, final String bio,
                              final List<CollectionBandSite> sites) {
        this.bandID = id;
        this.name = name;
        this.imageID = bandImageId;
        this.genreID = genreId;
        this.pageURL = url;
        this.bio = bio;
        this.sites = sites;
    }
}
