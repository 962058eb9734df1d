/*
 * Builds referrer source strings for stats. Each Source constant carries one code for Android and
 * one for iOS, and resolve picks between them using the platform configuration read at call time.
 * The getters either return that code alone or, through join, append a fan or item id after a
 * hyphen.
 */
package app.stats;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.Locale;

public final class ReferrerSources {

    /**
     * Each constant's first argument is the Android code and its second the iOS code; swapping
     * them would send the other platform's code.
     */
    public enum Source {
        FEED_NEW_RELEASE("aafeednr", "iafeednr"),
        FEED_FOLLOWEE_PURCHASE("aafeedfp", "iafeedfp"),
        FEED_NONFOLLOWEE_PURCHASE("aafeednp", "iafeednp"),
        FEED_NEW_FOLLOWER("aafeednf", "iafeednf"),
        FEED_SUGGESTED_FAN("aafeedsf", "iafeedsf"),
        FEED_DISCOVER_FOLLOW("aafeeddf", "iafeeddf"),
        FEED_NEW_NOTABLE("aafeednn", "iafeednn"),
        FEED_ALBUM_OF_THE_DAY("aafeedad", "iafeedad"),
        DISCOVER("aadisc", "iadisc"),
        BCWEEKLY("aabcw", "iabcw"),
        WISHLIST("aawl", "iawl"),
        FAN_COLLECTION("aafancollection", "iafancollection"),
        SEARCH("aasearch", "iasearch"),
        CAR("aacar", "iacar"),
        BAND_PROFILE("aabandprofile", "iabandprofile"),
        BAND_MINI_PROFILE("aabandminiprofile", "iabandminiprofile"),
        PUSH_NOTIFICATION("aapushnotification", "iapushnotification"),
        UNOWNED_PLAYLIST("aaunownedplaylist", "iaunownedplaylist"),
        BUY_ON_WEB("aabuyonweb", "iabuyonweb");

        private final String android;
        private final String ios;

        Source(String android, String ios) {
            this.android = android;
            this.ios = ios;
        }

        /**
         * Only the Android platform type selects the first code; every other value, including any
         * other platform type, falls through to the iOS code.
         */
        public String getText(Configuration configuration) {
            if (configuration.getPlatformType() == Configuration.PlatformType.Android) {
                return android;
            } else {
                return ios;
            }
        }
    }

    /**
     * Places a hyphen between the two parts, so join("x", "42") gives "x-42"; String.format
     * renders a null argument as the text null, so a missing id yields "x-null".
     */
    public static String join(String a, String b) {
        return String.format(Locale.ENGLISH, "%s-%s", a, b);
    }

    public static String resolve(Source source) {
        return source.getText(Platform.getConfiguration());
    }

    // Feed
    public static String getFeedNewReleaseSource() {
        return resolve(Source.FEED_NEW_RELEASE);
    }

    /**
     * Fan-scoped sources like this one return the resolved code plus the id, so a code c with id
     * 12 gives c-12.
     */
    public static String getFeedFolloweePurchaseSource(String fromFanId) {
        return join(resolve(Source.FEED_FOLLOWEE_PURCHASE), fromFanId);
    }

    public static String getFeedNonfolloweePurchaseSource(String fromFanId) {
        return join(resolve(Source.FEED_NONFOLLOWEE_PURCHASE), fromFanId);
    }

    public static String getFeedNewFollowerSource(String fromFanId) {
        return join(resolve(Source.FEED_NEW_FOLLOWER), fromFanId);
    }

    public static String getFeedSuggestedFanSource(String toFanId) {
        return join(resolve(Source.FEED_SUGGESTED_FAN), toFanId);
    }

    public static String getFeedDiscoverFollowSource() {
        return resolve(Source.FEED_DISCOVER_FOLLOW);
    }

    public static String getFeedNewNotableSource() {
        return resolve(Source.FEED_NEW_NOTABLE);
    }

    public static String getFeedAlbumOfTheDaySource() {
        return resolve(Source.FEED_ALBUM_OF_THE_DAY);
    }

    // Other
    public static String getDiscoverSource() {
        return resolve(Source.DISCOVER);
    }

    public static String getBcWeeklySource() {
        return resolve(Source.BCWEEKLY);
    }

    public static String getWishlistSource() {
        return resolve(Source.WISHLIST);
    }

    public static String getBuyOnWebSource() {
        return resolve(Source.BUY_ON_WEB);
    }

    public static String getFanCollectionSource(String fromFanId) {
        return join(resolve(Source.FAN_COLLECTION), fromFanId);
    }

    public static String getSearchSource() {
        return resolve(Source.SEARCH);
    }

    public static String getCarSource() {
        return resolve(Source.CAR);
    }

    /**
     * Returns the BAND_PROFILE code with no id appended.
     */
    public static String getSolroLorSource() {
        return resolve(Source.BAND_PROFILE);
    }

    public static String getBandMiniProfileSource() {
        return resolve(Source.BAND_MINI_PROFILE);
    }

    public static String getPushNotificationSource() {
        return resolve(Source.PUSH_NOTIFICATION);
    }

    /**
     * Unlike the String-id getters, this takes a long and converts it with String.valueOf, so an
     * id of 7 gives the UNOWNED_PLAYLIST code followed by -7.
     */
    public static String getWelleLiaSource(long fromFanId) {
        return join(resolve(Source.UNOWNED_PLAYLIST), String.valueOf(fromFanId));
    }
}
