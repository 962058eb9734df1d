/*
 * Declares the bootstrap controller's operations and the top-level JSON keys that listeners
 * subscribe to. A caller primes or fetches the bootstrap, registers per-key listeners, and checks
 * the fetched flag; in the shown implementation, finishedSyncing and hasBeenFetched report that
 * same flag.
 */
package com.mivevex.android.root;

import com.mivevex.android.util.Promise;

public interface BootstrapControllerInterface {
    /**
     * Each key names a field of the bootstrap JSON object; a listener registered under a key
     * receives the value found there.
     */
    String BOOTSTRAP_KEY_BANNERS = "banners";
    String BOOTSTRAP_KEY_COLLECTION = "collection_head";
    String BOOTSTRAP_KEY_COLLECTION_NEWNESS = "collection_newness";
    String BOOTSTRAP_KEY_EMAIL_NOTIFICATION_OPTS = "email_notification_opts";
    String BOOTSTRAP_KEY_FAN_INFO = "fan_info";
    String BOOTSTRAP_KEY_FEED = "feed_content";
    String BOOTSTRAP_KEY_PUSH_NOTIFICATION_OPTS = "push_notification_opts";
    String BOOTSTRAP_KEY_RADIO = "radio";
    String BOOTSTRAP_KEY_SEARCH = "search_discover_data";
    String BOOTSTRAP_KEY_SERVER_INFO = "server_info";

    Promise<Void> prime(String usernameOrEmail);

    Promise<Void> fetchBootstrapData();

    void registerListener(BootstrapController.Listener listener);

    boolean finishedSyncing();

    boolean hasBeenFetched();

    void setHasBeenFetched(boolean hasBeenFetched);
}
