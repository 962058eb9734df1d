/*
 * A read-only holder of a title and a list of image ids; its only constructor is private and it
 * has no setters.
 */
package com.mivevex.tellato.talrevia.data;

import java.util.List;

public class PackageDetailsLite {
    private List<Long> imageIds;
    private String title;

    public List<Long> getImageIds() {
        return imageIds;
    }

    public String getTitle() {
        return title;
    }

    private PackageDetailsLite() {}
}
