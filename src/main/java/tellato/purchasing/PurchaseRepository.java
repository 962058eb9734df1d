/*
 * Runs the purchase-related requests on AsyncTask's thread pool and reports each result through a
 * callback. Each fetch method builds an unsent request from MobileApi, CartApi or
 * TraderOnboardingApi and calls it inside doInBackground of an AsyncRequestTask. In onPostExecute
 * it passes the result together with mThrowable to the callback. A single shared instance is
 * reached through getInstance, and currency lookups read the currencies field.
 */
package tellato.purchasing;

import com.mivevex.tellato.purchasing.data.CurrenciesResponse;
import com.mivevex.tellato.purchasing.data.CurrencyInfo;
import com.mivevex.tellato.purchasing.data.ExtrasResponse;
import com.mivevex.tellato.purchasing.data.MobileReceiptResponse;
import com.mivevex.tellato.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.tellato.purchasing.data.TraderDetails;
import com.mivevex.tellato.purchasing.data.TraderDetailsResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import util.AsyncRequestTask;
import util.StringUtils;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class PurchaseRepository {
    public final MobileApi mobileApi = MobileApi.getInstance();
    public final TraderOnboardingApi traderApi = TraderOnboardingApi.getInstance();
    public final CartApi cartApi = CartApi.getInstance();
    /**
     * Holds the currency table that getCurrencyInfo reads, and while it is null every lookup
     * returns null.
     */
    public CurrenciesResponse currencies;
    public long lastUpdated = 0;

    public PurchaseRepository() {
    }

    /**
     * The instance is built when this holder class is first initialized, on the first getInstance
     * call. Class initialization runs once, so only one instance is ever created, without locking.
     */
    public static class SingletonHolder {
        public static final PurchaseRepository INSTANCE = new PurchaseRepository();
    }

    public static PurchaseRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Every callback here takes the result and an error side by side, filled from the task's
     * return value and its mThrowable.
     */
    public interface ExtrasCallback {
        void onExtrasLoaded(ExtrasResponse result, Throwable error);
    }

    public interface ShippingAndTaxCallback {
        void onShippingAndTaxLoaded(ShippingAndTaxResponse result, Throwable error);
    }

    public interface MobileReceiptCallback {
        void onMobileReceiptLoaded(MobileReceiptResponse result, Throwable error);
    }

    public interface TraderDetailsCallback {
        void onTraderDetailsLoaded(TraderDetails details, Throwable error);
    }

    public CurrencyInfo getCurrencyInfo(String code) {
        // Without a loaded table, or when StringUtils.isEmpty accepts the code, the lookup is
        // skipped and null is returned.
        if (currencies != null && !StringUtils.isEmpty(code)) {
            return currencies.getInfo().get(code);
        }

        return null;
    }

    public void fetchExtras(final ExtrasCallback callback) {
        new AsyncRequestTask<ExtrasResponse>() {
            @Override
            public ExtrasResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                // The request is both built and run inside doInBackground, and any of the listed
                // exceptions thrown here is left for AsyncRequestTask to handle.
                return mobileApi.getExtras().call();
            }

            @Override
            public void onPostExecute(ExtrasResponse extras) {
                // A null callback still lets the request run; only the delivery of its result is
                // skipped.
                if (callback != null) {
                    callback.onExtrasLoaded(extras, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchShippingAndTax(long packageId, float unitPrice, int quantity, String
            shippingCurrency, String country, String zipcode, final ShippingAndTaxCallback callback) {
        new AsyncRequestTask<ShippingAndTaxResponse>() {
            @Override
            public ShippingAndTaxResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                // The six arguments are captured by the anonymous task and passed unchanged to
                // MobileApi.
                return mobileApi.getShippingAndTax(packageId, unitPrice, quantity, shippingCurrency, country, zipcode).call();
            }

            @Override
            public void onPostExecute(ShippingAndTaxResponse shippingAndTaxResponse) {
                if (callback != null) {
                    callback.onShippingAndTaxLoaded(shippingAndTaxResponse, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void fetchMobileReceipt(long cartId, String sig, final MobileReceiptCallback callback) {
        new AsyncRequestTask<MobileReceiptResponse>() {
            @Override
            public MobileReceiptResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                // The cart id and signature go to CartApi, which posts them to its receipt
                // endpoint.
                return cartApi.getMobileReceipt(cartId, sig).call();
            }

            @Override
            public void onPostExecute(MobileReceiptResponse result) {
                if (callback != null) {
                    callback.onMobileReceiptLoaded(result, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchTraderDetails(long selling_band_id, final TraderDetailsCallback callback) {
        new AsyncRequestTask<TraderDetailsResponse>() {
            @Override
            public TraderDetailsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return traderApi.getTraderDetails(selling_band_id).call();
            }

            @Override
            public void onPostExecute(TraderDetailsResponse traderDetailsResponse) {
                if (callback != null) {
                    // Only the details inside the response reach the callback. When the response
                    // is null, null is passed instead of calling getDetails, and mThrowable is
                    // passed alongside either way.
                    callback.onTraderDetailsLoaded(traderDetailsResponse == null ? null : traderDetailsResponse.getDetails(), mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
