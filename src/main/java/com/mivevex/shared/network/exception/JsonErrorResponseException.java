package com.mivevex.shared.network.exception;

import app.download.HttpRequest;

/**
 * A MalformedResponseException for errors received in a Json response object
 */
@SuppressWarnings("serial")
public class JsonErrorResponseException extends MalformedResponseException
{
	public JsonErrorResponseException(HttpRequest request, String message)
	{
		// Adds no state. The type alone marks a Json error response.
		super(request, message);
	}
}
