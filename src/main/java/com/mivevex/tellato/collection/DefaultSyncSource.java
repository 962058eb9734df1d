/*
 * Implements SyncSource by sending authenticated GET requests to three versioned collection-sync
 * endpoints and parsing each reply into a typed response object. Every fetch method follows the
 * same order: build a request for a path and response type, require OAuth, fill in the GET
 * parameters, pass them to the ParamsModifier, then call the request and return its result.
 * Single-item, token-list and paged fetches share the collection endpoint. Update and deletion
 * fetches take the last sync time and the newest synced item's token, plus an optional page
 * offset. The constructor checks each response type against VERSION before any request is made.
 */
package com.mivevex.tellato.collection;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.ParamsModifier;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;

/**
 * Default implementation of {@link SyncSource} which performs sync source calls to the collection sync API.
 */
public class DefaultSyncSource implements SyncSource {

    /**
     * Placed in every path and checked against each response type at construction; 1 gives
     * "api/collectionsync/1/collection".
     */
    public static final int VERSION = 1;

    private static final String BASE_PATH = "api/collectionsync/";
    /**
     * One endpoint serves all plain item fetches; updates and deletions have their own paths for
     * incremental sync.
     */
    private static final String PATH_COLLECTION = BASE_PATH + VERSION + "/collection";
    private static final String PATH_UPDATES = BASE_PATH + VERSION + "/collection_updates";
    private static final String PATH_DELETIONS = BASE_PATH + VERSION + "/collection_deletions";

    /**
     * Query keys sent with the requests; last_sync_date is sent in seconds, not milliseconds.
     */
    private static final String PARAM_LAST_SYNC_DATE = "last_sync_date";
    private static final String PARAM_COLLECTION_TOKEN = "collection_token";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_ITEM_TOKENS = "item_tokens";
    private static final String PARAM_TALREVIA_TYPE = "talrevia_type";
    private static final String PARAM_TALREVIA_ID = "talrevia_id";
    private static final String PARAM_PAGE_SIZE= "page_size";

    /**
     * Client used to build every request; mParamsModifier gets the last chance to edit the
     * parameters before each call.
     */
    private final API mApi;
    private final ParamsModifier mParamsModifier;

    /**
     * Uses the API singleton and a modifier that changes nothing.
     */
    public DefaultSyncSource() {
        this(API.getInstance());
    }

    public DefaultSyncSource(API api) {
        // The modifier does nothing, so requests carry only the parameters each method sets.
        this(api, new ParamsModifier() {
            @Override
            public void onModifyParams(HttpRequest.Params params) {
            }
        });
    }

    /**
     * Runs checkVersion on all three response types with VERSION, so these checks happen once per
     * instance, before any request is built.
     */
    public DefaultSyncSource(API api, ParamsModifier paramsModifier) {
        mApi = api;
        mParamsModifier = paramsModifier;
        CollectionInfoResponse.checkVersion(VERSION);
        UpdatedCollectionItemsResponse.checkVersion(VERSION);
        DeletedCollectionItemsResponse.checkVersion(VERSION);
    }

