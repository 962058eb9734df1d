package com.mivevex.android.model.feed;

import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.util.BCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to convert JSON responses into well-formed feed objects.
 *
 */
public class FeedModelFactory {


    /**
     * Checked exception carrying the unrecognised story type. parseFeedStoriesFromJSON catches it
     * per story, so one unknown type drops only that story and does not abort the feed.
     */
    public static class InvalidFeedStoryException extends Exception {
        public InvalidFeedStoryException(String storyType) {
            super(storyType + " is an invalid feed story type");
        }
    }

    /**
     * Convert the JSONArray into a Vector of FeedStory objects.
     * @param rawStories    JSONArray of raw stories.
     * @param fans         Lookup table for fans.
     * @param bands        Lookup table for bands.
     * @return Vector<FeedStory>    Vector of story objects.
     * @throws JSONException if story string cannot be parsed as JSON
     */
    public
    static Vector<FeedStory>    parseFeedStoriesFromJSON(JSONArray rawStories, HashMap<Integer, FeedFan> fans, HashMap<Long, FeedBand> bands)
    throws JSONException {
        
        Vector<FeedStory> toReturn = new Vector<>();
        
        // A null array yields an empty Vector, so callers never receive null.
        if (rawStories == null)
            return toReturn;
        
        for (int i = 0; i < rawStories.length(); i++) {
            // Only InvalidFeedStoryException is caught here. A JSONException (a non-object entry,
            // or a missing "story_type") propagates, and the stories parsed so far are not
            // returned.
            try {
                toReturn.addElement(buildFeedStoryFromJSON(rawStories.getJSONObject(i), fans, bands));
            } catch (InvalidFeedStoryException i_f_s_e) {
                BCLog.e("FeedModelFactory.parseFeedStoriesFromJSON: " + i_f_s_e.getMessage());
            } 

        }
        return toReturn;
        
    }
    

    /**
     * Every entry must be a JSONObject, or getJSONObject throws. A null array gives an empty
     * Vector. Order follows the JSON array.
     */
    public
    static Vector<ServerTrackInfo> parseFeedTrackListFromJSON(JSONArray rawTracks)
    throws JSONException {

        Vector<ServerTrackInfo> toReturn = new Vector<>();
        
        if (rawTracks != null) {
            // Create track objects from the raw list
            for (int i = 0; i < rawTracks.length(); i++) {
                JSONObject t = rawTracks.getJSONObject(i);
                ServerTrackInfo toAdd = new ServerTrackInfo(t) {};
                toReturn.add(toAdd);
            }
        }
        
        
        return toReturn;
        
    }

    /**
     * Converts the list into a map
     * @param serTrackList the list of ServerTrackInfo
     * @return a Map of trackId to ServerTrackInfo
     */
    public static HashMap<Long, ServerTrackInfo> buildFeedTrackMap(List<ServerTrackInfo> serTrackList) {
    	HashMap<Long,ServerTrackInfo> serTrackMap = new HashMap<>();
    	
        // If two tracks share a trackId, the later list entry overwrites the earlier one. The list
        // itself must be non-null.
        for (int i = 0; i < serTrackList.size(); i++) {
        	ServerTrackInfo s = serTrackList.get(i);
        	serTrackMap.put(s.trackId, s);
        }
        
        return serTrackMap;
    }
    
    /**
     * Convert a JSON map into a lookup of fan ids to FeedFan objects.
     * @param rawFanInfo        Raw JSONObject of fan data.
     * @param ownerFan          The Feed the fans belong to.
     * @return HashMap<Integer, FeedFan>    A lookup of fan objects mapped by fan id.
     * @throws JSONException    if rawFanInfo isn't a valid JSONObject.
     */
    public
    static HashMap<Integer, FeedFan>    buildFanLookup(JSONObject rawFanInfo, Feed ownerFan) throws JSONException {
        
        HashMap<Integer, FeedFan> toReturn = new HashMap<>();
        
        if (rawFanInfo == null)
            return toReturn;

        // Every key must be a base-10 int string, e.g. "123" becomes 123. A non-numeric or
        // out-of-range key throws NumberFormatException, not JSONException. Every value must be a
        // JSONObject.
        Iterator<String> keyIter = rawFanInfo.keys();
        while (keyIter.hasNext()) {
            String k = keyIter.next();
            int fanId = Integer.parseInt(k, 10);
            JSONObject currentFan = rawFanInfo.getJSONObject(k);
            toReturn.put(fanId, new FeedFan(currentFan, ownerFan));
        }
        
        return toReturn;
        
    }
    
