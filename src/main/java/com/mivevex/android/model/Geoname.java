/*
 * Plain holder for a geoname's full name, short name and id, which can be copied from the discover
 * data Tag.Geoname.
 */
package com.mivevex.android.model;

/** Data about a particular geoname. */
public class Geoname {

    public String fullname;
    public String name;
    public long id;

    public Geoname() {}

    public Geoname(com.mivevex.tellato.discover.data.Tag.Geoname other) {
        this.fullname = other.getFullname();
        this.name = other.getName();
        this.id = other.getID();
    }

}
