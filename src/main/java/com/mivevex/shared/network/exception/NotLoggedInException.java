package com.mivevex.shared.network.exception;

/**
 * Exception thrown when oauth is required but the user is not logged in
 */
@SuppressWarnings("serial")
public class NotLoggedInException extends HttpRequestException
{
	/**
	 * The message is fixed and the exception carries no request or response.
	 */
	public NotLoggedInException()
	{
		super("Request requires OAuth but user is not logged in");
	}
}
