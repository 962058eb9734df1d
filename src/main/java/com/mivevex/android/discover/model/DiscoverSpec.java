/*
 * Models a followable Discover filter over genre, tag, location or geoname, and format, built from
 * a comma key, a query-argument map, feed JSON, DiscoverArgs, another spec or a legacy spec.
 * setValue and normalize keep genre and tag consistent with each other. toArgs turns a spec into
 * request arguments and buildFeedJSON into feed JSON. getName joins DiscoverController labels with
 * hair-spaced slashes, which postProcessFollowText later finds, colors and bolds.
 */
package com.mivevex.android.discover.model;

import api.Controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.mivevex.android.controller.FollowController;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.shared.util.BCLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discover filter made of genre, tag, location or geoname, and format, which the user can follow.
 * Unset dimensions use "all" or "0", or null where a constructor leaves them null. Two specs are
 * equal when their fields match, a null field matching its default as in hashCode.
 */
public class DiscoverSpec extends FollowController.FollowableBase implements Serializable {

    private static final BCLog log = BCLog.DATA_LOG;

    public String mGenre;

    // Any tag applied to items
    public String mTag;

    // Location code, "0" is "anywhere"
    public String mLocation;

    // Geoname ID
    public String mGeonameId;

    // Type of sound media
    public String mFormat;
    private String mGeonameName;

    /**
     * Starts at 0 here, while the other constructors use -1 or a server value; setID treats both 0
     * and -1 as unassigned.
     */
    private long mId = 0;
    /**
     * Three states: null means the follow state is unknown, and true or false come from
     * setIsFollowed, a copied spec, the map constructor, or the JSON and legacy constructors,
     * which set true.
     */
    private Boolean mIsFollowed;

    public DiscoverSpec() {
        mId = 0;
        mGenre = "all";
        mGenreId = -1;
        mTag = null;
        mLocation = "0";
        mGeonameId = null;
        mFormat = "all";
        mIsFollowed = null;
    }

    /**
     * Reverses toKey: split with limit -1 keeps empty trailing parts, and the text "null" that
     * toKey writes for a null field maps back to null, so "all,null,0,null,all" gives the default
     * spec. The format part is kept as written, parts beyond the fifth are ignored, and fewer than
     * five parts return the defaults with a warning.
     */
    public static DiscoverSpec fromKey(String key) {
        DiscoverSpec retval = new DiscoverSpec();
        String[] values = key.split(",", -1);
        if (values.length < 5) {
            log.warn("Bad DiscoverSpec key (wrong number of split arguments):", key);
            return retval;
        }
        retval.mGenre = values[0].equals("null") ? null : values[0];
        retval.mTag = values[1].equals("null") ? null : values[1];
        retval.mLocation = values[2].equals("null") ? null : values[2];
        retval.mGeonameId = values[3].equals("null") ? null : values[3];
        retval.mFormat = values[4];
        retval.mIsFollowed = null;
        return retval;
    }

    DiscoverController controller;

    /**
     * Genre and format equal to "all" are written as JSON null, which org.json's put treats as
     * removing the key; the JSON constructor reads a missing or null key back as "all", so the
     * values round-trip. Location is not written.
     */
    public JSONObject buildFeedJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("spec_id", mId);

        if ("all".equals(mGenre)) {
            obj.put("genre_norm_name", null);
        } else {
            obj.put("genre_norm_name", ((mGenre != null) ? mGenre : null));
        }
        obj.put("tag_name", mTag);

        obj.put("genre_id", mGenreId);

        obj.put("geoname_id", mGeonameId);
        obj.put("geoname_name", mGeonameName);
        if ("all".equals(mFormat)) {
            obj.put("format", null);
        } else {
            obj.put("format", mFormat);
        }

