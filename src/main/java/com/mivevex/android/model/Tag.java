/*
 * Holds a tag's name, normalized name and optional location link, built by copying a discover data
 * Tag, by Gson through the mapped fields, or from a JSONObject. The location id is read through
 * getGeonameId, which returns null for non-location tags and prefers an attached Geoname over the
 * bare id. toJSON writes the keys that the JSONObject constructor reads, and the static pair
 * converts whole arrays in order.
 */
package com.mivevex.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A serializable copy of a tag.
 */
@Deprecated
public class Tag implements Serializable {

    public String name;
    public String normName;
    @SerializedName("isloc") public boolean isLocation;
    @SerializedName("loc_id") public Long geoNameId;
    public Geoname geoname;

    public Tag() {}

    public Tag(com.mivevex.tellato.discover.data.Tag other) {
        this.name = other.getName();
        this.normName = other.getNormName();
        this.isLocation = other.isLoc();
        // When the source has a geoname, both its id and a Geoname copy are taken; otherwise both
        // stay null.
        this.geoNameId = (other.getGeoname() != null) ? other.getGeoname().getID() : null;
        this.geoname = (other.getGeoname() != null) ? new Geoname(other.getGeoname()) : null;
    }

    public Tag(JSONObject tag) {
        this.name = JsonUtils.optString(tag, "name");
        this.normName = JsonUtils.optString(tag, "norm_name");
        // Falls back to the name when norm_name is missing.
        if (this.normName == null) {
            this.normName = ""+this.name;
        }
        // isLocation and geoNameId are set only when geoname is present with a non-null id;
        // otherwise isLocation stays false and geoNameId stays null. This constructor never sets
        // the geoname field.
        if (!tag.isNull("geoname") && !tag.optJSONObject("geoname").isNull("id")) {
            this.isLocation = JsonUtils.optBoolean(tag, "isloc");
            this.geoNameId = tag.optJSONObject("geoname").optLong("id");
        }
    }

    public Long getGeonameId() {
        if (isLocation) {
            // A tag built from JSON has no Geoname object, so geoNameId is returned; a copied tag
            // returns its Geoname's id.
            return this.geoname != null ? this.geoname.id : this.geoNameId;
        } else {
            return null;
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("norm_name", normName);

        // optionally add geoname field
        if (getGeonameId() != null) {
            // isloc and the geoname object are written only for location tags that have an id, the
            // same condition the JSON constructor checks.
            JSONObject subObj = new JSONObject();
            obj.put("isloc", isLocation);
            subObj.put("id", getGeonameId().longValue());
            obj.put("geoname", subObj);
        }

        return obj;
    }

    public static Tag[] parseJSON(JSONArray jsonTagsArray) {
        ArrayList<Tag> tagList = new ArrayList<Tag>();
        // Keeps array order, one Tag per element; an empty array yields an empty Tag array.
        for (int i = 0; i < jsonTagsArray.length(); i++) {
            JSONObject jsonTag = jsonTagsArray.optJSONObject(i);
            Tag tag = new Tag(jsonTag);
            tagList.add(tag);
        }
        return tagList.toArray(new Tag[tagList.size()]);
    }

    public static JSONArray toJSON(Tag[] tags) throws JSONException {
        JSONArray arr = new JSONArray();

        // Order is preserved; a null tags array throws NullPointerException.
        for (Tag tag : tags) {
            arr.put(tag.toJSON());
        }

        return arr;
    }

}
