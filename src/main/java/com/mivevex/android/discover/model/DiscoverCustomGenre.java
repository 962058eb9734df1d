/*
 * Represents a genre the user can add to discover customizations, built from names alone, from an
 * id and names, from a JSON object or from a DiscoverCustomizations.Genre. The base class turns it
 * back into JSON using the genre_* keys supplied here. The static fromJSON and
 * fromDiscoverCustomizations turn a whole array or list into a base-typed item list, one item per
 * entry, in order. Filters select a genre by its normalized name, while getName reports the
 * display name lowercased.
 */
package com.mivevex.android.discover.model;

import com.mivevex.tellato.discover.data.DiscoverCustomizations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom genre item
 *
 */
public class DiscoverCustomGenre extends DiscoverCustomItem {

	/**
	 * Stored as given; lowercasing happens only on read in getName, so toJSON, which calls
	 * getName, writes the lowercased form.
	 */
	private final String mName;
	private final String mNormName;

	/**
	 * These must stay constants, because the base JSON constructor calls getIDJSONKey and
	 * getTypeJSONKey before this class's fields are assigned.
	 */
	private static final String JSON_KEY_ID = "genre_id";
	private static final String JSON_KEY_TYPE = "genre_type";
	private static final String JSON_KEY_NAME = "genre_name";
	private static final String JSON_KEY_NORM_NAME = "genre_norm_name";

	public static List<DiscoverCustomItem> fromJSON(JSONArray customGenresJSONArray) {
		List<DiscoverCustomItem> list = new ArrayList<DiscoverCustomItem>();

		for (int i = 0; i < customGenresJSONArray.length(); i++) {
			// optJSONObject yields null for a non-object entry, and the JSON constructor then
			// throws when it reads from it.
			list.add(new DiscoverCustomGenre(customGenresJSONArray.optJSONObject(i)));
		}
		return list;
	}

	/**
	 * Constructor from names only, without id or order.
	 */
	public DiscoverCustomGenre(String normName, String name) {
		// The id stays -1, the order stays 0 and the type is CUSTOM, so the item still shows in
		// getItemsForDisplay.
		super();
		mNormName = normName;
		mName = name;
	}

	/**
	 * Constructor from id and names, with order 0.
	 */
	public DiscoverCustomGenre(long mobileId, String normName, String name) {
		super(mobileId, 0);
		mNormName = normName;
		mName = name;
	}

	/**
	 * Constructor from JSONOBject
	 */
	public DiscoverCustomGenre(JSONObject jsonObj) {
		super(jsonObj);
		// optString turns missing names into empty strings rather than null.
		mName = jsonObj.optString(JSON_KEY_NAME);
		mNormName = jsonObj.optString(JSON_KEY_NORM_NAME);
	}

	public static List<DiscoverCustomItem> fromDiscoverCustomizations(List<DiscoverCustomizations.Genre> genres) {
		List<DiscoverCustomItem> list = new ArrayList<DiscoverCustomItem>();
		for (DiscoverCustomizations.Genre genre : genres) {
			list.add(new DiscoverCustomGenre(genre));
		}
		return list;
	}

	/**
	 * Item from a discover customizations object
	 * @param genre discover customizations object
	 */
	public DiscoverCustomGenre(DiscoverCustomizations.Genre genre) {
		super(genre.getGenreID(), genre.getOrder());
		mNormName = genre.getNormName();
		mName = genre.getName();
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
		// Null passes through unchanged; otherwise Locale.US keeps the result independent of the
		// device locale, e.g. "Hip Hop" gives "hip hop".
		return mName == null ? mName : mName.toLowerCase(Locale.US);
	}

	@Override
	public String getSelectorValue() {
		// A genre is matched by its normalized name, whereas a location is matched by its id.
		return getNormName();
	}

}
