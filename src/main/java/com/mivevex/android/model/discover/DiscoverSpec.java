/*
 * Holds one discover filter (genre, tag, location or geoname, and format) and converts it between
 * several forms: a JSON feed object, a key/value argument map, a comma-joined key and a display
 * name. A genre or format of "all" and a location of "0" mean no filter, and equals and hashCode
 * treat null as that same default, so specs built in different ways can compare equal. setValue
 * and normalize move a tag that names a main genre into the genre field, and setValue keeps
 * location and geoname exclusive. getName joins labels with hair-space slashes, which
 * postProcessFollowText later finds and styles.
 */
package com.mivevex.android.model.discover;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.DiscoverController;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.discover.GenreColors;
import com.mivevex.android.model.Followable;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiscoverSpec extends Followable {
	/**
	 * Stays 0 after the no-argument constructor and -1 after most others until setID runs; setID
	 * treats both values as unassigned.
	 */
	private long mId;
	public String mGenre;
	public String mTag;
	public String mLocation;
	public String mGeonameId;
	public String mFormat;

	/**
	 * Overwritten on every getController call.
	 */
	DiscoverController controller;

	public DiscoverSpec() {
		mId = 0;
		mGenre = "all";
		mTag = null;
		mLocation = "0";
		mGeonameId = null;
		mFormat = "all";
	}

	/**
	 * Copies only the filter fields, and the copy always gets ID -1; a null source leaves the same
	 * defaults as the no-argument constructor apart from the ID.
	 */
	public DiscoverSpec(DiscoverSpec specToCopy) {
		mId = -1;
		mGenre = "all";
		mTag = null;
		mLocation = "0";
		mGeonameId = null;
		mFormat = "all";

		if(specToCopy != null) {
			mGenre = specToCopy.mGenre;
			mTag = specToCopy.mTag;
			mLocation = specToCopy.mLocation;
			mGeonameId = specToCopy.mGeonameId;
			mFormat = specToCopy.mFormat;
		}
	}

	public DiscoverSpec(JSONObject rawFeedJSON) {
		mId = rawFeedJSON.optLong("spec_id", -1);
		// isNull is true both for a missing key and for JSON null, so either case gives the "all"
		// genre or a null tag.
		mGenre = rawFeedJSON.isNull("genre_norm_name") ? "all" : rawFeedJSON.optString("genre_norm_name");
		mTag = rawFeedJSON.isNull("tag_name") ? null : rawFeedJSON.optString("tag_name");
		int genreId = rawFeedJSON.optInt("genre_id");

		// With a positive genre_id and a tag the controller maps to a parent genre, that parent
		// replaces the feed's genre; a tag paired with genre "all" instead gets a null genre, so
		// the tag alone defines the spec.
		if(mTag != null && (genreId > 0) && DiscoverController.getParentGenre(mTag) != null) {
			mGenre = DiscoverController.getParentGenre(mTag);
		} else if(mTag != null && mGenre.equals("all")) {
			mGenre = null;
		}

		mLocation = "0";
		mGeonameId = rawFeedJSON.isNull("geoname_id") ? null : rawFeedJSON.optString("geoname_id");
		// A geoname ID of "0" is stored as null so it counts as no location.
		mGeonameId = (mGeonameId != null && mGeonameId.equals("0") ? null : mGeonameId);

		// Registers the lowercased geoname name under "gn", where getName later looks up its
		// label.
		if(mGeonameId != null)
			DiscoverController.setLabel("gn", mGeonameId, rawFeedJSON.optString("geoname_name").toLowerCase());

		mFormat = rawFeedJSON.isNull("format") ? "all" : rawFeedJSON.optString("format");
	}

	public DiscoverSpec(String tagName) {
		mId = -1;

		mGenre = null;
		mTag = tagName;
		mLocation = "0";
		mGeonameId = null;
		mFormat = "all";

		normalize(); //moves tags naming main genres to the genre key
	}

	/**
	 * Rebuilds a spec from an argument map: a non-empty "t" wins over "g" and "u", and "u" is
	 * applied after "g" so setValue sees the genre. The location stays null unless "l" is
	 * non-empty, while "f" and "gn" are copied as given, null included.
	 */
	public DiscoverSpec(long id, Map<String, String> args, Boolean isFollowed) {
		mId = id;

		String tag = args.get("t");

		if(tag != null && !tag.isEmpty()) {
			setValue("t", tag);
		} else {
			String subgenre = args.get("u");
			String genre = args.get("g");

			if(genre != null && !genre.isEmpty()) {
				setValue("g", genre);

				if(subgenre != null && !subgenre.isEmpty())
					setValue("u", subgenre);
			} else if(subgenre != null && !subgenre.isEmpty()) {
				//a subgenre without a genre is treated as a plain tag
				BCLog2.w("Missing genre for subgenre, treating as plain tag ", subgenre);
				setValue("t", subgenre);
			}
		}
		mFormat = args.get("f");
		mGeonameId = args.get("gn");

		String location = args.get("l");

		if(location != null && !location.isEmpty())
			mLocation = location;

		// A null isFollowed leaves the inherited follow state untouched.
		if(isFollowed != null)
			setIsFollowed(isFollowed);
	}

	public void setID(long id) {
		if(mId != -1 && mId != 0) {
			BCLog.w("DiscoverSpec: unexpectedly changing assigned ID from " + mId + " to " + id);
		}
		mId = id;
	}

	public boolean shouldShowLocations() {
		return (mLocation != null && !mLocation.equals("0")) || (mGeonameId != null && !mGeonameId.equals("0"));
	}

	public boolean shouldShowFormats() {
		return (mFormat != null && !mFormat.equals("all"));
	}

	public CharSequence getValue(String key) {
		// Key "t" returns the tag, or the genre when there is no tag; any unknown key gives null.
		return key.equals("g") ? mGenre : (key.equals("u") ? mTag : key.equals("t") ? (mTag == null ? mGenre : mTag) : key.equals("f") ? mFormat : key.equals("l") ? mLocation : key.equals("gn") ? mGeonameId : null);
	}

	public void setValue(String key, CharSequence value) {
		// Null becomes an empty string, so a field set here is never null.
		if(value == null)
			value = "";
		if(key.equals("g")) {
			mGenre = value.toString();
			// Setting the genre also sets the tag to the same value, except for "all", which
			// clears the tag; toArgs and getName then see a tag equal to the genre.
			if(mGenre.equals("all"))
				mTag = null;
			else
				mTag = value.toString();
		} else if(key.equals("u")) {
			mTag = value.toString();
			if(mGenre == null || mGenre.isEmpty())
				BCLog2.w("Unexpected missing genre setting subgenre: ", value.toString());
		} else if(key.equals("t")) {
			//a main genre given as a tag is stored as the genre instead
			if (DiscoverController.isMainGenre(value.toString())) {
				BCLog2.w("Unexpected main genre value setting custom tag: ", value.toString());
				mGenre = value.toString();
				mTag = null;
			} else {
				mGenre = null;
				mTag = value.toString();
			}
		} else if(key.equals("f")) {
			mFormat = value.toString();
		} else if(key.equals("l")) {
			// Location and geoname exclude each other: setting one clears the other.
			mGeonameId = null;
			mLocation = value.toString();
		} else if(key.equals("gn")) {
			mLocation = null;
			mGeonameId = value.toString();
		} else throw new RuntimeException("DiscoverSpec: setting bad key " + key + " value " + value);
	}

	@Override
	public long getId() {
		return mId;
	}

	/**
	 * Finds each slash that sits between two hair spaces, the separator getName inserts, then
	 * colours it with the genre's colour and makes it bold. The loop skips the first and last
	 * characters so i - 1 and i + 1 stay in range, and text shorter than three characters gets no
	 * spans.
	 */
	@Override
	public void postProcessFollowText(Spannable followText) {
		BCLog2.d("postprocessing \"", followText.toString(), "\"");
		List<Integer> slashes = new ArrayList<Integer>();
		String followTextString = followText.toString();
		char hair_space = '\u200A';
		for(int i = 1; i < followTextString.length() - 1; i++) {
			if(followTextString.charAt(i - 1) != hair_space) continue;
			if(followTextString.charAt(i) != '/') continue;
			if(followTextString.charAt(i + 1) != hair_space) continue;

			slashes.add(i);
		}

		for(int slashIndex : slashes) {
			followText.setSpan(new ForegroundColorSpan(GenreColors.lookup(mGenre, 'f')), slashIndex, slashIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			followText.setSpan(new StyleSpan(Typeface.BOLD), slashIndex, slashIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Joins the labels of the genre, of the tag when it differs from the genre, of the location or
	 * else the geoname, and of the format with hair-space slashes. For genre "rock", tag "indie"
	 * and format "vinyl" the result is the three labels in that order. The genres "custom" and
	 * "all" add nothing, and neither do the tags "null", "all" or empty.
	 */
	@Override
	public CharSequence getName() {
		StringBuilder labelBuilder = new StringBuilder(5);
		boolean hasGenre = false, hasLocation = false, hasFormat = false;
		String mTag = this.mTag;

		if(mGenre != null && !mGenre.equals("custom") && !mGenre.equals("all")) {
			labelBuilder.append(DiscoverController.getLabel("t", mGenre));
			hasGenre = true;
		}
		if(!TextUtils.isEmpty(this.mTag) && !this.mTag.equals("null") && !this.mTag.equals("all") && !this.mTag.equals(mGenre)) {
			if(hasGenre)
				labelBuilder.append("\u200A/\u200A"); //hair space
			labelBuilder.append(DiscoverController.getLabel("t", this.mTag));
			hasGenre = true;
		}

		if(mLocation != null && !mLocation.equals("0")) {
			if(labelBuilder.length() > 0)
				labelBuilder.append("\u200A/\u200A");
			labelBuilder.append(DiscoverController.getLabel("l", mLocation));
			hasLocation = true;
		} else if(mGeonameId != null && !mGeonameId.equals("0")) {
			if(labelBuilder.length() > 0)
				labelBuilder.append("\u200A/\u200A");
			labelBuilder.append(DiscoverController.getLabel("gn", mGeonameId));
			hasLocation = true;
		}

		if(mFormat != null && !mFormat.isEmpty() && !mFormat.equals("all")) {
			if(labelBuilder.length() > 0)
				labelBuilder.append("\u200A/\u200A");
			labelBuilder.append(DiscoverController.getLabel("f", mFormat));
			hasFormat = true;
		}

		String label = labelBuilder.toString();
		// With no genre or tag and exactly one of location or format, a "best selling" prefix is
		// added: format "vinyl" alone gives "best selling / " followed by the vinyl label. When
		// both or neither are present, there is no prefix.
		if(!hasGenre && ((hasFormat && !hasLocation) || (hasLocation && !hasFormat)))
			label = "best selling\u200A/\u200A" + label;

		return label;
	}

	@Override
	public FollowController<Followable> getController(Context c) {
		controller = ((PlayerApplication) c.getApplicationContext()).discover();
		return controller;
	}

	@Override
	public String toString() {
		return mId + "," + mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mGenre + "," + mFormat;
	}

	//key of the spec's fields, without the ID
	public String toKey() {
		return mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mFormat;
	}

	/**
	 * Parses a toKey string. Split with limit -1 keeps trailing empty fields, so an empty format
	 * still yields five parts. Fewer than five parts return a default spec, and more than five log
	 * a warning and use the first five.
	 */
	public static DiscoverSpec fromKey(String key) {
		DiscoverSpec s = new DiscoverSpec();
		String[] args = key.split(",", -1);

		if(args.length != 5)
			BCLog2.w("Bad DiscoverSpec key (wrong number of split arguments): ", key);
		if(args.length < 5)
			return s;

		//toKey writes null fields as "null"
		s.mGenre = args[0].equals("null") ? null : args[0];
		s.mTag = args[1].equals("null") ? null : args[1];
		s.mLocation = args[2].equals("null") ? null : args[2];
		s.mGeonameId = args[3].equals("null") ? null : args[3];
		s.mFormat = args[4];

		// The follow state is cleared to null.
		s.setIsFollowed(null);
		return s;
	}

	/**
	 * Acts only when there is a tag and no genre: a tag naming a main genre moves into the genre
	 * field.
	 */
	public void normalize() {
		if(mGenre == null && mTag != null) {
			if(DiscoverController.isMainGenre(mTag)) {
				mGenre = mTag;
				mTag = null;
			}
		}
	}

	/**
	 * The context is cast directly, so it must itself be the PlayerApplication. "s" is always
	 * "top". A tag goes to "g" only when it is not a custom genre and equals the genre, and
	 * otherwise to "t"; a non-null genre then overwrites "g". The geoname takes precedence over
	 * the location, and either one adds emulate_loc. Null fields are left out.
	 */
	public Map<String, String> toArgs(Context c) {
		Map<String, String> ret = new HashMap<String, String>(5);
		ret.put("s", "top");
		DiscoverController d = ((PlayerApplication) c).discover();
		if(mTag != null) {
			if(d.isCustomGenre(mTag)) ret.put("t", mTag);
			else if(mTag.equals(mGenre)) ret.put("g", mTag);
			else ret.put("t", mTag);
		}
		if(mGenre != null)
			ret.put("g", mGenre);
		if(mGeonameId != null) {
			ret.put("gn", mGeonameId);
			ret.put("emulate_loc", "true");
		} else if(mLocation != null) {
			ret.put("l", mLocation);
			ret.put("emulate_loc", "true");
		}
		if(mFormat != null) {
			ret.put("f", mFormat);
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// Null fields are replaced with the defaults equals uses, and a null tag formats as "null"
		// just as equals normalizes it, so equal specs hash equally.
		String s = String.format("%s%s%s%s%s", mGenre == null ? "all" : mGenre, mTag, mLocation == null ? "0" : mLocation, mGeonameId == null ? "0" : mGeonameId, mFormat == null ? "all" : mFormat);
		int h = 0;
		int m = 378551;
		int a = 63689;
		for(int i = 0; i < s.length(); i++) {
			// Each character is added after multiplying by a factor that is itself multiplied by
			// 378551 at every step; int overflow wraps silently.
			h = h * a + s.charAt(i);
			a = a * m;
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		// Objects of any other type fall back to the inherited equals.
		if(obj instanceof DiscoverSpec) {
			DiscoverSpec s = (DiscoverSpec) obj;
			return norm(s.mGenre, "all").equals(norm(mGenre, "all"))
					&& norm(s.mTag, "null").equals(norm(mTag, "null"))
					&& norm(s.mLocation, "0").equals(norm(mLocation, "0"))
					&& norm(s.mGeonameId, "0").equals(norm(mGeonameId, "0"))
					&& norm(s.mFormat, "all").equals(norm(mFormat, "all"));
		} else return super.equals(obj);
	}

	private static String norm(String value, String fallback) {
		return value == null ? fallback : value;
	}

	public boolean hasLocation() {
		return mLocation != null && !mLocation.equals("0");
	}

	public boolean hasGeoname() {
		return mGeonameId != null && !mGeonameId.equals("");
	}

	public boolean hasFormat() {
		return mFormat != null && !mFormat.equals("all");
	}

	public boolean hasGenre() {
		return mGenre != null && !mGenre.equals("all");
	}

	public boolean hasTag() {
		return mTag != null;
	}

	/**
	 * A spec with none of these filters is not followable.
	 */
	public boolean isFollowable() {
		return hasGenre() || hasTag() || hasFormat() || hasLocation() || hasGeoname();
	}
}
