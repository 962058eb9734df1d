package app.discover2;

import discover.DiscoverApi;

/**
 * The discover endpoints that the registry hands out (Apis.getDiscoverApi()).
 */
public class DiscoverClient extends DiscoverApi {

    public DiscoverClient() {
        super("/api/discover");
    }
}
