/*
 * Reports an HTTP status code that the network layer rejected, together with an error body that
 * may be null.
 */
package com.mivevex.shared.network.exception;

import app.download.ErrorResponse;
import app.download.HttpRequest;

@SuppressWarnings("serial")
public class ResponseCodeException extends HttpRequestException
{
	public final int responseCode;
	public final ErrorResponse response;

	public ResponseCodeException(HttpRequest request, int responseCode, ErrorResponse response)
	{
		// Appends the error and message only when there is a body, for example ending in "404
		// not_found - No such item".
		super("Network error for " + request.getUrl()
				+ " (" + request.getMethod() + "): " + responseCode + " "
				+ (response == null ? "" : response.getError() + " - " + response.getErrorMessage()));
		this.responseCode = responseCode;
		this.response = response;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public ErrorResponse getResponse()
	{
		return response;
	}

	@Override
	public String getLocalizedMessage()
	{
		// Shorter user-facing text without the URL or method; with no body it gives "Network error
		// 404".
		return "Network error " + responseCode + (response == null ? "" : " " + response.getErrorMessage());
	}
}
