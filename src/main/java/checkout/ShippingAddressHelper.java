/*
 * Builds the URL of the mobile shipping address form and fetches a signed address off the main
 * thread. fetchAddress runs the ShippingAddressApi request on the shared thread pool. It then
 * passes the result, together with any throwable the task recorded, to the callback.
 */
package checkout;

import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URLEncoder;

public class ShippingAddressHelper {

    public static ShippingAddressHelper instance = new ShippingAddressHelper();
    public final ShippingAddressApi api = ShippingAddressApi.getInstance();

    public static ShippingAddressApi getApi(ShippingAddressHelper helper) {
        return helper.api;
    }

    public static ShippingAddressHelper getInstance() {
        return instance;
    }

    /**
     * Gets the URL to send a member to the shipping address page.
     * @param addressId Address to edit, or null.
     * @param sig Signature of the address info params.
     * @return URL
     */
    public static String buildUrl(Long addressId, String sig, boolean showSaveAddress,
                                  boolean settings) {
        // show_save_address holds the literal text true or false and is always the first query
        // parameter, so every later parameter starts with an ampersand.
        String url = "/page/shipping_address/1/mobile_app_address_form?show_save_address=" +
                showSaveAddress;

        // Seed parameters are added only for a positive id; null, zero or negative ids leave them
        // out. With id 42 the URL gains seed_address_id=42 plus the URL-encoded signature; if
        // encoding throws, neither parameter is added.
        if (addressId != null && addressId > 0) {
            try {
                url += "&seed_address_id=" + addressId +
                        "&seed_address_info_params_sig=" +
                        URLEncoder.encode(sig, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
            }
        }

        if (settings) {
            url += "&context=settings";
        }

        return url;
    }

    /**
     * Interface definition for a callback to be invoked when an address is received.
     */
    public interface AddressCallback {
        void onResult(ShippingAddress address, Throwable throwable);
    }

    public void fetchAddress(final long addressId, final String sig,
                             final AddressCallback callback) {
        new AsyncRequestTask<ShippingAddress>() {
            @Override
            public ShippingAddress doInBackground() throws MalformedResponseException,
                    NotLoggedInException, ResponseCodeException, InterruptedIOException,
                    ProtocolException {
                return getApi(ShippingAddressHelper.this).fetchAddressInfo(addressId, sig).call();
            }

            @Override
            public void onPostExecute(ShippingAddress address) {
                // A null callback simply drops the result and any throwable.
                if (callback != null) {
                    callback.onResult(address, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
