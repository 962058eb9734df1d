package com.mivevex.shared.network.exception;

import app.download.HttpRequest;

/**
 * Superclass of exceptions thrown when the network response could not be parsed into the object we were
 * expecting for some reason
 */
@SuppressWarnings("serial")
public class MalformedResponseException extends HttpRequestException
{
	public final HttpRequest request;
	
	/**
	 * Defaults the message to "Malformed response".
	 */
	public MalformedResponseException(HttpRequest request)
	{
		this(request, "Malformed response");
	}
	public MalformedResponseException(HttpRequest request, String message)
	{
		super(message);
		this.request = request;
	}
	public MalformedResponseException(HttpRequest request, Throwable cause)
	{
		super("Malformed response", cause);
		this.request = request;
	}
	
	@Override
	public String toString()
	{
		// Calls request.toString(), so an exception built with a null request throws
		// NullPointerException when printed or logged.
		return getClass().getName() + ": " + getMessage() + "; request: " + request.toString();
	}
}
