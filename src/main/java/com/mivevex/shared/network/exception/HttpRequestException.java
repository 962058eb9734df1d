package com.mivevex.shared.network.exception;

/**
 * Standard exception thrown by the network layer
 */
@SuppressWarnings("serial")
public class HttpRequestException extends Exception
{
	/**
	 * Checked base of the network exceptions, so callers must handle or declare it.
	 */
	public HttpRequestException(String message)
	{
		super(message);
	}
	public HttpRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
