/*
 * Builds requests against the shipping address endpoint at API version two. fetchAddressInfo
 * returns an unsent POST whose JSON body carries the address id and its signature, so the caller
 * must invoke it.
 */
package checkout;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShippingAddressApi extends TellaToAPI {

    public static ShippingAddressApi instance = new ShippingAddressApi("/api/shipping_address");

    public static ShippingAddressApi getInstance() {
        return instance;
    }

    public ShippingAddressApi(String path) {
        super(path);
    }

    @Override
    public int getVersion() {
        return 2;
    }

    /**
     * Gets shipping address information.
     *
     * @param addressId Id of the address.
     * @param sig Signature for the address request.
     */
    public GsonRequest<ShippingAddress> fetchAddressInfo(final long addressId, final String sig) {
        GsonRequest recreation = createRequest("address_info", ShippingAddress.class);
        // The map is wrapped in a JSONObject so the long id is written as a JSON number beside the
        // signature string.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("address_id", addressId);
        map.put("sig", sig);
        recreation.usePostJsonParams(new JSONObject(map));

        return recreation;
    }
}
