/*
 * Reply listing updated collection items as strings, with the sync time stored as given.
 */
package com.mivevex.tellato.collection.data;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

public class UpdatedCollectionItemsResponse extends ErrorResponse {

    private long syncDate;
    private final List<String> items;

    private UpdatedCollectionItemsResponse() {
        // An empty default list keeps getUpdatedItems non-null when the reply has no items.
        items = new LinkedList<>();
    }

    public long getSyncDate() {
        return syncDate;
    }

    public List<String> getUpdatedItems() {
        return items;
    }
}
