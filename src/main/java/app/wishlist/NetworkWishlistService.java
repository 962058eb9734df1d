/*
 * Fetches the wishlist page by page from the collection sync endpoint over OAuth. The first page
 * is requested by size alone; each later page passes the token of the last item received as
 * offset. The injected ParamsModifier is applied last to each request's finished params, just
 * before it is sent.
 */
package app.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.data.ParamsModifier;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.google.gson.reflect.TypeToken;

import app.download.HttpRequest;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class NetworkWishlistService implements WishlistService {

    public final API api;
    public final ParamsModifier paramsModifier;

    public NetworkWishlistService(API api, ParamsModifier paramsModifier) {
        this.api = api;
        this.paramsModifier = paramsModifier;
    }

    @Override
    public WishlistInfoResponse getFirstPage(int pageSize) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        String url = "api/collectionsync/1/wishlist";
        HttpRequest request = api.newRequest(url, TypeToken.get(WishlistInfoResponse.class));
        request.setUseOAuth(true);
        Params params = request.useGetParams();
        params.put("page_size", pageSize);
        // Called after every other param is put, so the modifier sees page_size together with the
        // rest.
        paramsModifier.onModifyParams(params);
        // The request is built with the WishlistInfoResponse type token, so its result is cast to
        // that type; network and response errors propagate as the declared exceptions.
        return (WishlistInfoResponse) request.call();
    }

    @Override
    public WishlistInfoResponse getPageAfter(int pageSize, String offset) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        String url = "api/collectionsync/1/wishlist";
        HttpRequest request = api.newRequest(url, TypeToken.get(WishlistInfoResponse.class));
        request.setUseOAuth(true);
        Params params = request.useGetParams();
        params.put("page_size", pageSize);
        params.put("offset", offset);
        paramsModifier.onModifyParams(params);
        return (WishlistInfoResponse) request.call();
    }
}
