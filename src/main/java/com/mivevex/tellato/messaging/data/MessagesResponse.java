/*
 * Response carrying a list of message stories.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.network.GsonResponse;

import java.util.Collections;
import java.util.List;

public class MessagesResponse extends GsonResponse {
	private List<MessageStory> mMessages;

	MessagesResponse() {
		super();
	}

	public List<MessageStory> getMessages() {
		// Stores an immutable empty list, so callers never get null but cannot add to it.
		if (mMessages == null) {
			mMessages = Collections.emptyList();
		}

		return mMessages;
	}
}
