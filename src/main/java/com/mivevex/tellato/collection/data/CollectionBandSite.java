/*
 * Holds one linked site of a band: the owning band ID, a rank, a URL and a title. Nothing here
 * orders by rank; the value is only stored and returned.
 */
package com.mivevex.tellato.collection.data;

public class CollectionBandSite {
    private int rank;
    private long bandID;
    private String title;
    private String url;

    private CollectionBandSite() {}

    public long getBandId() {
        return bandID;
    }
    public int getRank() {
        return rank;
    }
    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }

    public CollectionBandSite(final long bandId, final int rank, final String url, final String title) {
        this.bandID = bandId;
        this.rank = rank;
        this.url = url;
        this.title = title;
    }
}
