package app.checkout;

import api.Apis;

import com.mivevex.android.purchasing.model.DownloadInfo;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.util.Promise;

import org.json.JSONObject;

/**
 * Purchases and downloads of bought items (Controllers.getCartController()).
 *
 * Free (name-your-price zero) downloads go through the buy_for_nothing call; its reply lists the
 * download formats. Failures are passed on with the same message and throwable.
 */
public class PurchaseManager {

    /**
     * Meant only for purchasables that need no email; for others it throws before any request is
     * made.
     */
    public Promise<DownloadInfo> requestDownloadInfoWithoutEmail(Purchasable p) {
        if (p.getPurchaseInfo().requiresEmail()) {
            throw new IllegalStateException("Attempted to download a purchasable for nothing when no email was provided.");
        }
        return requestDownloadInfo(p, null, null, null);
    }

    /**
     * Sends the buyer's email, country and postal code; a null one is left out of the request.
     */
    public Promise<DownloadInfo> requestDownloadInfo(Purchasable p, String email, String country, String postalCode) {
        final Promise<DownloadInfo> result = new Promise<>();
        PurchasableMetaData data = p.getPurchasableMetadata();

        Apis.getDownloadApi()
                .buyForNothing(data.getType(), data.getId(), email, country, postalCode)
                .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        result.resolve(new DownloadInfo(json));
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable cause) {
                        result.fail(message, cause);
                    }
                });

        return result;
    }
}
