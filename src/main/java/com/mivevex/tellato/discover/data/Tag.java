/*
 * Describes a tag sent by the server, built by Gson through the private constructor with isLoc
 * read from "isloc"; a location tag may carry a nested Geoname. Equality and hashing use the
 * lowercased name, normName, isLoc and locID and leave out geoname, so two tags differing only in
 * geoname are equal. Geoname compares by id alone.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

public class Tag {

    private Tag() {
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag tag = (Tag) o;
        return tag.getName().equals(getName()) &&
            tag.getNormName().equals(getNormName()) &&
            tag.isLoc() == isLoc() &&
            tag.getLocID() == getLocID();
    }

    public Geoname getGeoname() { return geoname; }

    public long getLocID() { return locID; }

    /**
     * Returned in lower case, so names differing only in case compare equal; a null name stays
     * null.
     */
    public String getName() {
        if (name == null) {
            return name;
        }
        return name.toLowerCase();
    }

    public String getNormName() { return normName; }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(getClass(), getName(), getNormName(), isLoc(), getLocID());
    }

    public boolean isLoc() { return isLoc; }

    /**
     * A location tag with a geoname shows the geoname's details, one without shows locID and
     * names, and other tags show only their names; all three use the raw name, not the lowercased
     * one.
     */
    @Override
    public String toString() {
        if (isLoc) {
            if (geoname != null) {
                return "<Tag geoID:" + locID + " geoName:" + geoname.name + " fullName:" + geoname.fullname + ">";
            }
            return "<Tag locID:" + locID + " normName:" + normName + " name:" + name + ">";
        }
        return "<Tag normName:" + normName + " name:" + name + ">";
    }

    @SerializedName("isloc")private boolean isLoc;
    private long locID;
    private Geoname geoname;
    private String normName;
    private String name;

    public static final class Geoname {

        private Geoname() {
        }

        @Override
        public boolean equals(Object o) {
            // Name and fullname are ignored, which matches hashCode hashing only the class and id.
            return (o instanceof Geoname) && ((Geoname)o).getID() == getID();
        }

        public String getFullname() {
            return fullname;
        }

        public long getID() { return id; }

        public String getName() {
            if (name == null) {
                return name;
            }
            return name.toLowerCase();
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(Geoname.class, getID());
        }

        private long id;
        private String name;
        private String fullname;
    }
}
