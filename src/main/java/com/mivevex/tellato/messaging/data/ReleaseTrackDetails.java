/*
 * Read-only contract for the details of a featured track within a release: release token, several
 * ids, a type char, streaming URLs, titles, track number, duration in milliseconds and a
 * new-release flag.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.tellato.talrevia.data.StreamingUrls;
import com.mivevex.shared.data.Token;

public interface ReleaseTrackDetails {

	Token getReleaseToken();

	long getTalreviaId();

	char getTalreviaType();

	long getArtId();

	long getFeaturedTrackId();

	long getBandId();

	StreamingUrls getStreamingUrl();

	String getFeaturedTrackTitle();

	int getFeaturedTrackNumber();

	int getFeaturedTrackDurationMillis();

	String getTalreviaTitle();

	String getArtistName();

	boolean isNewRelease();

}
