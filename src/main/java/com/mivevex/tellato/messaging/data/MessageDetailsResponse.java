package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.network.GsonResponse;

/**
 * A representation of the http response retreiving the details for a single message.
 */
public class MessageDetailsResponse extends GsonResponse {
	private MessageDetails mDetails;

	MessageDetailsResponse() {
		super();
	}

	public MessageDetails getDetails() {
		// Null when the reply carries no details object.
		return mDetails;
	}
}
