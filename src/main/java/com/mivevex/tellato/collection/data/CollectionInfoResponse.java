/*
 * Response body carrying collection items and a sync date on top of ErrorResponse's fields. The
 * final items list starts empty, and getItems returns that same list directly.
 */
package com.mivevex.tellato.collection.data;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

public class CollectionInfoResponse extends ErrorResponse {

    private final List<CollectionItem> items = new LinkedList<CollectionItem>();

    private long syncDate;

    private CollectionInfoResponse() {
    }

    public List<CollectionItem> getItems() {
        return items;
    }

    public long getSyncDate() {
        return syncDate;
    }
}
