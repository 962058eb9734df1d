/*
 * Builds requests against the cart API path and is reached through the shared INSTANCE. Its one
 * call posts a cart id and a signature to get a mobile receipt.
 */
package tellato.purchasing;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.purchasing.data.MobileReceiptResponse;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class CartApi extends TellaToAPI {
    public static CartApi INSTANCE = new CartApi("/api/cart");

    public CartApi(String path) {
        super(path);
    }

    public static CartApi getInstance() {
        return INSTANCE;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    public GsonRequest<MobileReceiptResponse> getMobileReceipt(long cartId, String sig) {
        // cart_id and sig are posted as parameters, and the request is returned unsent, so the
        // caller must call it.
        GsonRequest<MobileReceiptResponse> req = createRequest("mobile_receipt", MobileReceiptResponse.class);
        Map<String, Object> map = new HashMap<>();
        map.put("cart_id", cartId);
        map.put("sig", sig);
        req.usePostGsonParams(map);
        return req;
    }
}
