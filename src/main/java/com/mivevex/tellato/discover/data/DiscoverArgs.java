/*
 * Holds the filters for one discover query and reduces equivalent filter sets to one canonical
 * form. Setters and the four-string constructor store empty strings as null, and normalized()
 * returns a copy with spelled-out defaults folded away. Both equals and cacheKey compare through
 * normalized(), so filters that differ only in how a default is written still match. Setters
 * return this so calls can be chained, as fromTag does.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.shared.data.Genre;

import java.io.Serializable;

public class DiscoverArgs implements Serializable {

    /**
     * These defaults match the first rows of GENRES_RANK1, LOCATIONS and FORMATS in
     * DiscoverCategories.
     */
    public static String DEFAULT_GENRE = "all";
    public static String DEFAULT_LOCATION = "0";
    public static String DEFAULT_FORMAT = "all";

    /**
     * Gson reads and writes these fields under the short keys p, g, t, gn and f; following has no
     * annotation and uses its field name.
     */
    @SerializedName("p")
    private int page;

    @SerializedName("g")
    private String genre;

    @SerializedName("t")
    private String tag;

    @SerializedName("gn")
    private String geoname;

    @SerializedName("f")
    private String format;

    private boolean following;

    public DiscoverArgs() {
        page = 0;
    }

    public DiscoverArgs(Genre genre) {
        this.genre = genre.getNormalizedName();
        page = 0;
    }
    
    public DiscoverArgs(String genre, String tag, String geoname, String format) {
        this.genre = nullIfEmpty(genre);
        this.tag = nullIfEmpty(tag);
        this.geoname = nullIfEmpty(geoname);
        this.format = nullIfEmpty(format);
        page = 0;
    }
    
    /**
     * Copies genre, tag, geoname, format and page; following is left at false.
     */
    public DiscoverArgs(DiscoverArgs args) {
        genre = args.genre;
        tag = args.tag;
        geoname = args.geoname;
        format = args.format;
        page = args.page;
    }

    /**
     * The tag must be non-null. If it equals the normalized name of any Genre value, it becomes
     * the genre with no tag; otherwise the result has that tag and a null genre.
     */
    public DiscoverArgs fromTag(String tag) {
        String genre = null;
        for (Genre g : Genre.values()) {
            if (tag.equals(g.normalizedName)) {
                genre = tag;
                tag = null;
                break;
            }
        }
        return new DiscoverArgs().setGenre(genre).setTag(tag);
    }

    // Returns a key built from the normalized args.
    public String cacheKey() {
        // Page and following are left out, so every page of one query shares a key. Example: genre
        // rock, geoname 0 and format all normalize to null geoname and format, giving
        // g:rock:t::gn::f:.
        DiscoverArgs args = this.normalized();
        String g = (args.genre != null) ? args.genre : "";
        String t = (args.tag != null) ? args.tag : "";
        String gn = (args.geoname != null) ? args.geoname : "";
        String f = (args.format != null) ? args.format : "";
        return "g:" + g + ":t:" + t + ":gn:" + gn + ":f:" + f;
    }

    public boolean equals(DiscoverArgs other) {
        if (other == null) {
            return false;
        }
        // Both sides are normalized before comparing, so geoname 0 equals a null geoname; page and
        // following are ignored.
        DiscoverArgs args = normalized();
        DiscoverArgs other_args = other.normalized();
        return ((args.genre == null && other_args.genre == null) || (args.genre != null && args.genre.equals(other_args.genre)))
               && ((args.tag == null && other_args.tag == null) || (args.tag != null && args.tag.equals(other_args.tag)))
               && ((args.geoname == null && other_args.geoname == null) || (args.geoname != null && args.geoname.equals(other_args.geoname)))
               && ((args.format == null && other_args.format == null) || (args.format != null && args.format.equals(other_args.format)));
    }
    
    public boolean formatIsDefault() {
        return format == null || format.equals(DEFAULT_FORMAT);
    }

    public boolean genreIsDefault() {
        return genre == null || genre.equals(DEFAULT_GENRE);
    }

    public boolean getFollowing() {
        return following;
    }

    public String getFormat() {
        return format;
    }

    public String getGenre() {
        return genre;
    }

    public String getGeoname() {
        return geoname;
    }

    public int getPage() {
        return page;
    }

    public String getTag() {
        return tag;
    }

    public boolean locationIsDefault() {
        return geoname == null || geoname.equals(DEFAULT_LOCATION);
    }

    // Returns a copy where:
    //     a missing genre and tag means the default genre
    //     a tag that names a known genre becomes the genre
    //     a tag equal to the genre is replaced by null
    //     default location and format are replaced by null
    public DiscoverArgs normalized() {
        // Example: tag jazz with no genre becomes genre jazz with no tag, because jazz is a
        // first-column key in GENRES_RANK1; a tag found in neither table keeps its value and the
        // genre stays null.
        DiscoverArgs args = new DiscoverArgs(this);
    
        if (args.genre == null && args.tag == null) {
            args.genre = DEFAULT_GENRE;
        } else if (args.tag != null && args.genre == null) {  // Tag has been set but not genre.
            // A match sets tag to null, so no later row in either table can match again.
            for (String[] genrePair : DiscoverCategories.GENRES_RANK1) {
                if (genrePair[0].equals(args.tag)) {
                    args.genre = genrePair[0];
                    args.tag = null;
                }
            }
            for (String[] genrePair : DiscoverCategories.GENRES_RANK2) {
                if (genrePair[0].equals(args.tag)) {
                    args.genre = genrePair[0];
                    args.tag = null;
                }
            }
        } else if (args.tag != null && args.tag.equals(args.genre)) {
            args.tag = null;
        }
    
        if (args.geoname != null && args.geoname.equals(DEFAULT_LOCATION)) {
            args.geoname = null;
        }
    
        if (args.format != null && args.format.equals(DEFAULT_FORMAT)) {
            args.format = null;
        }
    
        return args;
    }

    /**
     * Every string setter and the four-string constructor pass through here, so an empty string is
     * never stored in those fields.
     */
    public String nullIfEmpty(String str) {
        return (str == null || str.isEmpty()) ? null : str;
    }

    public DiscoverArgs setFormat(String format) {
        this.format = nullIfEmpty(format);
        return this;
    }

    public DiscoverArgs setGenre(String genre) {
        this.genre = nullIfEmpty(genre);
        return this;
    }

    public DiscoverArgs setGeoname(String geoname) {
        this.geoname = nullIfEmpty(geoname);
        return this;
    }

    public DiscoverArgs setPage(int page) {
        this.page = page;
        return this;
    }

    public DiscoverArgs setTag(String tag) {
        this.tag = nullIfEmpty(tag);
        return this;
    }

    /**
     * Counts a tag equal to the genre as default, the same case normalized() drops.
     */
    public boolean tagIsDefault() {
        return tag == null || tag.equals(genre);
    }

    @Override
    public String toString() {
        return "<DiscoverArgs genre:" + genre + "; tag:" + tag + "; geoname:" + geoname + "; format:" + format + "; page:" + page + ">";
    }

}
