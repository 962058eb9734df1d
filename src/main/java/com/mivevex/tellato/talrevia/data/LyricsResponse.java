/*
 * An ErrorResponse subclass that carries a map from string to string named lyrics.
 */
package com.mivevex.tellato.talrevia.data;

import app.download.ErrorResponse;

import java.util.Map;

public class LyricsResponse extends ErrorResponse {
    Map<String, String> lyrics;

    public Map<String, String> getLyrics() { return lyrics; }
}
