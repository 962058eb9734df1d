/*
 * Declares the release and featured-track accessors that DeprecatedMessageDetails and
 * DeprecatedMessageStory both implement. Either type can therefore supply a track, its token, its
 * streaming URLs and its release status.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.tellato.talrevia.data.StreamingUrls;
import com.mivevex.shared.data.Token;

@Deprecated
public interface DeprecatedReleaseTrackDetails {
    long getArtId();
    String getArtistName();
    long getBandId();
    int getFeaturedTrackDurationMillis();
    long getFeaturedTrackId();
    int getFeaturedTrackNumber();
    String getFeaturedTrackTitle();
    Token getReleaseToken();
    StreamingUrls getStreamingUrl();
    long getTalreviaId();
    String getTalreviaTitle();
    String getTalreviaType();
    boolean isNewRelease();
}
