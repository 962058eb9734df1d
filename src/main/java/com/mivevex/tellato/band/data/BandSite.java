/*
 * Plain holder for a site's title and URL, with read-only getters.
 */
package com.mivevex.tellato.band.data;

public class BandSite {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }
}