        return obj;
    }

    @Override
    public boolean equals(Object o) {
        // Id and follow state play no part in equality.
        if (o instanceof DiscoverSpec) {
            DiscoverSpec s = (DiscoverSpec) o;
            return norm(s.mGenre, "all").equals(norm(mGenre, "all"))
                    && norm(s.mTag, "null").equals(norm(mTag, "null"))
                    && norm(s.mLocation, "0").equals(norm(mLocation, "0"))
                    && norm(s.mGeonameId, "0").equals(norm(mGeonameId, "0"))
                    && norm(s.mFormat, "all").equals(norm(mFormat, "all"));
        }
        return super.equals(o);
    }

    /**
     * Supplies the default a null field is compared as, matching the defaults hashCode uses so
     * that equal specs hash alike.
     */
    private static String norm(String value, String fallback) {
        return value == null ? fallback : value;
    }



    @Override
    public FollowController<FollowController.Followable> getController() {
        return Controllers.getAccountController();
    }

    @Override
    public long getID() {
        return mId;
    }

    /**
     * Example: genre "rock" with tag "rock" skips the tag because it equals the genre. No genre or
     * tag, location "x" and format "all" gives "best selling / label(x)". The prefix is added only
     * when there is no genre or tag label and exactly one of the location and format labels is
     * present.
     */
    @Override
    public CharSequence getName() {
        StringBuilder builder = new StringBuilder(5);
        boolean haveMainTag = false;
        if (mGenre != null && !mGenre.equals("custom") && !mGenre.equals("all")) {
            builder.append(DiscoverController.labelFor("t", mGenre));
            haveMainTag = true;
        }
        // A tag equal to the genre is skipped so a main genre that setValue("g") also copied into
        // the tag is not shown twice.
        if (!TextUtils.isEmpty(mTag) && !mTag.equals("null") && !mTag.equals("all") && !mTag.equals(mGenre)) {
            if (haveMainTag) {
                builder.append("\u200a/\u200a");
            }
            builder.append(DiscoverController.labelFor("t", mTag));
            haveMainTag = true;
        }
        boolean haveLocationTag = false;
        // A location label takes priority over a geoname label; only one of the two is ever shown.
        if (mLocation != null && !mLocation.equals("0")) {
            if (builder.length() > 0) {
                builder.append("\u200a/\u200a");
            }
            builder.append(DiscoverController.labelFor("l", mLocation));
            haveLocationTag = true;
        } else if (mGeonameId != null && !mGeonameId.equals("0")) {
            if (builder.length() > 0) {
                builder.append("\u200a/\u200a");
            }
            builder.append(DiscoverController.labelFor("gn", mGeonameId));
            haveLocationTag = true;
        }
        boolean haveFormatTag = false;
        if (mFormat != null && !mFormat.isEmpty() && !mFormat.equals("all")) {
            if (builder.length() > 0) {
                builder.append("\u200a/\u200a");
            }
            builder.append(DiscoverController.labelFor("f", mFormat));
            haveFormatTag = true;
        }
        String toReturn = builder.toString();
        if (!haveMainTag && ((haveFormatTag && !haveLocationTag) || (haveLocationTag && !haveFormatTag))) {
            toReturn = "best selling" + "\u200a/\u200a" + toReturn;
        }
        return toReturn;
    }

    /**
     * Keys match setValue: "g" genre, "u" subtag, "t" the tag or else the genre, "f" format, "l"
     * location, "gn" geoname id; any other key gives null.
     */
    public CharSequence getValue(String key) {
        if (key.equals("g")) {
            return mGenre;
        } else if (key.equals("u")) {
            return mTag;
        } else if (key.equals("t")) {
            return (mTag == null)?mGenre:mTag;
        } else if (key.equals("f")) {
            return mFormat;
        } else if (key.equals("l")) {
            return mLocation;
        } else if (key.equals("gn")) {
            return mGeonameId;
        }
        return null;
    }

    public boolean hasFormat() {
        return mFormat != null && !mFormat.equals("all");
    }

    public boolean hasGenre() {
        return mGenre != null && !mGenre.equals("all");
    }

    public boolean hasGeoname() {
        return mGeonameId != null && !mGeonameId.equals("");
    }

    public boolean hasLocation() {
        return mLocation != null && !mLocation.equals("0");
    }

    public boolean hasTag() {
        return mTag != null;
    }

    /**
     * Null fields take the same defaults as equals. A null tag is formatted as the text "null",
     * which matches the "null" fallback equals uses. Each character is folded in with a multiplier
     * that is itself multiplied by 378551 per step, both wrapping on int overflow. For the key
     * "a", hash = 0 * 63689 + 97 = 97.
     */
    @Override
    public int hashCode() {
        final int m0 = 63689;
        final int m1 = 378551;
        int mod = m0;
        String genre = (mGenre == null) ? "all" : mGenre;
        String location = (mLocation == null) ? "0" : mLocation;
        String geoname = (mGeonameId == null) ? "0" : mGeonameId;
        String format = (mFormat == null) ? "all" : mFormat;
        String key = String.format("%s%s%s%s%s", genre, mTag, location, geoname, format);

        int hash = 0;
        for (int i = 0; i < key.length(); ++i) {
            hash = hash * mod + key.charAt(i);
            mod *= m1;
        }
        return hash;
    }

    /**
     * True when any dimension differs from its unset value; a spec with every dimension at its
     * default cannot be followed.
     */
    public boolean isFollowable() {
        return hasGenre() || hasTag() || hasFormat() || hasLocation() || hasGeoname();
    }

    public Boolean isFollowed() {
        return mIsFollowed;
    }

    /**
     * Moves a tag-only main genre into the genre field, so new DiscoverSpec("rock") ends up with
     * genre "rock" and no tag when "rock" is a main genre.
     */
    public void normalize() {
        if (mGenre == null && mTag != null && DiscoverController.isMainGenre(mTag)) {
            mGenre = mTag;
            mTag = null;
        }
    }

    @Override
    public void postProcessFollowText(Spannable text) {
        log.debug("postprocessing \"", text.toString(), "\"");

        List<Integer> slashes = new ArrayList<>();
        String str = text.toString();
        // Starts at 1 and stops before the last character so that i - 1 and i + 1 stay inside the
        // string.
        for (int i = 1; i < (str.length() - 1); i++) {
            if (str.charAt(i - 1) == '\u200a' && str.charAt(i) == '/' && str.charAt(i + 1) == '\u200a') {
                slashes.add(i);
            }
        }

        for (int slash : slashes) {
            // Each slash gets its own pair of spans, one in the genre's 'f' color and one in bold,
            // covering just the slash character.
            ForegroundColorSpan span = new ForegroundColorSpan(GenreColors.lookup(mGenre, 'f'));
            text.setSpan(span, slash, 1 + slash, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan bspan = new StyleSpan(Typeface.BOLD);
            text.setSpan(bspan, slash, 1 + slash, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setID(long id) {
        // 0 and -1 are the unassigned values the constructors use, so replacing any other id logs
        // a warning but still takes the new id.
        if (mId != -1 && mId != 0) {
            log.warn("DiscoverSpec: unexpectedly changing assigned ID from", mId, "to", id);
        }
        mId = id;
    }

    public void setIsFollowed(boolean isFollowed) {
        mIsFollowed = isFollowed;
    }

    /**
     * A null value is stored as the empty string. Setting "l" clears the geoname and "gn" clears
     * the location, so at most one of the two is set through here. Any key other than g, u, t, f,
     * l or gn throws a RuntimeException.
     */
    public void setValue(String key, CharSequence val) {
        if (val == null) {
            val = "";
        }

        if (key.equals("g")) {

            mGenre = val.toString();
            // A main genre other than "all" is copied into the tag as well, which getName and
            // toArgs rely on to detect a tag equal to the genre.
            if (mGenre.equals("all")) {
                mTag = null;
            } else {
                // Add the main tag to the subgenres as well.
                mTag = val.toString();
            }

        } else if (key.equals("u")) {

            mTag = val.toString();
            if (mGenre == null || mGenre.isEmpty()) {
                log.warn("Unexpected missing genre setting subgenre:", val.toString());
            }

        } else if (key.equals("t")) {

            // A main-genre value becomes the genre with no tag; any other value becomes a custom
            // tag with no genre.
            if (DiscoverController.isMainGenre(val.toString())) {
                log.warn("Unexpected main genre value setting custom tag:", val.toString());
                mGenre = val.toString();
                mTag = null;
            } else {
                mGenre = null;
                mTag = val.toString();
            }

        } else if (key.equals("f")) {
            mFormat = val.toString();
        } else if (key.equals("l")) {
            mGeonameId = null;
            mLocation = val.toString();
        } else if (key.equals("gn")) {
            mLocation = null;
            mGeonameId = val.toString();
        } else {
            throw new RuntimeException("DiscoverSpec: setting bad key " + key + " value " + val);
        }
    }

    public boolean shouldShowFormats() {
        return mFormat != null && !mFormat.equals("all");
    }

    public boolean shouldShowLocations() {
        return (mLocation != null && !mLocation.equals("0")) ||
                (mGeonameId != null && !mGeonameId.equals("0"));
    }

    /**
     * Always sends "s"="top". A tag equal to the genre goes under "g" and any other tag under "t",
     * with a custom genre checked first. A non-null genre then overwrites "g". A geoname wins over
     * a location, and either one adds "emulate_loc". A format of "all" is still sent.
     */
    public Map<String, String> toArgs(Context context) {
        Map<String, String> args = new HashMap<>(5);
        args.put("s", "top");
        DiscoverController controller = Controllers.getDiscoverController();

        if (mTag != null) {
            if (controller.hasCustomGenre(mTag)) {
                args.put("t", mTag);
            } else if (mTag.equals(mGenre)) {
                args.put("g", mTag);
            } else {
                args.put("t", mTag);
            }
        }
        if (mGenre != null) {
            args.put("g", mGenre);
        }
        if (mGeonameId != null) {
            args.put("gn", mGeonameId);
            args.put("emulate_loc", "true");
        } else if (mLocation != null) {
            args.put("l", mLocation);
            args.put("emulate_loc", "true");
        }

        if (mFormat != null) {
            args.put("f", mFormat);
        }

        return args;
    }

    public String toKey() {
        return mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mFormat;
    }

    @Override
    public String toString() {
        return mId + "," + mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mGenre + "," + mFormat;
    }

    /**
     * Location is not copied from the arguments and stays null, and the follow state stays null.
     */
    public DiscoverSpec(DiscoverArgs other) {
        mId = -1;
        mGenreId = -1;
        if (other != null) {
            mGenre = other.getGenre();
            mTag = other.getTag();
            mGeonameId = other.getGeoname();
            mFormat = other.getFormat();
        }
    }

    /**
     * Copies the filter fields and follow state but not the id, which resets to -1, or the geoname
     * name; a null source leaves every default.
     */
    public DiscoverSpec(DiscoverSpec other) {
        mId = -1;
        mGenre = "all";
        mTag = null;
        mGenreId = -1;
        mLocation = "0";
        mGeonameId = null;
        mFormat = "all";
        mIsFollowed = null;
        if (other != null) {
            mGenre = other.mGenre;
            mTag = other.mTag;
            mLocation = other.mLocation;
            mGeonameId = other.mGeonameId;
            mFormat = other.mFormat;
            mIsFollowed = other.mIsFollowed;
        }
    }

    public DiscoverSpec(String tag) {
        mId = -1;
        mGenre = null;
        mTag = tag;
        mLocation = "0";
        mGeonameId = null;
        mGenreId = -1;
        mFormat = "all";
        mIsFollowed = null;
        normalize();
    }

    /**
     * A non-empty "t" wins over "g" and "u". A subgenre without a genre is treated as a plain tag.
     * Format and geoname are taken from the map as they are and may be null. Location is set only
     * when "l" is non-empty, otherwise it stays null. setValue runs first, and the final mGenreId
     * is assigned after it.
     */
    public DiscoverSpec(long id, Map<String, String> args, Boolean isFollowed) {
        mId = id;

        String tag = args.get("t");
        if (tag == null || tag.isEmpty()) {
            String subtag = args.get("u");
            String genre = args.get("g");
            if (genre == null || genre.isEmpty()) {
                if (subtag != null && !subtag.isEmpty()) {
                    log.warn("Missing genre for subgenre, treating as plain tag", subtag);
                    setValue("t", subtag);
                }
            } else {
                setValue("g", genre);
                if (subtag != null && !subtag.isEmpty()) {
                    setValue("u", subtag);
                }
            }
        } else {
            setValue("t", tag);
        }
        mGenreId = -1;
        mFormat = args.get("f");
        mGeonameId = args.get("gn");
        String location = args.get("l");
        if (location != null && !location.isEmpty()) {
            mLocation = location;
        }
        mIsFollowed = isFollowed;
    }

    private final int mGenreId;

    /**
     * A missing id becomes -1, and a missing genre_id reads as 0, so the subgenre heuristic does
     * not apply. A geoname id of "0" is treated as none. A geoname with an id registers its
     * lowercased name as the "gn" label so getName can show it; a missing name reads as the empty
     * string.
     */
    public DiscoverSpec(JSONObject json) {
        mId = json.optLong("spec_id", -1);
        mGenre = json.isNull("genre_norm_name") ? "all" : json.optString("genre_norm_name");
        mTag = json.isNull("tag_name") ? null : json.optString("tag_name");
        mGenreId = json.optInt("genre_id");

        // Heuristic: if there's a genre id value, then the tag is actually part of a subgenre,
        // and we should treat the genre as implicit.
        if (mTag != null && mGenreId > 0 && DiscoverController.getParentTag(mTag) != null) {
            mGenre = DiscoverController.getParentTag(mTag);
        } else if (mTag != null && mGenre.equals("all")) {
            mGenre = null;
        }

        mLocation = "0";
        mGeonameId = json.isNull("geoname_id") ? null : json.optString("geoname_id");
        mGeonameId = !"0".equals(mGeonameId) ? mGeonameId : null;
        mGeonameName = json.optString("geoname_name").toLowerCase(Locale.US);
        if (mGeonameId != null) {
            DiscoverController.putLabel("gn", mGeonameId, json.optString("geoname_name").toLowerCase(Locale.US));
        }
        mFormat = json.isNull("format") ? "all" : json.optString("format");
        mIsFollowed = true;
    }

    @Deprecated
    public DiscoverSpec(com.mivevex.tellato.discover.data.DiscoverSpec other) {
        mId = other.getID();
        mGenre = other.getGenreNormName();
        mTag = other.getTagName();
        mGenreId = other.getGenreID();
        if (mGenre == null && mTag == null) {
            mGenre = "all";
        } else if (mGenre == null) {
            // Heuristic: if there's a genre id value, then the tag is actually part of a subgenre,
            // and we should treat the genre as implicit.
            if (mGenreId > 0 && DiscoverController.getParentTag(mTag) != null) {
                mGenre = DiscoverController.getParentTag(mTag);
            }
        } else if (mGenre.equals("all") && mTag != null) {
            mGenre = null;
        }
        mLocation = "0";
        mGeonameId = String.valueOf(other.getGeonameID());
        mGeonameId = !"0".equals(mGeonameId) ? mGeonameId : null;
        mGeonameName = other.getGeonameName();
        if (mGeonameId != null) {
            DiscoverController.putLabel("gn", mGeonameId, other.getGeonameName().toLowerCase(Locale.US));
        }
        mFormat = other.getFormat();
        mIsFollowed = true;
    }
}
