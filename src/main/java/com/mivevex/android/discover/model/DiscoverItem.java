/*
 * Parses one entry of a discover response into public fields: ids, display texts, score, the
 * item's page URL and its featured track with a stream URL. The constructor reads required keys
 * with throwing getters, so a missing required key aborts with JSONException, while the band, art
 * and bio image ids fall back to -1. The getters expose these fields under list-style names, and
 * several of them return fixed null or false values.
 */
package com.mivevex.android.discover.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps up a discover item.
 *
 */
public class DiscoverItem {
	final public long resultsID;
	final public long itemID;
	final public long bandID;
	final public long artID;
	final public long bioImageID;
	public final String title;
	final public String artist;

	final public String pageUrl;
	/**
	 * Not final, unlike most fields, so the score can change after parsing.
	 */
	public int score;
	final public String itemType;
	final public String genreText;

	final public long featuredTrackID;
	final public float featuredTrackDuration;
	final public String featuredTrackTitle;
	final public String featuredTrackUrl;

	/**
	 * The constructor does not set these, so they stay null until assigned.
	 */
	public String searchableTitle;
	public String searchableArtist;

	/**
	 * Create a {@code DiscoverItem} from one in a discover results dictionary.
	 *
	 * @param resultsID Id of results corresponding to this item
	 * @param item JSONObject for item from response JSON
	 * @throws JSONException If parsing was not successful
	 */
	public DiscoverItem(final long resultsID, final JSONObject item) throws JSONException {
		this.resultsID = resultsID;

		this.score = item.getInt("score");

		this.itemType = item.getString("type");

		this.itemID = item.getLong("id");
		this.bandID = item.optLong("band_id", -1);
		this.artID = item.optLong("art_id", -1);
		this.bioImageID = item.optLong("bio_image", -1);

		// Null both when the key is absent and when it holds JSON null.
		this.genreText = item.isNull("genre_text") ? null : item.getString("genre_text");

		JSONObject urlHints = item.getJSONObject("url_hints");
		// The custom domain is used only when custom_domain_verified is present and equals 1;
		// otherwise the subdomain is joined to the fixed host suffix. For example, subdomain "s",
		// item_type "t" and slug "x" give the path /track/x on the subdomain host, and any
		// item_type other than "a" yields a track path.
		this.pageUrl = "http://" + (urlHints.isNull("custom_domain_verified") || (urlHints.getInt("custom_domain_verified") != 1) ? urlHints.getString("subdomain") + ".mivevex.com" : urlHints.getString("custom_domain")) + "/" + (urlHints.getString("item_type").equals("a") ? "album" : "track") + "/"
			+ urlHints.getString("slug");

		JSONObject tr = item.getJSONObject("featured_track");
		if (tr == null) {
			throw new JSONException("missing featured track");
		}
		this.featuredTrackID = tr.getLong("id");
		// The duration is narrowed from double to float.
		this.featuredTrackDuration = (float)tr.getDouble("duration");

		this.featuredTrackTitle = tr.getString("title");
		JSONObject file = tr.getJSONObject("file");
		// The stream URL comes from the "mp3-128" entry of the file object, and a track without
		// that entry fails parsing.
		this.featuredTrackUrl = file.getString("mp3-128");

		// isNull is also true for an absent key, so this rejects both cases with a specific
		// message before getString runs.
		if (item.isNull("primary_text")) {
			throw new JSONException("missing track title");
		}
		this.title = item.getString("primary_text");
		if (item.isNull("secondary_text")) {
			throw new JSONException("missing track artist");
		}
		this.artist = item.getString("secondary_text");
	}

	/**
	 * unique tag for the item
	 */
	public String tag() {
		// Joins type and id with no separator, e.g. type "a" and id 42 give "a42".
		return itemType + itemID;
	}

	public String getURL() { return this.pageUrl; }

	public String getName() { return this.title; }

	public String getBandName() { return this.artist; }

	/**
	 * Autoboxes the long, which is -1 when art_id was absent.
	 */
	public Long getArtId() { return this.artID; }

	/**
	 * These getters return fixed values that nothing in the parsed JSON feeds.
	 */
	public Long getAlbumId() { return null; }

	public long getBandId() { return this.bandID; }

	public long getId() { return this.itemID; } // this is NOT the track id

	public Long getImageId() { return null; }

	public boolean isLabel() { return false; }

	public boolean isFollowing() { return false; }

	public String getLocation() { return null; }

	public String getUsername() { return null; }

	public int getScore() { return this.score; }
}
