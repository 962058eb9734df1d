/*
 * Response type adding no fields or behaviour beyond GsonResponse.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.network.GsonResponse;

public class DeleteCommentResponse extends GsonResponse {

	DeleteCommentResponse() {
		super();
	}

}
