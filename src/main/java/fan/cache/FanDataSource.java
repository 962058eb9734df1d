package fan.cache;

import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.tellato.fan.data.FanItems;

import org.json.JSONObject;

import androidx.core.util.Pair;

/**
 * Contract shared by the network source and the caching wrapper. For the two paged fetches a null
 * token asks for the newest page. fetchFollows pairs its promise with a flag that is true when the
 * cached response is returned.
 */
public interface FanDataSource {
    /**
     * Fetch collection items for the given fan
     * @param fanId id of fan whose collection to fetch
     * @param token fetch items older than token
     * @return promise for fan items
     */
    Promise<FanItems> fetchCollection(long fanId, String token);

    /**
     * Fetch wishlist items for the given fan
     * @param fanId id of fan whose wishlist to fetch
     * @param token fetch items older than token
     * @return promise for fan items
     */
    Promise<FanItems> fetchWishlist(long fanId, String token);

    /**
     * Fetch follow relationships for the given fan
     * @param fanId fan for whom to fetch follow relationships
     * @return tuple of (promise for fetched relationships, is the cached response being returned)
     */
    Pair<Promise<FanFollows>, Boolean> fetchFollows(long fanId);

    /**
     * Fetch bio for the given fan
     * @param fanId fan for whom to fetch bio
     * @return promise for the fan's bio
     */
    Promise<FanBio> fetchBio(long fanId);

    /**
     * Follow fan
     * @param fanId fan to follow
     * @return promise for follow result
     */
    Promise<JSONObject> follow(int fanId);

    /**
     * Unfollow fan
     * @param fanId fan to unfollow
     * @return promise for unfollow result
     */
    Promise<JSONObject> unfollow(int fanId);
}
