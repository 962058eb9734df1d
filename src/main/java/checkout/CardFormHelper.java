package checkout;

import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class CardFormHelper {

    /**
     * A single shared helper. Its api field is filled from CardApi.getInstance when the helper is
     * created.
     */
    public static final CardFormHelper instance = new CardFormHelper();
    public final CardApi api = CardApi.getInstance();

    public static CardApi getApi(CardFormHelper helper) {
        return helper.api;
    }

    public static CardFormHelper getInstance() {
        return instance;
    }

    /**
     * A relative path with no leading slash, unlike the shipping address form path.
     */
    public static String getCvvFormUrl() {
        return "page/spreedly_cc_form/1/cvv";
    }

    /**
     * Gets the URL for a card form.
     *
     * @param showSaveCard Whether to ask the user whether to save the card on the form.
     * @param settings Whether the form was accessed from the app's settings.
     * @return The URL for the card form.
     */
    public static String buildCardFormUrl(boolean showSaveCard, boolean settings) {
        // The query separator depends on the flags. Neither flag gives the bare path, settings
        // alone gives "card?context=settings", and both give
        // "card?show_save_card=1&context=settings".
        String url = "page/spreedly_cc_form/1/card";
        if (showSaveCard) {
            url += "?show_save_card=1";
        }

        if (settings) {
            url += showSaveCard ? "&" : "?";
            url += "context=settings";
        }

        return url;
    }

    /**
     * Interface definition for callback to be invoked when a StoreCardResponse is received.
     */
    public interface StoreCardCallback {
        void onResult(StoreCardResponse response, Throwable throwable);
    }

    /**
     * Runs the store request on the shared thread pool. The callback gets the response together
     * with the recorded throwable. With a null callback the result is dropped.
     */
    public void storeCard(final String token, final String name,
                                    final StoreCardCallback callback) {
        new AsyncRequestTask<StoreCardResponse>() {
            @Override
            public StoreCardResponse doInBackground() throws MalformedResponseException,
                    NotLoggedInException, ResponseCodeException, InterruptedIOException,
                    ProtocolException {
                return getApi(CardFormHelper.this).storeCard(
                        token, name).call();
            }

            @Override
            public void onPostExecute(StoreCardResponse response) {
                if (callback != null) {
                    callback.onResult(response, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
