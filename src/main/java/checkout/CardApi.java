package checkout;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;

public class CardApi extends TellaToAPI {

    /**
     * Shared instance for the "/api/card" path. CardFormHelper copies this reference into its api
     * field when it is created.
     */
    public static CardApi instance = new CardApi("/api/card");

    public static CardApi getInstance() {
        return instance;
    }

    public CardApi(String urlPath) {
        super(urlPath);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Stores a card for a fan, given a Spreedly token.
     *
     * @param token A Spreedly token.
     * @param name The name to store with the card.
     * @return The request that stores the card.
     */
    public GsonRequest<StoreCardResponse> storeCard(String token, String name) {
        // The token and name go as POST form fields. The request is marked tracked and uses OAuth.
        GsonRequest request = createRequest("store_card", StoreCardResponse.class);
        Params params = request.usePostFormParams();
        params.put("token", token);
        params.put("name", name);
        request.setTracked(true);
        request.setUseOAuth(true);
        return request;
    }
}
