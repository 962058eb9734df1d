/*
 * Response, extending ErrorResponse, wrapping one customizations object; the getter returns null
 * when that field was absent.
 */
package com.mivevex.tellato.discover.data;

import app.download.ErrorResponse;

public class DiscoverCustomizationsResponse extends ErrorResponse {
    private DiscoverCustomizations discoverCustomizations;

    public com.mivevex.tellato.discover.data.DiscoverCustomizations getCustomizations() {
        return discoverCustomizations;
    }
}
