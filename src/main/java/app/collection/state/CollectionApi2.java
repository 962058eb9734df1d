/*
 * Declares the network calls collection sync uses: collection pages with or without an offset,
 * updates and deletions since a sync date, and lookups by one talrevia or by item tokens. Each
 * call returns a parsed response object. Each call also declares the failures a caller must
 * handle: not logged in, a bad response code, a malformed body, and interrupted or protocol-level
 * I/O.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collection;

public interface CollectionApi2 {

    /**
     * Requests a collection page with no offset; getCollectionPageWithOffset takes an offset
     * string for the pages after it.
     */
    CollectionInfoResponse getCollectionPage(int pageSize) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    CollectionInfoResponse getCollectionPageWithOffset(int pageSize, String offset) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    /**
     * Offset variant of getDeletionsSince; both take the same sync date, collection token and page
     * size.
     */
    DeletedCollectionItemsResponse getDeletionsPage(long lastSyncDate, String collectionToken, int pageSize, String offset) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    /**
     * Declares plain IOException, wider than the InterruptedIOException and ProtocolException of
     * the paging calls, so callers must catch IOException here.
     */
    CollectionInfoResponse getCollectionForTalrevia(String talreviaType, long talreviaId) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, IOException;

    /**
     * The token collection is sent as one comma-joined value. Its size also becomes the page size
     * in CollectionApiClient.
     */
    CollectionInfoResponse getItemsByTokens(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, IOException;

    /**
     * getUpdatesWithOffset is the offset variant of this call, with the same other arguments.
     */
    UpdatedCollectionItemsResponse getUpdatesPage(long lastSyncDate, String collectionToken, int pageSize) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    /**
     * Same endpoint and tokens as getItemsByTokens, but no page size is sent.
     */
    CollectionInfoResponse getItemsByTokensLite(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    DeletedCollectionItemsResponse getDeletionsSince(long lastSyncDate, String collectionToken, int pageSize) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    UpdatedCollectionItemsResponse getUpdatesWithOffset(long lastSyncDate, String collectionToken, int pageSize, String offset) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;
}
