/*
 * Read-only holder for a cart id, client id, token and URL, with a one-line toString that quotes
 * the three strings.
 */
package com.mivevex.shared.checkout.data;

import app.download.ErrorResponse;

import java.io.Serializable;

public class StartPaypalResponse extends ErrorResponse implements Serializable {

	/**
	 * Primitive long, so it reads 0 when never set rather than null.
	 */
	private long cartId;
	private String clientId;
	private String token;
	private String url;

	public long getCartId() {
		return cartId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getToken() {
		return token;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "StartPaypalResponse{" +
				"url='" + url + '\'' +
				", clientId='" + clientId + '\'' +
				", cartId=" + cartId +
				", token='" + token + '\'' +
				'}';
	}
}
