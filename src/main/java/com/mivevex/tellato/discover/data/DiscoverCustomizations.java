/*
 * Holds customized discover genres and locations, read by Gson from either the customized_ or the
 * plain JSON keys, or built from arrays or lists. A Genre is identified by its normalized name and
 * a Location by its geoname id, through matching equals and hashCode, so hash-based collections
 * treat entries with the same key as one. Both nested types lowercase their text on construction
 * and default their type to c. The outer getters hand out read-only views or array copies.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.ObjectUtils;

public class DiscoverCustomizations {

    /**
     * Gson writes customized_genres and accepts either customized_genres or genres when reading;
     * locations below work the same way.
     */
    @SerializedName(value="customized_genres", alternate={"genres"})
    private List<Genre> genres;

    @SerializedName(value="customized_locations", alternate={"locations"})
    private List<Location> locations;

    private static String CUSTOM_TYPE = "c";

    // Inner class to represent a discover genre.
    public static class Genre {
        private long genreID;
        private String genreName;
        private String genreNormName;
        /**
         * Gson builds instances through the private no-arg constructor, so this initializer runs
         * first and a type value in the JSON then replaces it.
         */
        private String genreType = CUSTOM_TYPE;
        private int order = 0;
        private boolean deleted = false;

        /**
         * Only the display name is lowercased; normName is stored exactly as given.
         */
        public Genre(long id, String name, String normName) {
            this.genreID = id;
            this.genreName = name;
            this.genreNormName = normName;
            normalizeText();
        }

        /**
         * Equality and hashCode depend only on the normalized name, so two genres with different
         * ids but the same normName are equal.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof Genre) && ((Genre)other).getNormName().equals(this.getNormName());
        }

        public long getGenreID() {
            return genreID;
        }

        /**
         * Lowercases again on read, so a name set by Gson without going through normalizeText
         * still comes out lowercase; null stays null.
         */
        public String getName() {
            return (genreName == null) ? null : genreName.toLowerCase();
        }

        public String getNormName() {
            return genreNormName;
        }

        public int getOrder() {
            return order;
        }

        public String getType() {
            return genreType;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(Genre.class, this.getNormName());
        }

        public void normalizeText() {
            if (genreName != null) {
                genreName = genreName.toLowerCase();
            }
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        @Override
        public String toString() {
            return "<DiscoverCustomizations.Genre genreID:" + genreID + "; genreName:" + genreName + "; genreNormName:" + genreNormName + "; genreType:" + genreType + "; order:" + order + ">";
        }

        private Genre() {}
    }

    // Inner class to represent a discover location.
    public static class Location {
        private long geonameID;
        private String locationName;
        private String locationNormName;
        private String locationType = CUSTOM_TYPE;
        private int order = 0;
        private boolean deleted;

        /**
         * The name and the normalized name must be non-null, because the constructor and getName
         * call toLowerCase on them.
         */
        public Location(long id, String name, String normName) {
            this.geonameID = id;
            this.locationName = name;
            this.locationNormName = normName;
            normalizeText();
        }

        /**
         * Locations are equal when their geoname ids match, whatever their names; hashCode also
         * uses only the id.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof Location) && ((Location)other).getGeonameID() == this.getGeonameID();
        }

        public long getGeonameID() {
            return geonameID;
        }

        public String getName() {
            return locationName.toLowerCase();
        }

        /**
         * Unlike getName, this returns null when the normalized name is missing.
         */
        public String getNormName() {
            return (locationNormName == null) ? null : locationNormName.toLowerCase();
        }

        public int getOrder() {
            return order;
        }

        public String getType() {
            return locationType;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(Location.class, this.getGeonameID());
        }

        /**
         * Lowercases both name fields, unlike Genre.normalizeText, which leaves the normalized
         * name alone.
         */
        public void normalizeText() {
            locationName = locationName.toLowerCase();
            locationNormName = locationNormName.toLowerCase();
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        @Override
        public String toString() {
            return "<DiscoverCustomizations.Location geonameID:" + geonameID + "; locationName:" + locationName + "; locationNormName:" + locationNormName + "; locationType:" + locationType + "; order:" + order + ">";
        }

        private Location() {}
    }

    /**
     * Null arrays become empty lists. A non-null array is wrapped by Arrays.asList, so the list
     * has a fixed size and reflects later writes to the caller's array.
     */
    public DiscoverCustomizations(Genre[] genres, Location[] locations) {
        if (genres != null) {
            this.genres = Arrays.asList(genres);
        } else {
            this.genres = new ArrayList<Genre>();
        }

        if (locations != null) {
            this.locations = Arrays.asList(locations);
        } else {
            this.locations = new ArrayList<Location>();
        }
    }

    /**
     * Stores the caller's list itself rather than a copy and gives an empty location list;
     * fromLocations mirrors this with the genres empty.
     */
    public static DiscoverCustomizations fromGenres(List<Genre> genres) {
        com.mivevex.tellato.discover.data.DiscoverCustomizations obj = new com.mivevex.tellato.discover.data.DiscoverCustomizations();
        obj.genres = genres;
        obj.locations = new ArrayList<Location>(0);
        return obj;
    }

    public static DiscoverCustomizations fromLocations(List<Location> locations) {
        com.mivevex.tellato.discover.data.DiscoverCustomizations obj = new com.mivevex.tellato.discover.data.DiscoverCustomizations();
        obj.genres = new ArrayList<Genre>(0);
        obj.locations = locations;
        return obj;
    }

    /**
     * Returns a read-only view, so changes to the underlying list stay visible through it while
     * callers cannot modify it.
     */
    public List<Genre> getGenres() {
        return Collections.unmodifiableList(genres);
    }

    /**
     * Copies the entries into a new array sized to the list; the Genre objects themselves are
     * shared.
     */
    public com.mivevex.tellato.discover.data.DiscoverCustomizations.Genre[] getGenresArray() {
        return genres.toArray(new com.mivevex.tellato.discover.data.DiscoverCustomizations.Genre[genres.size()]);
    }

    public List<Location> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    public com.mivevex.tellato.discover.data.DiscoverCustomizations.Location[] getLocationsArray() {
        return locations.toArray(new com.mivevex.tellato.discover.data.DiscoverCustomizations.Location[locations.size()]);
    }

    private DiscoverCustomizations() {}

}
