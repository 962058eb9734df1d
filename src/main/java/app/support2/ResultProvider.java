package app.support2;

import async.AsyncValue;

import collection.CollectionItems;

/**
 * Supplies collection items as an asynchronously loaded value.
 */
public interface ResultProvider {
    AsyncValue<CollectionItems> getResults();
}
