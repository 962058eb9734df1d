/*
 * Kinds of collection sync; each selects page sizes and page handling.
 */
package app.collection.state;

public enum SyncType {
    INITIAL,
    NEW,
    UPDATES,
    DELETIONS,
    INDIVIDUAL_UPDATE
}
