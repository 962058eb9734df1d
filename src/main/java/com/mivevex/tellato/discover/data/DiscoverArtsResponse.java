/*
 * Response, extending ErrorResponse, with a list of art ids; getArtIDs gives a new empty list when
 * the field is absent.
 */
package com.mivevex.tellato.discover.data;

import app.download.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

public class DiscoverArtsResponse extends ErrorResponse {
    private List<Long> artIDs;

    private DiscoverArtsResponse() {}

    public List<Long> getArtIDs() {
        if (artIDs == null) {
            return new ArrayList<>();
        }
        return artIDs;
    }
}
