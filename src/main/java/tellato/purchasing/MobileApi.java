/*
 * Builds GsonRequest objects for the mobile API path, each with its own endpoint name, parameters
 * and signing choice, and returns them unsent for the caller to run. A static, synchronized step
 * registers the feed's story classes with the shared Gson once, guarded by a flag. The suggested
 * fans request switches endpoint and signing by login state. The extras request is signed and uses
 * OAuth, and the shipping and tax quote goes out without OAuth.
 */
package tellato.purchasing;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.DiscoverFollowStory;
import com.mivevex.tellato.home.data.story.FolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.NewFollowerStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.StoryTypeAdapterFactory;
import com.mivevex.tellato.purchasing.data.ExtrasResponse;
import com.mivevex.tellato.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.util.BCGson;
import auth.FanRequestSigner;

import java.util.HashMap;
import java.util.Map;

public class MobileApi extends TellaToAPI {
    public static final MobileApi INSTANCE = new MobileApi("/api/mobile");

    public MobileApi(String path) {
        super(path);
    }

    /**
     * This flag is set only inside the synchronized registerStoryTypes, after the factory is
     * registered, so later calls skip registering a second factory.
     */
    public static boolean storyTypesRegistered;

    public static MobileApi getInstance() {
        return INSTANCE;
    }

    /**
     * Teaches the custom Gson the story classes of the feed, once.
     */
    public static synchronized void registerStoryTypes() {
        if (!storyTypesRegistered) {
            // All nine story classes are chained onto a single factory, and that one factory is
            // what gets registered.
            BCGson.registerTypeAdapterFactory(
                    new StoryTypeAdapterFactory()
                            .registerStoryClass(AlbumOfTheDayStory.class)
                            .registerStoryClass(DiscoverFollowStory.class)
                            .registerStoryClass(FolloweePurchaseStory.class)
                            .registerStoryClass(NonFolloweePurchaseStory.class)
                            .registerStoryClass(FolloweeSubscriptionStory.class)
                            .registerStoryClass(InboxMessageStory.class)
                            .registerStoryClass(NewFollowerStory.class)
                            .registerStoryClass(NewNotableStory.class)
                            .registerStoryClass(NewReleaseStory.class));
            storyTypesRegistered = true;
        }
    }

    public GsonRequest<DeprecatedSuggestedFansResponse> fetchSuggestedFans() {
        // Login state is read once and used both for the endpoint name and for the signing
        // decision, so the two cannot disagree within one request.
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        GsonRequest<DeprecatedSuggestedFansResponse> req = createRequest(isLoggedIn ? "suggested_fans" : "suggested_fans_logged_out", DeprecatedSuggestedFansResponse.class);
        Params params = req.useGetParams();
        // Only a logged-in request is signed. The signer is attached to the request and also adds
        // its values to the GET parameters, while a logged-out request goes out unsigned.
        if (isLoggedIn) {
            FanRequestSigner signer = FanRequestSigner.getInstance();
            signer.attachTo(req);
            signer.addParams(params);
        }
        return req;
    }

    public GsonRequest<ExtrasResponse> getExtras() {
        GsonRequest<ExtrasResponse> req = createRequest("purchase_view_extras", ExtrasResponse.class);
        HashMap<String, Object> params = new HashMap<>();
        // The signature is written into the otherwise empty map, which then serves as the POST
        // parameters.
        FanRequestSigner.getInstance().sign(params);
        req.usePostGsonParams(params);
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
        // The six quote inputs are posted as given, and OAuth is switched off here, unlike in
        // getExtras.
        req.setUseOAuth(false);
        return req;
    }
}
