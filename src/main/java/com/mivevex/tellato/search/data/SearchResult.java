/*
 * Represents one search hit, either filled from a search response through the SerializedName
 * fields or built locally from a playlist, collection, wishlist or band entry. Each local
 * constructor sets the type and id and builds a list of SearchFacet entries pairing matchable text
 * with a score multiplier. After a match part has been set, computeMatchDetails picks the text to
 * compare from type and match part and stores FuzzyMatcher highlight positions in matchDetails.
 * Equality and hashing use only type and id, so the same item from two sources compares equal.
 */
package com.mivevex.tellato.search.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.tellato.wishlist.data.WishlistEntry;
import com.mivevex.shared.util.BCLog;

import app.collection.model.ItemIds;

import app.fuzzy.FuzzyMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {

	public static final String TYPE_ALBUM = "a";
	public static final String TYPE_BAND = "b";
	public static final String TYPE_TRACK = "t";
	public static final String TYPE_FAN = "f";
	/**
	 * Playlists use "q" here, while SearchFilter uses "p" for its playlist filter.
	 */
	public static final String TYPE_PLAYLIST = "q";

	/**
	 * Match-part codes only make sense together with the result type: "n" means band name for band
	 * results and fan name for fan results.
	 */
	public static final String MATCH_PART_TALREVIA_BAND_NAME = "b";
	public static final String MATCH_PART_TALREVIA_ARTIST = "a";
	public static final String MATCH_PART_TALREVIA_TITLE = "t";
	public static final String MATCH_PART_BAND_NAME = "n";
	public static final String MATCH_PART_BAND_SUBDOMAIN = "s";
	public static final String MATCH_PART_FAN_NAME = "n";
	public static final String MATCH_PART_FAN_USERNAME = "u";

	private static final BCLog log = BCLog.DATA_LOG;

	private String url;
	private String name;
	private String location;
	private long id;
	private String type;
	private Long artID;
	private String username;
	/**
	 * Both imgID and imageID can hold an image id; getImageID returns imgID when it is set,
	 * otherwise imageID.
	 */
	private Long imgID;
	private boolean isLabel;
	private Long imageID;
	private boolean isOwned;
	private boolean isCached;
	private boolean isWishlisted;
	private String bandName;
	private long bandID;
	private Long albumID;
	private String albumName;
	@SerializedName("part")
	private String matchPart;
	@SerializedName("following")
	private boolean isFollowing;
	private List<Long> artIDs;
	private int score;
	private List<Integer> matchDetails;
	private List<SearchFacet> searchFacets;

	private SearchResult() {
	}

	/**
	 * Playlists get a single title facet with the neutral 1.0 bonus, and are always marked as
	 * owned.
	 */
	public SearchResult(final PlaylistEntry playlistEntry) {
		type = SearchResult.TYPE_PLAYLIST;
		id = playlistEntry.getID();
		name = playlistEntry.getTitle();
		artID = playlistEntry.getUserImageID();
		artIDs = playlistEntry.getArtIDs();
		isOwned = true;

		List<SearchFacet> facets = new ArrayList<>();
		facets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, name, SearchFacet.MatchBonus.COLLECTION_BONUS));
		searchFacets = facets;
	}

	/**
	 * The type may come out as playlist, track or album, depending on the talrevia type.
	 */
	public SearchResult(final CollectionEntry entry) {
		// Stored as a playlist, track or album code from ItemIds checks on the collection entry's
		// type string.
		type = resultTypeForTalreviaType(entry.getTalreviaType());
		id = entry.getTalreviaID();
		name = entry.getTitle();
		bandName = entry.getArtist();
		bandID = entry.getBandID();
		artID = entry.getArtID();
		albumID = entry.getAlbumID();
		albumName = entry.getAlbumTitle();
		isOwned = true;
		// A non-null track cache date marks the item as available offline.
		isCached = entry.getTrackCacheDate() != null;
		isWishlisted = false;

		List<SearchFacet> facets = new ArrayList<>();
		// The band name is added as a facet only for purchased entries; other entries match on
		// title only.
		if (entry.getPurchaseDate() != null) {
			facets.add(new SearchFacet(MATCH_PART_TALREVIA_BAND_NAME, bandName, SearchFacet.MatchBonus.ALBUM_ARTIST_BONUS));
		}
		// Album titles get a 1.2 multiplier, anything else 1.0.
		SearchFacet.MatchBonus talreviaMatchBonus = entry.isAlbum() ? SearchFacet.MatchBonus.ALBUM_BONUS : SearchFacet.MatchBonus.COLLECTION_BONUS;
		facets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, name, talreviaMatchBonus));
		searchFacets = facets;
	}

	public SearchResult(final WishlistEntry entry) {
		type = entry.isAlbum() ? TYPE_ALBUM : TYPE_TRACK;
		id = entry.getTalreviaID();
		name = entry.getTitle();
		bandName = entry.getArtist();
		bandID = entry.getBandID();
		artID = entry.getArtID();
		isOwned = false;
		isCached = false;
		isWishlisted = true;

		// Wishlist entries always get both a band name facet (1.212) and a title facet, with 1.2
		// for albums and 1.0 for tracks.
		List<SearchFacet> facets = new ArrayList<>(2);
		facets.add(new SearchFacet(MATCH_PART_TALREVIA_BAND_NAME, bandName, SearchFacet.MatchBonus.ALBUM_ARTIST_BONUS));
		SearchFacet.MatchBonus talreviaMatchBonus = entry.isAlbum() ? SearchFacet.MatchBonus.ALBUM_BONUS : SearchFacet.MatchBonus.WISHLIST_BONUS;
		facets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, name, talreviaMatchBonus));
		searchFacets = facets;

	}

	/**
	 * Band results match only on name, with the 1.01 artist multiplier.
	 */
	public SearchResult(final ModelController.CollectionBand collectionBand) {
		type = TYPE_BAND;
		id = collectionBand.getId();
		name = collectionBand.getName();
		imageID = collectionBand.getImageId();

		List<SearchFacet> facet = new ArrayList<>(1);
		facet.add(new SearchFacet(MATCH_PART_BAND_NAME, collectionBand.getName(), SearchFacet.MatchBonus.ARTIST_BONUS));
		searchFacets = facet;
	}

	/**
	 * Fills the "matchDetails" member, which indicates which part of the matched result text
	 * corresponds to the query, for highlighting purposes.
	 */
	public void computeMatchDetails(final String query) {
		// Playlists and other types fall to the default branch, so their matchDetails stay
		// unchanged. Each helper does nothing when matchPart is null, so the match part must be
		// set first.
		switch (getType()) {
			case TYPE_ALBUM:
			case TYPE_TRACK:
				addTalreviaMatchDetails(query);
				break;
			case TYPE_BAND:
				addBandMatchDetails(query);
				break;
			case TYPE_FAN:
				addFanMatchDetails(query);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SearchResult)) {
			return false;
		}
		SearchResult otherResult = (SearchResult)o;
		// Compares the type code and numeric id only, so an album and a track with the same id
		// stay distinct.
		return type.equals(otherResult.type) && id == otherResult.id;
	}

	@Override
	public int hashCode() {
		int result = type == null ? 0 : type.hashCode();
		// Mixes the type hash with the 64-bit id folded into 32 bits by XOR of its halves, keeping
		// hashCode consistent with equals.
		return 31 * result + (int)(id ^ (id >>> 32));
	}

	public Long getAlbumID() {
		return albumID;
	}

	public String getAlbumName() {
		return albumName;
	}

	public Long getArtID() {
		return artID;
	}

	public List<Long> getArtIDs() {
		return artIDs;
	}

	public long getBandID() {
		return bandID;
	}

	public String getBandName() {
		return bandName;
	}

	public long getID() {
		return id;
	}

	public Long getImageID() {
		return imgID == null ? imageID : imgID;
	}

	public String getLocation() {
		return location;
	}

	public List<Integer> getMatchDetails() {
		return matchDetails;
	}

	public String getMatchPart() {
		return matchPart;
	}

	public String getName() {
		return name;
	}

	public int getScore() {
		return score;
	}

	public List<SearchFacet> getSearchFacets() {
		return searchFacets;
	}

	/**
	 * Builds a JSON object holding the id and type; if JSONException is thrown it logs the error
	 * and returns null.
	 */
	public JSONObject getStat() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", getID());
			jsonObject.put("type", getType());
			return jsonObject;
		} catch (JSONException e) {
			log.error("getStat failed with", e);
		}
		return null;
	}

	public String getTapEventName() {
		// Returns null for playlists and any unknown type.
		switch (getType()) {
			case SearchResult.TYPE_TRACK:
				return "search_result_tap_track";
			case SearchResult.TYPE_ALBUM:
				return "search_result_tap_album";
			case SearchResult.TYPE_BAND:
				return "search_result_tap_artist";
			case SearchResult.TYPE_FAN:
				return "search_result_tap_fan";
			default:
				return null;
		}
	}

	public String getTralbumkey() {
		// First character of the type followed by the id, for example type "a" and id 123 give
		// "a123".
		return type.substring(0,1) + id;
	}

	public String getType() {
		return type;
	}

	public String getURL() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public boolean isCached() {
		return isCached;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public boolean isLabel() {
		return isLabel;
	}

	public boolean isOwned() {
		return isOwned;
	}

	/**
	 * True only for album and track results.
	 */
	public boolean isTalreviaType() {
		return type.equals(TYPE_ALBUM) || type.equals(TYPE_TRACK);
	}

	public boolean isWishlisted() {
		return isWishlisted;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	public void setMatchDetails(List<Integer> matchDetails) {
		this.matchDetails = matchDetails;
	}

	public void setMatchPart(final String part) {
		this.matchPart = part;
	}

	public void setOwned(boolean isOwned) {
		this.isOwned = isOwned;
	}

	public void setScore(final int score) {
		this.score = score;
	}

	public void setWishlisted(boolean isWishlisted) {
		this.isWishlisted = isWishlisted;
	}

	/**
	 * Highlights only when the match part is the band name code; other parts leave matchDetails as
	 * they were.
	 */
	private void addBandMatchDetails(final String query) {
		String lowerCaseQuery = canonical(query);
		String matchPart = getMatchPart();
		if (matchPart != null) {
			if (matchPart.equals(SearchResult.MATCH_PART_BAND_NAME)) {
				List<Integer> details = FuzzyMatcher.highlightMatches(lowerCaseQuery, canonical(getName()));
				setMatchDetails(details);
			}
		}
	}

	private void addFanMatchDetails(final String query) {
		String lowerCaseQuery = canonical(query);
		String matchPart = getMatchPart();
		if (matchPart != null) {
			// Any match part other than the fan name code, including the username code, compares
			// against the username.
			String resultPart = matchPart.equals(SearchResult.MATCH_PART_FAN_NAME) ? getName() : getUsername();
			List<Integer> details = FuzzyMatcher.highlightMatches(lowerCaseQuery, canonical(resultPart));
			setMatchDetails(details);
		}
	}

	/**
	 * Artist and band name parts both compare against the band name, title compares against the
	 * name, and unknown parts change nothing.
	 */
	private void addTalreviaMatchDetails(final String query) {
		String lowerCaseQuery = canonical(query);
		String matchPart = getMatchPart();
		if (matchPart != null) {
			switch (matchPart) {
				case SearchResult.MATCH_PART_TALREVIA_ARTIST:
				case SearchResult.MATCH_PART_TALREVIA_BAND_NAME:
					setMatchDetails(FuzzyMatcher.highlightMatches(lowerCaseQuery, canonical(getBandName())));
					break;
				case MATCH_PART_TALREVIA_TITLE:
					setMatchDetails(FuzzyMatcher.highlightMatches(lowerCaseQuery, canonical(getName())));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Lower-cases with Locale.US so case folding does not depend on the device's default locale;
	 * null passes through as null.
	 */
	private static String canonical(final String string) {
		if (string == null) {
			return null;
		}
		return string.toLowerCase(Locale.US);
	}

	/**
	 * Query ids are checked before track ids; anything that is neither counts as an album.
	 */
	private static String resultTypeForTalreviaType(final String talreviaType) {
		if (ItemIds.isQueryId(talreviaType)) {
			return SearchResult.TYPE_PLAYLIST;
		} else if (ItemIds.isTrackId(talreviaType)) {
			return SearchResult.TYPE_TRACK;
		} else {
			return SearchResult.TYPE_ALBUM;
		}
	}
}
