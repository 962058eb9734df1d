/*
 * Represents a location in discover customizations, keyed by a geoname id and built from an id and
 * names, from a JSON object or from a DiscoverCustomizations.Location. The static fromJSON and
 * fromDiscoverCustomizations map each entry of an array or list to one item, in order.
 * Serialization comes from the base class using the location_* keys here. Filters select a
 * location by its id rather than by its name.
 */
package com.mivevex.android.discover.model;

import com.mivevex.tellato.discover.data.DiscoverCustomizations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom location
 *
 */
public class DiscoverCustomLocation extends DiscoverCustomItem {

	private final String mName;
	private final String mNormName;

	/**
	 * These must stay constants, since the base JSON constructor reads the id and type keys before
	 * this class's fields are assigned.
	 */
	private static final String JSON_KEY_ID = "geoname_id";
	private static final String JSON_KEY_TYPE = "location_type";
	private static final String JSON_KEY_NAME = "location_name";
	private static final String JSON_KEY_NORM_NAME = "location_norm_name";

	public static List<DiscoverCustomItem> fromJSON(JSONArray customLocJSONArray) {
		List<DiscoverCustomItem> list = new ArrayList<DiscoverCustomItem>();

		for (int i = 0; i < customLocJSONArray.length(); i++) {
			// A non-object entry gives null from optJSONObject, which makes the JSON constructor
			// throw.
			list.add(new DiscoverCustomLocation(customLocJSONArray.optJSONObject(i)));
		}
		return list;
	}

	/**
	 * Constructor from id and names, with order 0.
	 */
	public DiscoverCustomLocation(long mobileId, String normName, String name) {
		// Order 0 keeps the new item visible in getItemsForDisplay, and its type is CUSTOM.
		super(mobileId, 0);
		mName = name;
		mNormName = normName;
	}

	/**
	 * Constructor from JSONOBject
	 */
	public DiscoverCustomLocation(JSONObject jsonObj) {
		super(jsonObj);
		// optString turns missing names into empty strings rather than null.
		mName = jsonObj.optString(JSON_KEY_NAME);
		mNormName = jsonObj.optString(JSON_KEY_NORM_NAME);
	}

	public static List<DiscoverCustomItem> fromDiscoverCustomizations(List<DiscoverCustomizations.Location> locations) {
		List<DiscoverCustomItem> list = new ArrayList<DiscoverCustomItem>();
		for (DiscoverCustomizations.Location loc : locations) {
			list.add(new DiscoverCustomLocation(loc));
		}
		return list;
	}

	/**
	 * Constructor from a discover customizations object
	 * @param loc discover customizations object
	 */
	public DiscoverCustomLocation(DiscoverCustomizations.Location loc) {
		// Keeps the order from the customizations object, unlike the id-and-names constructor,
		// which uses 0.
		super(loc.getGeonameID(), loc.getOrder());
		mName = loc.getName();
		mNormName = loc.getNormName();
	}

	@Override
	public String getIDJSONKey() {
		return JSON_KEY_ID;
	}

	@Override
	public String getTypeJSONKey() {
		return JSON_KEY_TYPE;
	}

	@Override
	public String getNameJSONKey() {
		return JSON_KEY_NAME;
	}

	@Override
	public String getNormName() {
		return mNormName;
	}

	@Override
	public String getNormNameJSONKey() {
		return JSON_KEY_NORM_NAME;
	}

	@Override
	public String getName() {
		// returns the display name, not the normalized name
		return mName;
	}

	/**
	 * For example, id 5128581 yields the string "5128581".
	 */
	@Override
	public String getSelectorValue() {
		// the geoname id identifies a custom location
		return "" + getID();
	}

}
