/*
 * Wraps a Gson-parsed error body as a MalformedResponseException whose message is the body's error
 * message. It keeps the body in a public field, and its getters read through to that body.
 */
package com.mivevex.shared.network.exception;

import app.download.ErrorResponse;
import app.download.HttpRequest;

/**
 * A MalformedResponseException for errors received in a Gson response object
 */
@SuppressWarnings("serial")
public class GsonErrorResponseException extends MalformedResponseException
{
	public final ErrorResponse response;
	
	public GsonErrorResponseException(HttpRequest request, ErrorResponse response)
	{
		// response must not be null, because its message is read for the superclass constructor.
		super(request, response.getErrorMessage());
		this.response = response;
	}

	public String getError()
	{
		return response.getError();
	}

	public String getErrorMessage()
	{
		return response.getErrorMessage();
	}

	public ErrorResponse getResponse()
	{
		return response;
	}	
}
