package purchase;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

/**
 * NothingPurchaseApi leaves null email, country and zip out of its request.
 */
public interface PurchaseApi {

  /**
   * @param itemType "a" for album, anything else for track
   */
  Promise<JSONObject> buyForNothing(String itemType, long itemId, String email, String country, String zip);

  /**
   * Returns info about currencies
   */
  Promise<JSONObject> getCurrencies();

}
