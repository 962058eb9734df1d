/*
 * Holds one discover query made of a genre, tag, geoname and format, either built from
 * DiscoverArgs or filled by Gson, which uses the private constructor and reads id and name from
 * "spec_id" and "spec_name". equals and hashCode use the same fields (id, name, genre ID, geoname
 * ID, tag ID and format), so the two stay consistent in hash-based collections. toArgs turns a
 * spec back into DiscoverArgs, while toKey and toString join fields with commas.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

public class DiscoverSpec {

    private DiscoverSpec() {
    }

    /**
     * Only the four query fields are copied here; id, name and every ID other than geoname stay at
     * their defaults of 0 or null.
     */
    public DiscoverSpec(DiscoverArgs args) {
        genreNormName = args.getGenre();
        tagName = args.getTag();
        // A missing geoname becomes 0, and a present one must be a decimal number, for example
        // "2643743" gives 2643743, or parseLong throws NumberFormatException.
        geonameID = args.getGeoname() == null ? 0: Long.parseLong(args.getGeoname());
        format = args.getFormat();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiscoverSpec)) {
            return false;
        }
        DiscoverSpec spec = (DiscoverSpec) o;
        return spec.getID() == getID()
                && StringUtils.equalsNullable(spec.getName(), getName())
                && spec.getGenreID() == getGenreID()
                && spec.getGeonameID() == getGeonameID()
                && spec.getTagID() == getTagID()
                && StringUtils.equalsNullable(spec.getFormat(), getFormat())
                ;
    }

    public String getFormat() {
        return format;
    }

    public long getFormatTypeID() {
        return formatTypeID;
    }

    public int getGenreID() {
        return genreID;
    }

    public String getGenreNormName() {
        return genreNormName;
    }

    public long getGeonameID() {
        return geonameID;
    }

    public String getGeonameName() {
        return geonameName;
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTagID() {
        return tagID;
    }

    public String getTagName() {
        return tagName;
    }


    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(getClass(), getID(), getGenreID(), getGeonameID(), getTagID(), getFormat(), getName());
    }

    public DiscoverArgs toArgs() {
        // Geoname 0 is written back as "0", not null, so args built with no geoname come back
        // holding the string "0".
        return new DiscoverArgs(
            getGenreNormName(),
            getTagName(),
            String.valueOf(getGeonameID()),
            getFormat());
    }

    /**
     * A null genre, tag or format appears as the text "null" in the key.
     */
    public String toKey() {
        return getGenreNormName() + "," + getTagName() + "," + getGenreNormName() + "," +
            getGeonameID() + "," + getFormat();
    }

    @Override
    public String toString() {
        return getID() + "," + getGenreNormName() + "," + getTagName() + "," + getGenreNormName() + "," +
            getGeonameID() + "," + getGenreNormName() + "," + getFormat();
    }

    private long formatTypeID;
    private int genreID;
    private String genreNormName;
    private long geonameID;
    private String geonameName;
    @SerializedName("spec_id")
    private long id;
    @SerializedName("spec_name")
    private String name;
    private long tagID;
    private String tagName;
    private String format;

}
