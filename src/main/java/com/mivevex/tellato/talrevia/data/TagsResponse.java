/*
 * An ErrorResponse subclass that exposes a list of Tag objects and returns the stored list itself.
 */
package com.mivevex.tellato.talrevia.data;

import com.mivevex.tellato.discover.data.Tag;

import app.download.ErrorResponse;

import java.util.List;

public class TagsResponse extends ErrorResponse {
    private List<Tag> tags;

    public List<Tag> getTags() { return tags; }
}
