/*
 * Holds the shared model for one site search result and turns it into display text with the
 * matched part of the query highlighted. Concrete results supply their data through the abstract
 * getters. buildRenderableResult picks a builder by getType(), and each builder reads
 * getMatchPart() to decide which single field to annotate. That field's lowercased text and the
 * lowercased query go through FuzzyMatch.details, and getAnnotatedText turns the per-character
 * list it returns into background-colour spans. Results order by score through compareTo.
 */
package com.mivevex.android.model.search;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.ISearchableCollectionItem;
import com.mivevex.android.util.FuzzyMatch;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult>, ISearchableCollectionItem {

    /**
     * Codes compared against getMatchPart(). The fan name and band name codes share the same
     * value, which works because each builder only tests the codes for its own result type.
     */
    public static final String MATCH_PART_FAN_NAME = "n";
    public static final String MATCH_PART_FAN_USERNAME = "u";
    public static final String MATCH_PART_BAND_NAME = "n";
    public static final String MATCH_PART_BAND_SUBDOMAIN = "s";
    public static final String MATCH_PART_TALREVIA_TITLE = "t";
    public static final String MATCH_PART_TALREVIA_ARTIST = "a";
    public static final String MATCH_PART_TALREVIA_BAND_NAME = "b";

    public abstract int getScore();
    public abstract String getMatchPart();
    public abstract SearchResultType getType();
    public abstract long getId();
    public abstract Long getArtId();
    public abstract Long getImageId();
    public abstract String getName();
    public abstract long getBandId();
    public abstract String getBandName();
    public abstract String getArtist();
    public abstract String getAlbumName();
    public abstract Long getAlbumId();
    public abstract String getUsername();
    public abstract String getURL();
    public abstract String getLocation();
    public abstract boolean isImageArt();
    public abstract Intent getIntent(PlayerApplication app);
    public abstract String getTapEventName();
    public abstract boolean isFollowing();
    public abstract boolean isLabel();

    public abstract JSONObject toJSON() throws JSONException;




    /**
     * Immutable bundle of display strings; any field a result type does not use stays null.
     */
    public static class RenderableResult {

        public final CharSequence bandName;
        public final CharSequence artistName;
        public final CharSequence title;
        public final CharSequence albumName;

        public final CharSequence fanName;


        /**
         * Used for albums and tracks; fanName is always null here.
         */
        public RenderableResult(CharSequence bandName, CharSequence artistName, CharSequence title, CharSequence albumName) {

            this.bandName = bandName;
            this.artistName = artistName;
            this.title = title;
            this.albumName = albumName;

            this.fanName = null;

        }


        /**
         * Used for fans and bands: exactly one of fanName or bandName receives the name, and every
         * other field is null.
         */
        public RenderableResult(CharSequence name, boolean isFan) {

            if (isFan) {
                this.fanName = name;
                this.bandName = null;
            } else {
                this.fanName = null;
                this.bandName = name;
            }

            this.artistName = null;
            this.title = null;
            this.albumName = null;
        }


    }


    /**
     * Dispatches on the result type; each of the four enum constants has a builder that always
     * returns a new object. A null type makes the enum switch throw NullPointerException.
     */
    public RenderableResult buildRenderableResult(String searchText) {

        RenderableResult renderableResult = null;

        switch (getType()) {

            case ALBUM:
                renderableResult = buildRenderableAlbum(searchText);
                break;

            case TRACK:
                renderableResult = buildRenderableTrack(searchText);
                break;

            case FAN:
                renderableResult = buildRenderableFan(searchText);
                break;

            case BAND:
                renderableResult = buildRenderableBand(searchText);
                break;

        }

        return renderableResult;

    }






    /**
     * Lower-cases the input, passing null through.
     */
    private static String canonical1(String input) {
        return input==null?null:input.toLowerCase();
    }


    /**
     * Starts from the plain band, album and artist names and replaces at most one of them with an
     * annotated copy, chosen by the match part; a null or unrecognised match part leaves
     * everything plain.
     */
    private RenderableResult buildRenderableAlbum(String searchText) {

        String lowercaseSearchText = canonical1(searchText);

        String matchPart = getMatchPart();

        CharSequence bandName = getBandName();
        CharSequence albumName = getName();
        CharSequence artistName = getArtist();

        if (matchPart != null) {

            if (matchPart.equals(MATCH_PART_TALREVIA_BAND_NAME)) {
                List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getBandName()));
                bandName = getAnnotatedText(getBandName(), matchDetails);
            } else if (matchPart.equals(MATCH_PART_TALREVIA_TITLE)) {
                List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getName()));
                albumName = getAnnotatedText(getName(), matchDetails);
            } else if (matchPart.equals(MATCH_PART_TALREVIA_ARTIST)) {
                // When the artist match points at a result with no artist, the band name is
                // highlighted instead, since that is the name shown in its place.
                if (getArtist() != null) {
                    List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getArtist()));
                    artistName = getAnnotatedText(getArtist(), matchDetails);
                } else {
                    List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getBandName()));
                    bandName = getAnnotatedText(getBandName(), matchDetails);
                }
            }

        }

        // The album's own name fills both the title and albumName slots.
        return new RenderableResult(bandName, artistName, albumName, albumName);

    }


    /**
     * Same pattern as albums, but the album name is never highlighted and an artist match with no
     * artist highlights nothing.
     */
    private RenderableResult buildRenderableTrack(String searchText) {


        String lowercaseSearchText = canonical1(searchText);

        String matchPart = getMatchPart();

        CharSequence bandName = getBandName();
        CharSequence trackName = getName();
        CharSequence albumName = getAlbumName();
        CharSequence artistName = getArtist();

        if (matchPart != null) {

            if (matchPart.equals(MATCH_PART_TALREVIA_BAND_NAME)) {
                List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getBandName()));
                bandName = getAnnotatedText(getBandName(), matchDetails);
            } else if (matchPart.equals(MATCH_PART_TALREVIA_TITLE)) {
                List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getName()));
                trackName = getAnnotatedText(getName(), matchDetails);
            } else if (matchPart.equals(MATCH_PART_TALREVIA_ARTIST) && getArtist() != null) {
                List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getArtist()));
                artistName = getAnnotatedText(getArtist(), matchDetails);
            }

        }

        return new RenderableResult(bandName, artistName, trackName, albumName);

    }




    /**
     * Only a name match is highlighted; a username match leaves the fan name plain.
     */
    private RenderableResult buildRenderableFan(String searchText) {

        String lowercaseSearchText = canonical1(searchText);

        String matchPart = getMatchPart();

        CharSequence fanName = getName();

        if (matchPart != null && matchPart.equals(MATCH_PART_FAN_NAME)) {
            List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getName()));
            fanName = getAnnotatedText(getName(), matchDetails);
        }

        return new RenderableResult(fanName, true);

    }



    /**
     * Only a name match is highlighted; a subdomain match leaves the band name plain.
     */
    private RenderableResult buildRenderableBand(String searchText) {

        String lowercaseSearchText = canonical1(searchText);

        String matchPart = getMatchPart();

        CharSequence bandName = getName();

        if (matchPart != null && matchPart.equals(MATCH_PART_BAND_NAME)) {
            List<Integer> matchDetails = FuzzyMatch.details(lowercaseSearchText, canonical1(getName()));
            bandName = getAnnotatedText(getName(), matchDetails);
        }

        return new RenderableResult(bandName, false);

    }







    /**
     * Walks the text and the match list in step, one leading character per entry, giving each
     * character its own background span. For example, text "Abc" with details [1, 0] yields a
     * highlighted "A", an unhighlighted "b" and a plain "c". A null list returns the text
     * unchanged; a list longer than the text stops when the text runs out.
     */
    protected static CharSequence getAnnotatedText(String text, List<Integer> matchDetails) {

        CharSequence displayText = text;

        if (matchDetails != null) {

            CharSequence matchText = null;

            int matchTextIdx = 0;
            int matchDetailsSize = matchDetails.size();

            int colorStartHighlight = 0x26619aa9;
            int colorEndHighlight = 0x00ffffff;

            // Give each leading character a background colour depending on whether it matched.
            while (matchTextIdx < matchDetailsSize && !text.isEmpty()) {

                SpannableString nextLetter = new SpannableString(text.substring(0, 1));
                int matchValue = matchDetails.get(matchTextIdx).intValue();
                // A zero entry marks an unmatched character and any other value a matched one.
                int highlightColorValue = matchValue == 0? colorEndHighlight : colorStartHighlight;

                nextLetter.setSpan(new BackgroundColorSpan(highlightColorValue), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (matchText == null) {
                    matchText = nextLetter;
                } else {
                    // TextUtils.concat keeps the spans of each piece, so highlights survive the
                    // joining.
                    matchText = TextUtils.concat(matchText, nextLetter);
                }


                text = text.substring(1);
                matchTextIdx += 1;

            }


            // Characters past the end of the match list are appended with no span; with an empty
            // list the whole text is returned as is.
            if (text.length() > 0) {
                matchText = matchText == null ? text : TextUtils.concat(matchText, text);
            }

            // If both the text and the list produced nothing, matchText is still null and so is
            // the result.
            displayText = matchText;

        }

        return displayText;

    }


    /**
     * Orders by ascending score: negative when this result scores lower than the other.
     */
    @Override
    public int compareTo (AbstractSiteSearchResult another) {
        return getScore() - another.getScore();
    }


}
