/*
 * Top-level GSON model of the bootstrap response, bundling server info, the fan's profile, preset
 * banners, collection head and newness, push and email opt lists, feed content, search discovery
 * data and radio data. Getters return the deserialized fields directly; only
 * getRadioEpisodeDetails reaches into a nested object. postProcess comes from
 * PostProcessableResponse and has no work here.
 */
package com.mivevex.tellato.sync.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.PrecannedBanner;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.data.PostProcessableResponse;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

public class BootstrapResponse extends ErrorResponse implements PostProcessableResponse {
	private ServerInfo serverInfo;
	private FanInfo fanInfo;
	/**
	 * Only this list defaults to empty; the other fields stay null when their key is missing.
	 */
	private List<PrecannedBanner> banners = new LinkedList<>();
	private CollectionHead collectionHead;
	private List<NotificationOptsResponse.NotificationOpt> pushNotificationOpts;
	private List<EmailOptsResponse.EmailOpt> emailNotificationOpts;
	private CollectionNewness collectionNewness;
	private FeedResponse feedContent;
	private SearchDiscoverData searchDiscoverData;

	/**
	 * Read from the JSON key radio rather than the field name.
	 */
	@SerializedName("radio")
	private RadioData radioData;

	@Override
	public void postProcess() {
		// nothing to do here
	}

	@SuppressWarnings("unused")
	private BootstrapResponse() {
		// used by GSON deserializer
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public FanInfo getFanInfo() {
		return fanInfo;
	}

	public List<PrecannedBanner> getBanners() {
		return banners;
	}

	public CollectionHead getCollectionHead() {
		return collectionHead;
	}

	public List<NotificationOptsResponse.NotificationOpt> getPushNotificationOpts() {
		return pushNotificationOpts;
	}

	public List<EmailOptsResponse.EmailOpt> getEmailNotificationOpts() {
		return emailNotificationOpts;
	}

	public CollectionNewness getCollectionNewness() {
		return collectionNewness;
	}

	public FeedResponse getFeed() {
		return feedContent;
	}

	public RadioData getRadioData() {
		return radioData;
	}

	public RadioEpisodeDetails getRadioEpisodeDetails() {
		// Reads the field once into a local, then returns null when there is no radio data instead
		// of throwing.
		RadioData data = radioData;
		return data != null ? data.getShow() : null;
	}

	public SearchDiscoverData getSearchDiscoverData() {
		return searchDiscoverData;
	}

}
