/*
 * Implements PurchaseApi over the session API client. buyForNothing posts the item and any buyer
 * details, and getCurrencies fetches currency info; both return the client's promise as is.
 */
package purchase;

import api.Apis;

import app.auth.LoginController;
import app.services.ApiClient;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NothingPurchaseApi implements PurchaseApi
{
    private static final BCLog LOG = BCLog.API_LOG;
    private final ApiClient client = Apis.getSessionApi();

    @Override
    public Promise<JSONObject> buyForNothing(String itemType, long itemId, String email, String country, String zip)
    {
        Map<String, Object> params = new HashMap<>();
        // Any itemType other than "a", e.g. "t", maps to "track". A null itemType throws here.
        params.put("item_type", itemType.equals("a") ? "album" : "track");
        params.put("item_id", itemId);
        // A null email, country or zip is left out of the request entirely.
        if (email != null)
        {
            params.put("email", email);
        }
        if (country != null)
        {
            params.put("country", country);
        }
        if (zip != null)
        {
            params.put("zip", zip);
        }
        return client.post("/api/mobile/24/buy_for_nothing", LoginController.isLoggedIn(), params);
    }

    @Override
    public Promise<JSONObject> getCurrencies()
    {
        return client.get("/api/mobile/24/currencies", false);
    }
}
