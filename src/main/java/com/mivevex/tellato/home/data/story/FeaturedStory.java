/*
 * Contract for stories that carry a genre id, as AlbumOfTheDayStory does.
 */
package com.mivevex.tellato.home.data.story;

public interface FeaturedStory {

    int getGenreId();
}
