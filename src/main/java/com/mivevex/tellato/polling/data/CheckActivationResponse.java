/*
 * Response type for an activation check whose one field reports the activated state.
 */
package com.mivevex.tellato.polling.data;

import com.mivevex.shared.network.GsonRequest;

public class CheckActivationResponse extends GsonRequest.GsonResponse {
	private boolean mActivated;
	public boolean isActivated() {
		return mActivated;
	}
}