    @Override
    public CollectionInfoResponse fetchItem(char talreviaType, long talreviaId) throws Exception {
        GsonRequest<CollectionInfoResponse> req = mApi.makeGSONRequest(
                PATH_COLLECTION,
                TypeToken.get(CollectionInfoResponse.class)
        );
        // Every request in this class requires OAuth and sends its parameters as GET.
        req.setRequiresOAuth(true);
        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_TALREVIA_TYPE, talreviaType);
        params.put(PARAM_TALREVIA_ID, talreviaId);
        // The modifier runs after the method's own parameters are set, so it sees them and can add
        // more.
        mParamsModifier.onModifyParams(params);
        // Returns the parsed response; any failure from the call reaches the caller as the
        // declared Exception.
        return req.call();
    }

    @Override
    public CollectionInfoResponse fetchItems(Collection<CollectionToken> itemTokens) throws Exception {
        GsonRequest<CollectionInfoResponse> req = mApi.makeGSONRequest(
                PATH_COLLECTION,
                TypeToken.get(CollectionInfoResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        // All tokens go into a single comma-separated parameter built by CollectionToken.join.
        params.put(PARAM_ITEM_TOKENS, CollectionToken.join(",", itemTokens));
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public CollectionInfoResponse fetchItems(int pageSize) throws Exception {
        GsonRequest<CollectionInfoResponse> req = mApi.makeGSONRequest(
            PATH_COLLECTION,
            TypeToken.get(CollectionInfoResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_PAGE_SIZE, pageSize);
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public CollectionInfoResponse fetchItems(int pageSize, CollectionToken offset) throws Exception {
        GsonRequest<CollectionInfoResponse> req = mApi.makeGSONRequest(
                PATH_COLLECTION,
                TypeToken.get(CollectionInfoResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_PAGE_SIZE, pageSize);
        // offset must be non-null, because its token string is read directly.
        params.put(PARAM_OFFSET, offset.getTokenString());
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public UpdatedCollectionItemsResponse fetchUpdatedItems(
        long lastSyncDateMillis,
        CollectionToken newestSyncedItem,
        int pageSize
    ) throws Exception {
        GsonRequest<UpdatedCollectionItemsResponse> req = mApi.makeGSONRequest(
                PATH_UPDATES,
                TypeToken.get(UpdatedCollectionItemsResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        // Integer division truncates milliseconds to whole seconds, so 1500999 ms becomes 1500 and
        // the sub-second part is dropped.
        params.put(PARAM_LAST_SYNC_DATE, lastSyncDateMillis / 1000L);
        // newestSyncedItem must be non-null, because its token string is read directly.
        params.put(PARAM_COLLECTION_TOKEN, newestSyncedItem.getTokenString());
        params.put(PARAM_PAGE_SIZE, pageSize);
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public UpdatedCollectionItemsResponse fetchUpdatedItems(
        long lastSyncDateMillis,
        CollectionToken newestSyncedItem,
        int pageSize,
        CollectionToken offset
    ) throws Exception {
        GsonRequest<UpdatedCollectionItemsResponse> req = mApi.makeGSONRequest(
                PATH_UPDATES,
                TypeToken.get(UpdatedCollectionItemsResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_LAST_SYNC_DATE, lastSyncDateMillis / 1000L);
        params.put(PARAM_COLLECTION_TOKEN, newestSyncedItem.getTokenString());
        params.put(PARAM_PAGE_SIZE, pageSize);
        params.put(PARAM_OFFSET, offset.getTokenString());
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public DeletedCollectionItemsResponse fetchDeletedItems(
            long lastSyncDateMillis,
            CollectionToken newestSyncedItem,
            int pageSize
    ) throws Exception {
        GsonRequest<DeletedCollectionItemsResponse> req = mApi.makeGSONRequest(
                PATH_DELETIONS,
                TypeToken.get(DeletedCollectionItemsResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        // Converted to seconds the same way as for updates, so both incremental calls use the same
        // time unit.
        params.put(PARAM_LAST_SYNC_DATE, lastSyncDateMillis / 1000L);
        params.put(PARAM_COLLECTION_TOKEN, newestSyncedItem.getTokenString());
        params.put(PARAM_PAGE_SIZE, pageSize);
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

    @Override
    public DeletedCollectionItemsResponse fetchDeletedItems(
            long lastSyncDateMillis,
            CollectionToken newestSyncedItem,
            int pageSize,
            CollectionToken offset
    ) throws Exception {
        GsonRequest<DeletedCollectionItemsResponse> req = mApi.makeGSONRequest(
                PATH_DELETIONS,
                TypeToken.get(DeletedCollectionItemsResponse.class)
        );
        req.setRequiresOAuth(true);

        HttpRequest.Params params = req.sendGetParams();
        params.put(PARAM_LAST_SYNC_DATE, lastSyncDateMillis / 1000L);
        params.put(PARAM_COLLECTION_TOKEN, newestSyncedItem.getTokenString());
        params.put(PARAM_PAGE_SIZE, pageSize);
        params.put(PARAM_OFFSET, offset.getTokenString());
        mParamsModifier.onModifyParams(params);

        return req.call();
    }

}
