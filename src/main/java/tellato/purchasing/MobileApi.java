package tellato.purchasing;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.purchasing.data.ExtrasResponse;
import com.mivevex.tellato.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.shared.network.GsonRequest;
import auth.FanRequestSigner;

import java.util.HashMap;
import java.util.Map;

/**
 * Endpoints under /api/mobile. getVersion is not overridden here, so the inherited version
 * applies.
 */
public class MobileApi extends TellaToAPI {
    public static final MobileApi INSTANCE = new MobileApi("/api/mobile");

    public MobileApi(String path) {
        super(path);
    }

    public static MobileApi getInstance() {
        return INSTANCE;
    }

    public GsonRequest<ExtrasResponse> getExtras() {
        GsonRequest<ExtrasResponse> req = createRequest("purchase_view_extras", ExtrasResponse.class);
        HashMap<String, Object> params = new HashMap<>();
        // The map is signed while still empty; no other parameters are added to this request.
        FanRequestSigner.getInstance().sign(params);
        req.usePostGsonParams(params);
        // Unlike the shipping quote, this call goes out with OAuth on.
        req.setUseOAuth(true);
        return req;
    }

    public GsonRequest<ShippingAndTaxResponse> getShippingAndTax(long packageId, float unitPrice, int quantity, String currency, String recipientCountry, String recipientZip) {
        GsonRequest<ShippingAndTaxResponse> req = createRequest("hypo_shipping_and_tax", ShippingAndTaxResponse.class);
        Map<String, Object> map = new HashMap<>();
        map.put("package_id", packageId);
        map.put("unit_price", unitPrice);
        map.put("quantity", quantity);
        map.put("currency", currency);
        map.put("recipient_country", recipientCountry);
        map.put("recipient_zip", recipientZip);
        req.usePostGsonParams(map);
        // The quote goes without OAuth. All values are sent as given, and HashMap keeps null
        // country or zip entries.
        req.setUseOAuth(false);
        return req;
    }
}