    public 
    static HashMap<Long, FeedBand>    buildBandLookup(JSONObject rawBandInfo) throws JSONException {
        HashMap<Long, FeedBand> toReturn = new HashMap<>();
        
        if (rawBandInfo == null)
            return toReturn;

        Iterator<String> keyIter = rawBandInfo.keys();
        while (keyIter.hasNext()) {
            String k = keyIter.next();
            // Same rules as the fan lookup, but keys are parsed into the long range.
            long bandId = Long.parseLong(k, 10);
            JSONObject currentBand = rawBandInfo.getJSONObject(k);
            toReturn.put(bandId, new FeedBand(currentBand));
        }
        
        return toReturn;
    }
    
    /**
     * Convert a raw data object into a feed object.
     * @param rawStory        Raw JSONObject to be converted to a story object.
     * @param fans       A lookup of fans to associate with the resulting story.
     * @param bands      A lookup of bands to associate with the resulting story.
     * @return FeedStory        A concrete subclass of FeedStory reflecting the supplied raw data.
     * @throws JSONException                if rawStory isn't a valid JSONObject.
     * @throws InvalidFeedStoryException    if rawStory references a story type that we don't know about.
     */
    private
    static FeedStory buildFeedStoryFromJSON(JSONObject rawStory, HashMap<Integer, FeedFan> fans, HashMap<Long, FeedBand> bands)
    throws JSONException, InvalidFeedStoryException {
        // "story_type" is required. Its absence throws JSONException before any lookup is done.
        String type = rawStory.getString("story_type");
        
        FeedStory toReturn = null;
        FeedFan f = null;
        FeedBand b = null;
        
        // Both ids are optional. An absent key, or an id missing from the lookup, leaves f or b
        // null, and the story is still built with that association null. A lookup map must be
        // non-null whenever the story carries its id.
        if (rawStory.has("fan_id"))
            f = fans.get(rawStory.getInt("fan_id"));
        if (rawStory.has("band_id"))
            b = bands.get(rawStory.getLong("band_id"));
        
        // Matching is exact and case-sensitive, so the order of the branches does not matter.
        // Types whose constructor takes only a fan or only a band ignore the other id even if it
        // is present.
        if (type.equals(FolloweePurchaseFeedStory.STORY_TYPE))
            toReturn = new FolloweePurchaseFeedStory(rawStory, f, b);
        else if (type.equals("np"))
            toReturn = new NonFolloweePurchaseFeedStory(rawStory, f, b);
        else if (type.equals("nr"))
            toReturn = new NewReleaseFeedStory(rawStory, b);
        else if (type.equals(NewFollowerFeedStory.STORY_TYPE))
            toReturn = new NewFollowerFeedStory(rawStory, f);
        else if (type.equals("sf"))
            toReturn = new SuggestedFanStory(rawStory, f);
        else if (type.equals("st"))
            toReturn = new SubscriptionThanksFeedStory(rawStory, b);
        else if (type.equals("sm"))
            toReturn = new SubscriptionMessageFeedStory(rawStory, b);
        else if (type.equals(FolloweeSubscriptionFeedStory.STORY_TYPE))
            toReturn = new FolloweeSubscriptionFeedStory(rawStory, f, b);
        else if (type.equals("df"))
            toReturn = new DiscoverFollowFeedStory(rawStory, b);
        else {
            // The full story is logged here, pretty-printed with a 4-space indent. The caller's
            // catch logs only the exception message.
            BCLog.e("InvalidFeedStory: " + rawStory.toString(4));
            throw new InvalidFeedStoryException(type);
        }


        return toReturn;
    }
}
