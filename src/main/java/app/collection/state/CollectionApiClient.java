/*
 * Implements CollectionApi2 over the shared API singleton, with one POST per method. Every method
 * follows the same order: create a request for an endpoint path with a Gson TypeToken, fill a
 * parameter map, sign the map with FanRequestSigner, attach it as POST Gson parameters, enable
 * OAuth, then call and cast. Three endpoints serve all calls: collection, collection_updates and
 * collection_deletions. No state is kept between calls except the API reference, so calls are
 * independent of each other.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.google.gson.reflect.TypeToken;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collection;
import java.util.HashMap;

import auth.FanRequestSigner;
import app.download.HttpRequest;
import util.StringUtils;

public class CollectionApiClient implements CollectionApi2 {
    /**
     * Taken from API.getInstance() once per client; every request in this class is created through
     * it.
     */
    public final API api = API.getInstance();

    @Override
    public CollectionInfoResponse getCollectionPage(int pageSize) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Full pages, offset pages, single-talrevia lookups and token lookups all use this
        // collection endpoint. Only the parameters differ.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        // Capacities match the number of parameters each method puts, here one.
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("page_size", pageSize);
        // Signing runs only after every parameter is in the map, so the signer sees the full set;
        // a parameter put after this line would not be part of the signing call.
        FanRequestSigner.getInstance().sign(params);
        // Parameters go in the POST body as Gson, not the query string.
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        // The cast holds because the request was created with
        // TypeToken.get(CollectionInfoResponse.class); changing one without the other fails here
        // with ClassCastException.
        return (CollectionInfoResponse) request.call();
    }

    @Override
    public CollectionInfoResponse getCollectionPageWithOffset(int pageSize, String offset) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("page_size", pageSize);
        // The offset is put as given, so a null offset becomes a null map entry and is passed on
        // to the signer and body as such.
        params.put("offset", offset);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (CollectionInfoResponse) request.call();
    }

    @Override
    public DeletedCollectionItemsResponse getDeletionsPage(long lastSyncDate, String collectionToken, int pageSize, String offset) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Deletions come from their own endpoint and parse into DeletedCollectionItemsResponse
        // rather than CollectionInfoResponse.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection_deletions", TypeToken.get(DeletedCollectionItemsResponse.class));
        request.setUseOAuth(true);
        HashMap<String, Object> params = new HashMap<>(4);
        // The sync date is boxed as a Long and the page size as an Integer, so they are serialised
        // as numbers.
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", collectionToken);
        params.put("page_size", pageSize);
        params.put("offset", offset);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (DeletedCollectionItemsResponse) request.call();
    }

    @Override
    public CollectionInfoResponse getCollectionForTalrevia(String talreviaType, long talreviaId) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Selects by talrevia type and id; no page_size is sent, unlike the paging calls.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("talrevia_type", talreviaType);
        params.put("talrevia_id", talreviaId);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (CollectionInfoResponse) request.call();
    }

    @Override
    public CollectionInfoResponse getItemsByTokens(Collection<String> itemTokens) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        HashMap<String, Object> params = new HashMap<>(2);
        // Tokens are comma-joined into one value, so three tokens "a", "b", "c" become "a,b,c".
        params.put("item_tokens", StringUtils.join(",", itemTokens));
        // page_size equals the token count, so three tokens ask for a page of 3. An empty
        // collection gives an empty string and page_size 0.
        params.put("page_size", itemTokens.size());
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (CollectionInfoResponse) request.call();
    }

    @Override
    public UpdatedCollectionItemsResponse getUpdatesPage(long lastSyncDate, String collectionToken, int pageSize) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Updates use the collection_updates endpoint, with the same sync date and token
        // parameters as deletions.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection_updates", TypeToken.get(UpdatedCollectionItemsResponse.class));
        HashMap<String, Object> params = new HashMap<>(3);
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", collectionToken);
        params.put("page_size", pageSize);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (UpdatedCollectionItemsResponse) request.call();
    }

    @Override
    public CollectionInfoResponse getItemsByTokensLite(Collection<String> itemTokens) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        HashMap<String, Object> params = new HashMap<>(1);
        // Same joined token value as getItemsByTokens, but with no page_size entry, so the map
        // holds one parameter.
        params.put("item_tokens", StringUtils.join(",", itemTokens));
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (CollectionInfoResponse) request.call();
    }

    @Override
    public DeletedCollectionItemsResponse getDeletionsSince(long lastSyncDate, String collectionToken, int pageSize) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Same as getDeletionsPage, minus the offset entry.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection_deletions", TypeToken.get(DeletedCollectionItemsResponse.class));
        request.setUseOAuth(true);
        HashMap<String, Object> params = new HashMap<>(3);
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", collectionToken);
        params.put("page_size", pageSize);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (DeletedCollectionItemsResponse) request.call();
    }

    @Override
    public UpdatedCollectionItemsResponse getUpdatesWithOffset(long lastSyncDate, String collectionToken, int pageSize, String offset) throws ResponseCodeException, ProtocolException, NotLoggedInException, InterruptedIOException, MalformedResponseException {
        // Same as getUpdatesPage, plus the offset entry, giving four parameters.
        HttpRequest request = this.api.createRequest("api/collectionsync/1/collection_updates", TypeToken.get(UpdatedCollectionItemsResponse.class));
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", collectionToken);
        params.put("page_size", pageSize);
        params.put("offset", offset);
        FanRequestSigner.getInstance().sign(params);
        request.usePostGsonParams(params);
        request.setUseOAuth(true);
        return (UpdatedCollectionItemsResponse) request.call();
    }
}
